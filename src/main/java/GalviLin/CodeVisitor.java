package GalviLin;

import java.util.Stack;
import java.util.Vector;

/**
 * What a parsed script's keywords write their code to (code generation). A plain visitor is only
 * told each keyword's name; the writers (CodeWriter, JavaWriter, CSharpWriter, ScriptWriter)
 * receive code.
 */
public class CodeVisitor {
	/** The keyword names a plain visitor was told, in the order told. */
	public Vector names = new Vector();

	public void visitName(String name) {
		names.addElement(name);
	}

	/**
	 * The namespace part of the qualified operation name of a script path: its folders joined
	 * with '.' ("a/b/c.rsb" gives "a.b"; a script at the root gives "").
	 */
	public static String namespaceOf(String path) {
		String p = path.replace('\\', '/');
		return p.lastIndexOf('/') == -1 ? "" : p.substring(0, p.lastIndexOf('/')).replace('/', '.');
	}

	/**
	 * The local part of the qualified operation name of a script path: the file name without
	 * its extension ("a/b/c.rsb" gives "c").
	 */
	public static String localNameOf(String path) {
		String name = path.replace('\\', '/').substring(path.replace('\\', '/').lastIndexOf('/') + 1);
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** One level of indentation of the written code. */
	private static final String INDENT = "  ";
	/** The context variable of the code outside every block. */
	private static final String CONTEXT = "ctx";
	private StringBuffer code = new StringBuffer();
	private int level = 0;
	private boolean lineStart = true;
	/** The context variables of the open blocks, innermost last. */
	private Stack contexts = new Stack();

	/**
	 * Writes code; at the start of a line it is indented first. Line breaks inside the code are
	 * written as they are.
	 */
	public CodeVisitor write(String code) {
		if (code == null || code.length() == 0) {
			return this;
		}
		if (lineStart) {
			writeIndentation(level);
		}
		this.code.append(code);
		return this;
	}

	private void writeIndentation(int levels) {
		for (int i = 0; i < levels; i++) {
			code.append(INDENT);
		}
		lineStart = false;
	}

	/**
	 * Writes the text as a quoted string literal ("null" for null): quotes, backslashes and
	 * control characters are escaped, other characters past ASCII are written as unicode escapes.
	 */
	public CodeVisitor writeQuoted(String text) {
		if (text == null) {
			return write("null");
		}
		StringBuffer quoted = new StringBuffer("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"': quoted.append("\\\""); break;
			case '\\': quoted.append("\\\\"); break;
			case '\n': quoted.append("\\n"); break;
			case '\r': quoted.append("\\r"); break;
			case '\t': quoted.append("\\t"); break;
			default:
				if (c < 0x20 || c > 0x7e) {
					String hex = Integer.toHexString(c);
					quoted.append("\\u").append("0000".substring(hex.length())).append(hex);
				} else {
					quoted.append(c);
				}
			}
		}
		return write(quoted.append('"').toString());
	}

	public CodeVisitor newLine() {
		code.append('\n');
		lineStart = true;
		return this;
	}

	/**
	 * Ends a statement: a semicolon and a line break.
	 */
	public CodeVisitor endStatement() {
		return write(";").newLine();
	}

	/**
	 * Lines written from here on are indented one level more.
	 */
	public CodeVisitor indent() {
		level++;
		return this;
	}

	public CodeVisitor unindent() {
		if (level > 0) {
			level--;
		}
		return this;
	}

	/**
	 * Goes to a new line indented the given levels more than the current one, for that line
	 * only.
	 */
	public CodeVisitor startLine(int levels) {
		newLine();
		writeIndentation(level + levels);
		return this;
	}

	/**
	 * Declares the context variable of a block being opened (the parameter of a method or
	 * delegate): a name no enclosing block uses, which the code written until endBlock refers to.
	 */
	public String contextVariable() {
		contexts.push(CONTEXT + (contexts.size() + 1));
		return (String) contexts.peek();
	}

	/**
	 * The context variable the code written now refers to.
	 */
	public String getContextName() {
		return contexts.isEmpty() ? CONTEXT : (String) contexts.peek();
	}

	public CodeVisitor writeContext() {
		return write(getContextName());
	}

	/**
	 * Ends the innermost open block: its context variable goes out of scope. Outside every block
	 * this does nothing.
	 */
	public CodeVisitor endBlock() {
		if (!contexts.isEmpty()) {
			contexts.pop();
		}
		return this;
	}

	/**
	 * The code written so far.
	 */
	@Override
	public String toString() {
		return code.toString();
	}
}
