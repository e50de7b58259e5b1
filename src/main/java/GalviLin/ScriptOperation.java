package GalviLin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Stack;
import java.util.Vector;

/**
 * A script read from a file (load) or given as text (initialize), parsed into a tree of keyword
 * nodes whose root section is entry, and run in a context (run).
 *
 * The parser is lenient. An element is a keyword when its name is a keyword's name, bare or with
 * an rsb:, api: or arc: prefix (case ignored); when it opens, the keyword's handler is built
 * from the node, and when it closes, its parent's handler is given it (ChildAcceptor.addChild). Every
 * other piece of the text, unknown tags, comments and processing instructions included, is
 * literal text, and each run of it becomes a print node (or the text of an enclosing print).
 * White space between the elements at the top of the file is dropped, and so is white space
 * that holds a line break between keywords (the layout of the script). Attribute values have
 * their XML entities decoded, and xmlns declarations are not attributes. The body of info is
 * kept as text, not parsed, and so is that of allow (the message of a denial) and param (a
 * language snippet). The file's nodes hang under a root script section, so a file that is
 * one script element runs as that element. A tag with a keyword prefix and an unknown name, a
 * keyword whose handler is not in the build, an unclosed keyword or a stray end tag is a
 * ParseException.
 */
public class ScriptOperation implements OperationEntry {
	/** Keyword names the parser knows; those without a handler in the build fail to parse. */
	private static final String[] KEYWORDS = { "script", "print", "cache", "catch", "finally", "info", "call",
			"enum", "if", "else", "first", "last", "push", "render", "import", "allow", "param", "connector" };
	/** Keywords whose body is kept as text. */
	private static final String[] RAW_KEYWORDS = { "info", "allow", "param" };

	/** The root section of the parsed script. */
	public ScriptElement entry;
	private String path;
	private String baseDirectory;

	public ScriptOperation(String path) {
		this(path, null);
	}

	/**
	 * The script at path, whose own relative paths start from the base directory (null: the
	 * script's folder).
	 */
	public ScriptOperation(String path, String baseDirectory) {
		this.path = path;
		this.baseDirectory = baseDirectory;
	}

	@Override
	public String getId() {
		return path;
	}

	/**
	 * Reads and parses the script file.
	 */
	public void load() {
		String code;
		try {
			code = ByteUtils.toText(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException ex) {
			throw new RenderException(PlainOperation.NOT_FOUND, "The script '" + path + "' can not be read: " + CodedException.messageOf(ex), ex);
		}
		initialize(baseDirectory, path, code, null, null);
	}

	/**
	 * Reads and parses the script file again, its relative paths starting from the base directory.
	 */
	void reload(String baseDirectory) {
		this.baseDirectory = baseDirectory;
		load();
	}

	/**
	 * Parses the code as the script of the file name (may be null), whose relative paths start
	 * from the base directory. Every caller passes null for the last two arguments; they are not
	 * read.
	 */
	public void initialize(String baseDirectory, String fileName, String code, Object unused1, Object unused2) {
		this.baseDirectory = baseDirectory;
		if (fileName != null) {
			this.path = fileName;
		}
		ScriptDocument document = new ScriptDocument(path, baseDirectory);
		OperationDef root = new OperationDef("rsb:script", null, document, 1);
		root.handler = new ScriptElement(root);
		new Parser(code, document).parseInto(root);
		this.entry = (ScriptElement) root.handler;
	}

	/**
	 * Runs the parsed script; the script file becomes the request's source file.
	 */
	@Override
	public void run(RenderContext context) {
		context.flags.sourceFile = path;
		entry.execute(context);
	}

	/**
	 * The handler of a keyword the build has, or null.
	 */
	private static Object createHandler(String keyword, OperationDef node) {
		if (keyword.equals("script")) return new ScriptElement(node);
		if (keyword.equals("print")) return new PrintTag(node);
		if (keyword.equals("cache")) return new CacheTag(node);
		if (keyword.equals("catch")) return new ExceptionHandler(node);
		if (keyword.equals("finally")) return new FinallyBlock(node);
		if (keyword.equals("info")) return new InfoElement(node);
		if (keyword.equals("push")) return new PushNode(node);
		if (keyword.equals("call")) return new CallKeyword(node);
		if (keyword.equals("import")) return new ImportTag(node);
		if (keyword.equals("render")) return new RenderTag(node);
		if (keyword.equals("if")) return new IfTag(node);
		if (keyword.equals("else")) return new ElseTag(node);
		if (keyword.equals("enum")) return new EnumTag(node);
		if (keyword.equals("first")) return new FirstBlockNode(node);
		if (keyword.equals("last")) return new LastBlockNode(node);
		if (keyword.equals("param")) return new ParameterElement(attributeOf(node, "name"), node.text);
		if (keyword.equals("allow")) {
			AllowDirective allow = new AllowDirective(attributeOf(node, "user"), attributeOf(node, "role"), node.document.filePath);
			allow.value = node.text.trim();
			return allow;
		}
		return null;
	}

	/**
	 * The value of the node's attribute of that name (any case), or null.
	 */
	private static String attributeOf(OperationDef node, String name) {
		for (int i = 0; i < node.attributes.size(); i++) {
			ElementAttribute attr = (ElementAttribute) node.attributes.elementAt(i);
			if (attr.getName().equalsIgnoreCase(name)) {
				return attr.getValue();
			}
		}
		return null;
	}

	private static boolean isOneOf(String name, String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One pass over the text of a script.
	 */
	private static class Parser {
		private String code;
		private ScriptDocument document;
		private int pos = 0;
		private int line = 1;
		private int lineCounted = 0;
		private StringBuffer text = new StringBuffer();
		private int textLine = 1;
		private Stack open = new Stack();

		Parser(String code, ScriptDocument document) {
			this.code = code;
			this.document = document;
		}

		void parseInto(OperationDef root) {
			open.push(root);
			while (pos < code.length()) {
				int lt = code.indexOf('<', pos);
				if (lt == -1) {
					addText(code.substring(pos), code.length());
					break;
				}
				addText(code.substring(pos, lt), lt);
				pos = lt;
				if (!readMarkup()) {
					addText("<", pos + 1);
				}
			}
			flushText();
			if (open.size() > 1) {
				OperationDef node = (OperationDef) open.peek();
				throw error(node, node.getTagName() + " opened at line " + node.location + " is not closed.");
			}
		}

		private void addText(String s, int end) {
			if (text.length() == 0) {
				textLine = lineAt(pos);
			}
			text.append(s);
			pos = end;
		}

		/**
		 * The line of the character at index, counting forward from the last index asked.
		 */
		private int lineAt(int index) {
			for (; lineCounted < index && lineCounted < code.length(); lineCounted++) {
				if (code.charAt(lineCounted) == '\n') {
					line++;
				}
			}
			return line;
		}

		/**
		 * Reads the markup at pos; false when '<' starts none.
		 */
		private boolean readMarkup() {
			String[] literalEnds = { "<!--", "-->", "<![CDATA[", "]]>", "<?", "?>", "<!", ">" };
			for (int i = 0; i < literalEnds.length; i += 2) {
				if (code.startsWith(literalEnds[i], pos)) {
					int end = code.indexOf(literalEnds[i + 1], pos + literalEnds[i].length());
					end = end == -1 ? code.length() : end + literalEnds[i + 1].length();
					addText(code.substring(pos, end), end);
					return true;
				}
			}
			boolean closing = code.startsWith("</", pos);
			int nameStart = pos + (closing ? 2 : 1);
			int i = nameStart;
			while (i < code.length() && (Character.isLetterOrDigit(code.charAt(i)) || "_:.-".indexOf(code.charAt(i)) != -1)) {
				i++;
			}
			if (i == nameStart || !Character.isLetter(code.charAt(nameStart)) && code.charAt(nameStart) != '_') {
				return false;
			}
			String tag = code.substring(nameStart, i);
			String keyword = keywordOf(tag);
			if (closing) {
				int end = code.indexOf('>', i);
				if (keyword == null || end == -1 || code.substring(i, end).trim().length() > 0) {
					return false;
				}
				closeElement(tag);
				pos = end + 1;
				return true;
			}
			Vector attributes = new Vector();
			int end = readAttributes(i, attributes);
			if (end == -1) {
				return false;
			}
			if (keyword == null) {
				addText(code.substring(pos, end), end);
				return true;
			}
			boolean empty = code.charAt(end - 2) == '/';
			int tagLine = lineAt(pos);
			pos = end;
			openElement(tag, keyword, attributes, empty, tagLine);
			return true;
		}

		/**
		 * The keyword a tag names, or null when it is no keyword; a keyword prefix with an
		 * unknown name is an error.
		 */
		private String keywordOf(String tag) {
			String prefix = ScriptNames.prefixOf(tag).toLowerCase();
			String name = tag.substring(tag.indexOf(':') + 1).toLowerCase();
			boolean keywordPrefix = prefix.equals("rsb") || prefix.equals("api") || prefix.equals("arc");
			if (!keywordPrefix && prefix.length() > 0) {
				return null;
			}
			if (isOneOf(name, KEYWORDS)) {
				return name;
			}
			if (keywordPrefix) {
				throw error(null, "Unknown keyword " + tag + " at line " + lineAt(pos) + ".");
			}
			return null;
		}

		/**
		 * Reads the attributes of the start tag whose name ends at i; returns the index after its
		 * '>' or -1 when the tag is not well formed.
		 */
		private int readAttributes(int i, Vector attributes) {
			while (i < code.length()) {
				char c = code.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '>') {
					return i + 1;
				} else if (c == '/' && code.startsWith("/>", i)) {
					return i + 2;
				} else {
					int nameStart = i;
					while (i < code.length() && "=>/".indexOf(code.charAt(i)) == -1 && !Character.isWhitespace(code.charAt(i))) {
						i++;
					}
					String name = code.substring(nameStart, i);
					while (i < code.length() && Character.isWhitespace(code.charAt(i))) {
						i++;
					}
					if (name.length() == 0 || i >= code.length() || code.charAt(i) != '=') {
						return -1;
					}
					i++;
					while (i < code.length() && Character.isWhitespace(code.charAt(i))) {
						i++;
					}
					if (i >= code.length() || (code.charAt(i) != '"' && code.charAt(i) != '\'')) {
						return -1;
					}
					int close = code.indexOf(code.charAt(i), i + 1);
					if (close == -1) {
						return -1;
					}
					String value = decodeEntities(code.substring(i + 1, close));
					i = close + 1;
					String prefix = ScriptNames.prefixOf(name);
					if (!name.equals("xmlns") && !prefix.equals("xmlns")) {
						attributes.addElement(new ElementAttribute(prefix, name.substring(name.indexOf(':') + 1), value));
					}
				}
			}
			return -1;
		}

		private void openElement(String tag, String keyword, Vector attributes, boolean empty, int tagLine) {
			flushText();
			OperationDef parent = (OperationDef) open.peek();
			OperationDef node = new OperationDef(tag, parent, document, tagLine);
			node.attributes = attributes;
			parent.appendChild(node);
			if (isOneOf(keyword, RAW_KEYWORDS) && !empty) {
				int end = indexOfIgnoreCase("</" + tag, pos);
				int close = end == -1 ? -1 : code.indexOf('>', end);
				if (close == -1) {
					throw error(node, tag + " opened at line " + node.location + " is not closed.");
				}
				node.text = code.substring(pos, end);
				pos = close + 1;
				empty = true;
			}
			node.handler = createHandler(keyword, node);
			if (node.handler == null) {
				throw error(node, "The keyword " + tag + " at line " + node.location + " is not supported.");
			}
			open.push(node);
			if (empty) {
				closeElement(tag);
			}
		}

		private void closeElement(String tag) {
			flushText();
			OperationDef node = (OperationDef) open.peek();
			if (open.size() == 1 || !node.getTagName().equalsIgnoreCase(tag)) {
				throw error(node, "The end tag </" + tag + "> at line " + lineAt(pos) + " closes no open " + tag + ".");
			}
			open.pop();
			hook(node);
		}

		/**
		 * Hands the complete node to its parent's handler.
		 */
		private void hook(OperationDef node) {
			Object parentHandler = node.getParent().handler;
			if (parentHandler instanceof ChildAcceptor) {
				((ChildAcceptor) parentHandler).addChild(node);
			}
		}

		/**
		 * The text read since the last element becomes the text of the enclosing print, or a
		 * print node of its own.
		 */
		private void flushText() {
			OperationDef parent = (OperationDef) open.peek();
			String s = text.toString();
			text.setLength(0);
			if (s.length() == 0 || (s.trim().length() == 0 && (open.size() == 1 || s.indexOf('\n') >= 0))) {
				return;
			}
			if (parent.handler instanceof PrintTag) {
				((PrintTag) parent.handler).append(s);
				return;
			}
			OperationDef node = new OperationDef("#text", parent, document, textLine);
			node.text = s;
			parent.appendChild(node);
			node.handler = new PrintTag(node);
			hook(node);
		}

		private int indexOfIgnoreCase(String s, int from) {
			return code.toLowerCase().indexOf(s.toLowerCase(), from);
		}

		private ParseException error(OperationDef node, String message) {
			String file = document.filePath == null ? "" : " (" + document.filePath + ")";
			return new ParseException("rsb:script", message + file, node);
		}
	}

	/**
	 * Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric character references;
	 * an unknown or unterminated reference stays as written.
	 */
	static String decodeEntities(String s) {
		if (s.indexOf('&') == -1) {
			return s;
		}
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			int semi = s.indexOf(';', i);
			if (s.charAt(i) != '&' || semi == -1) {
				out.append(s.charAt(i++));
				continue;
			}
			String entity = s.substring(i + 1, semi);
			String[] named = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'" };
			String decoded = null;
			for (int n = 0; n < named.length; n += 2) {
				if (named[n].equals(entity)) {
					decoded = named[n + 1];
				}
			}
			try {
				if (entity.startsWith("#x")) {
					decoded = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} else if (entity.startsWith("#")) {
					decoded = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				}
			} catch (IllegalArgumentException ex) {
				decoded = null;
			}
			if (decoded == null) {
				out.append('&');
				i++;
			} else {
				out.append(decoded);
				i = semi + 1;
			}
		}
		return out.toString();
	}
}
