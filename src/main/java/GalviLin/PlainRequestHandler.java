package GalviLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Binds the parameters of a request's query string and of its url-encoded form body into the
 * "_input" item.
 */
public class PlainRequestHandler {

  /**
   * The query string of a POST is read only while ConnectorRuntime.parseQuerystringForPost is
   * set. A name given several times is bound with all its values.
   */
  public void apply(RenderContext context, RequestSpec spec) throws OperationException {
    Hashtable params = new Hashtable();
    if (ConnectorRuntime.parseQuerystringForPost || !"post".equalsIgnoreCase(spec.getMethod())) {
      addPairs(params, spec.getQueryString());
    }
    String type = spec.getContentType();
    if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded") && spec.getBody() != null) {
      addPairs(params, ByteUtils.toText(spec.getBody()));
    }
    ConnectorRuntime.bindParameters(context, params);
  }

  /**
   * "a=1&amp;a=2&amp;b&amp;@csv" adds a with the values 1 and 2 and b with ""; the tags (names
   * starting with '@') are left out.
   */
  private static void addPairs(Hashtable params, String text) {
    String[] pairs = StringUtils.split(text, false, "&");
    for (int i = 0; pairs != null && i < pairs.length; i++) {
      int eq = pairs[i].indexOf('=');
      String name = ByteUtils.decodeString(ByteUtils.URL, eq == -1 ? pairs[i] : pairs[i].substring(0, eq));
      String value = eq == -1 ? "" : ByteUtils.decodeString(ByteUtils.URL, pairs[i].substring(eq + 1));
      if (name.length() == 0 || name.startsWith("@")) continue;
      Object old = params.get(name);
      if (old == null) {
        params.put(name, value);
      } else if (old instanceof Vector) {
        ((Vector)old).add(value);
      } else {
        Vector values = new Vector();
        values.add(old);
        values.add(value);
        params.put(name, values);
      }
    }
  }
}
