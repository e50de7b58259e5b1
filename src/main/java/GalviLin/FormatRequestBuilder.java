package GalviLin;

/**
 * Sets a request's output format from its tags: the first tag without '=' names the format
 * ("@json" gives json). Every tag is also added to the argument log (flags.log), where renderers
 * look for options such as "@ex_non_rss" or "@filename=out.csv". A "-x" ending
 * ("@html-x") stands for the ex_non_rss option.
 */
public class FormatRequestBuilder {
  /**
   * The formats that describe the operation instead of running it.
   */
  private static final String INFO_FORMATS = ",infoxml,info-j,wsdl,iqy,googlegadgetinfo,phoneinfo,infocon,";

  /**
   * An info format puts the request in "info" mode unless returnDocument asks for the script's
   * own output.
   */
  public void apply(RenderContext context, RequestSpec spec, boolean returnDocument) throws OperationException {
    String[] tags = spec.getTags();
    String format = null;
    for (int i = 0; tags != null && i < tags.length; i++) {
      RsbUtils.appendLine(tags[i], context.flags);
      String tag = tags[i].substring(1);
      if (format == null && tag.indexOf('=') == -1) {
        format = tag.toLowerCase();
      }
    }
    if (format != null && format.endsWith("-x")) {
      format = format.substring(0, format.length() - 2);
      RsbUtils.appendLine("ex_non_rss", context.flags);
    }
    if (format != null) {
      context.flags.format = format;
      if (!returnDocument && INFO_FORMATS.indexOf("," + format + ",") != -1) {
        context.flags.mode = "info";
      }
    }
  }
}
