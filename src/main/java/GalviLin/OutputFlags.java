package GalviLin;

/**
 * Built-in defaults of the runtime settings, used when a setting is not given.
 */
public class OutputFlags {
  /**
   * PrintTag writes its text as single-byte (ISO-8859-1) instead of UTF-8 when set.
   */
  public static boolean forceNonUnicode = false;

  /**
   * Per context (RenderContext.getOutputFlags()): scripts run as protected operations when
   * secure is set; with resourceLookup, a url naming a registered resource that is not a file
   * under resourceRoot is run as that resource.
   */
  public boolean secure;
  public boolean resourceLookup;
  public String resourceRoot;

  /**
   * The default of a setting read by ConnectorRuntime, or null when it has none.
   */
  public static String defaultFor(String settingName) {
    if (settingName.equals("use_native_java_caller")) return "false";
    if (settingName.equals("parse_querystring_for_post_request")) return "true";
    if (settingName.equals("platform")) return "Java";
    return null;
  }
}
