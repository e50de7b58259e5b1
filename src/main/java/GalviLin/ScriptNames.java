package GalviLin;

/**
 * The spellings of one keyword: bare, and with the rsb:, api: and arc: prefixes, e.g. "script",
 * "rsb:script", "api:script", "arc:script". A keyword names itself, and its sibling keywords in
 * messages, with the spelling its element used.
 */
public class ScriptNames {
	private String[] names;

	public ScriptNames(String... names) {
		this.names = names;
	}

	/**
	 * The spelling the element used; a node with another tag gets the bare one.
	 */
	public String nameFor(ElementNode node) {
		return nameFor(node == null ? "" : node.getTagName());
	}

	/**
	 * The spelling with the prefix of the given tag or spelling: "rsb:info" gives "rsb:script" for
	 * script's names; "" or an unknown prefix gives the bare one.
	 */
	public String nameFor(String tag) {
		String prefix = prefixOf(tag);
		for (int i = 0; i < names.length; i++) {
			if (prefixOf(names[i]).equalsIgnoreCase(prefix)) {
				return names[i];
			}
		}
		return names[0];
	}

	/**
	 * True when the tag is one of the spellings (case ignored).
	 */
	public boolean contains(String tag) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The keyword name with the prefix of the given spelling: ("rsb:call", "finally") gives
	 * "rsb:finally", ("call", "finally") gives "finally".
	 */
	public static String keywordFor(String spelling, String keyword) {
		String prefix = prefixOf(spelling);
		return prefix.length() == 0 ? keyword : prefix + ":" + keyword;
	}

	static String prefixOf(String tag) {
		int colon = tag == null ? -1 : tag.indexOf(':');
		return colon == -1 ? "" : tag.substring(0, colon);
	}
}
