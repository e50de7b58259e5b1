package GalviLin;

/**
 * An XML namespace: its prefix, its URI and the matching xmlns declaration.
 */
public class NamespaceEntry {
	public String prefix;
	public String uri;
	public String declaration;

	public void define(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
		this.declaration = "xmlns:" + prefix + "=\"" + uri + "\"";
	}
}
