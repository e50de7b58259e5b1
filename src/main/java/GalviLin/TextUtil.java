/*
 * Static helpers the XML readers use to turn raw bytes and escaped text into plain strings.
 */
package GalviLin;

import java.io.UnsupportedEncodingException;

/** Text helpers of the XML readers. */
class TextUtil {
  /**
   * Replaces XML character references and the five predefined entities by their characters; an
   * unknown or unterminated reference is an IllegalArgumentException.
   */
  static String unescape(String text) {
    StringBuilder out = new StringBuilder(text.length());
    int i = 0, amp;
    // Each pass finds the next '&', copies the text before it and replaces the reference up to the
    // first ';' after it: "x &lt; &#x41;" gives "x < A".
    while ((amp = text.indexOf('&', i)) >= 0) {
      int semi = text.indexOf(';', amp);
      if (semi < 0) throw new IllegalArgumentException("Unterminated reference: " + text.substring(amp));
      String name = text.substring(amp + 1, semi);
      out.append(text, i, amp);
      // A malformed number throws NumberFormatException, which is itself an
      // IllegalArgumentException.
      if (name.startsWith("#x") || name.startsWith("#X")) out.appendCodePoint(Integer.parseInt(name.substring(2), 16));
      else if (name.startsWith("#")) out.appendCodePoint(Integer.parseInt(name.substring(1)));
      else if (name.equals("lt")) out.append('<');
      else if (name.equals("gt")) out.append('>');
      else if (name.equals("amp")) out.append('&');
      else if (name.equals("quot")) out.append('"');
      else if (name.equals("apos")) out.append('\'');
      else throw new IllegalArgumentException("Unknown entity: &" + name + ";");
      // The scan resumes after the ';', so an '&' produced from &amp; is never read again.
      i = semi + 1;
    }
    // Text after the last reference is copied unchanged.
    return out.append(text.substring(i)).toString();
  }

  static String toText(byte[] bytes, String encoding) throws UnsupportedEncodingException {
    return new String(bytes, encoding);
  }
}
