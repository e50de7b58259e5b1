package GalviLin;

/**
 * Reads the dot-separated parts of a name such as catalog.schema.name; a part may be quoted
 * with "", [] or ``, and then keeps its dots and case.
 */
public class NameReader {
	private String text;
	private int pos = 0;

	public NameReader(String text) {
		this.text = text;
	}

	/**
	 * The next part, or null after the last one.
	 */
	public String readPart() throws RenderException {
		if (pos > text.length()) {
			return null;
		}
		StringBuffer part = new StringBuffer();
		while (pos < text.length() && text.charAt(pos) != '.') {
			char c = text.charAt(pos);
			int close = "\"[`".indexOf(c) == -1 ? -1 : text.indexOf(c == '[' ? ']' : c, pos + 1);
			if (close != -1) {
				part.append(text, pos + 1, close);
				pos = close + 1;
			} else if ("\"[`".indexOf(c) != -1) {
				throw new RenderException("NameParser", "The name " + text + " has an unclosed quote.");
			} else {
				part.append(c);
				pos++;
			}
		}
		pos++;
		return part.toString();
	}
}
