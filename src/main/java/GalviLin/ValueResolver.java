package GalviLin;

import java.util.Hashtable;

/**
 * Looks up named values for a base URL: first the parameters of the URL's query string, then the
 * Java system properties (the server's settings, e.g. -Dproxy_server=...).
 */
public class ValueResolver {
  private Hashtable values = new Hashtable();

  public ValueResolver(String base) {
    int q = (base == null) ? -1 : base.indexOf('?');
    String[] pairs = (q == -1) ? new String[0] : StringUtils.split(base.substring(q + 1), false, "&");
    for (int i = 0; i < pairs.length; i++) {
      int eq = pairs[i].indexOf('=');
      if (eq > 0) {
        values.put(ByteUtils.decodeString(ByteUtils.URL, pairs[i].substring(0, eq)),
            ByteUtils.decodeString(ByteUtils.URL, pairs[i].substring(eq + 1)));
      }
    }
  }

  /**
   * The value of the name, or null when neither source has it.
   */
  public String get(String name) {
    String value = (String)values.get(name);
    return value != null ? value : System.getProperty(name);
  }
}
