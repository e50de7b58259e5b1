package GalviLin;

/**
 * Reads the text of an info block (info, input, output, attr and ns elements, with or without an
 * rsb:, api: or arc: prefix) and reports each start tag to the listener, with the element in
 * currentNode. Attribute values may be quoted with " or ' or left unquoted (name=mask); end
 * tags, comments and text between tags are skipped.
 */
public class InfoParser {
  /**
   * The element being reported.
   */
  public ElementNode currentNode;
  private InfoListener listener;
  private boolean quiet = false;

  /**
   * The info is the one the listener fills; the parser reports to the listener only.
   */
  public InfoParser(InfoListener listener, OperationInfo info) {
    this.listener = listener;
  }

  /**
   * When quiet, text that is not a well-formed tag is skipped without a warning to the listener.
   */
  public void setQuiet(boolean quiet) {
    this.quiet = quiet;
  }

  public void parseFile(String path) {
    parsePart(RsbUtils.readTextFile(null, path));
  }

  public void parsePart(String text) {
    int pos = text.indexOf('<');
    while (pos != -1) {
      if (text.startsWith("<!--", pos)) {
        int close = text.indexOf("-->", pos);
        pos = (close == -1) ? -1 : text.indexOf('<', close);
        continue;
      }
      int end = tagEnd(text, pos);
      if (end == -1) {
        if (!quiet) listener.onWarning("Unterminated tag at " + pos + ".");
        return;
      }
      char first = text.charAt(pos + 1);
      if (first != '/' && first != '!' && first != '?') {
        readTag(text.substring(pos + 1, text.charAt(end - 1) == '/' ? end - 1 : end));
      }
      pos = text.indexOf('<', end);
    }
  }

  /**
   * The index of the '>' that closes the tag at pos, skipping quoted values; -1 when none.
   */
  private static int tagEnd(String text, int pos) {
    char quote = 0;
    for (int i = pos + 1; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '>') {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reads "rsb:input name=a required='true'" into currentNode and reports it.
   */
  private void readTag(String tag) {
    int i = 0;
    while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
    String tagName = tag.substring(0, i);
    currentNode = new ElementNode(tagName, null, null, 0);
    while (i < tag.length()) {
      while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) i++;
      int start = i;
      while (i < tag.length() && tag.charAt(i) != '=' && !Character.isWhitespace(tag.charAt(i))) i++;
      if (i == start) break;
      String name = tag.substring(start, i);
      String value = "";
      while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) i++;
      if (i < tag.length() && tag.charAt(i) == '=') {
        i++;
        while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) i++;
        char quote = i < tag.length() ? tag.charAt(i) : 0;
        if (quote == '"' || quote == '\'') {
          int close = tag.indexOf(quote, i + 1);
          if (close == -1) close = tag.length();
          value = tag.substring(i + 1, close);
          i = close + 1;
        } else {
          start = i;
          while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
          value = tag.substring(start, i);
        }
      }
      int colon = name.indexOf(':');
      currentNode.attributes.addElement(new ElementAttribute(colon == -1 ? "" : name.substring(0, colon),
          name.substring(colon + 1), decode(value)));
    }
    listener.onElement(ScriptNames.prefixOf(tagName), currentNode.getName(), "", false);
  }

  private static String decode(String value) {
    return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
  }
}
