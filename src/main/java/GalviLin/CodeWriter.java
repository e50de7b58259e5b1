package GalviLin;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Writes the Java code of a keyword: statements calling the RSB*KeyWord runtime with the
 * keyword's arguments.
 *
 * The code has two forms in one text: text between two "@" marker comments is for the Java
 * form only (anonymous subclasses overriding the exec methods), text inside a "#" marker
 * comment is for the delegate form only (the same methods passed as delegates; a second "#"
 * there starts a directive, e.g. a source line).
 */
public class CodeWriter extends CodeVisitor {
	/** The names of generated code that stand for themselves among the arguments. */
	private static final String[] CODE_ARGUMENTS = { "getFileBeingParsed()", "getWorkingDirectory()" };
	/** Per name asked for, the variables declared under it and not released, latest last. */
	private Hashtable variables = new Hashtable();

	/**
	 * Writes the text as line comments, one a line.
	 */
	public CodeWriter comment(String text) {
		String[] lines = String.valueOf(text).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				newLine();
			}
			// a backslash before u would start a unicode escape even inside a comment
			write("// " + lines[i].replace("\\u", "\\\\u"));
		}
		return this;
	}

	/**
	 * Writes the source marker of a keyword: its line and the script file, as a line directive of
	 * the delegate form.
	 */
	public CodeWriter writeLocation(ElementNode node) {
		String file = node.document == null ? null : node.document.filePath;
		write("/*##line " + node.location + (file == null ? "" : " \"" + file.replace('\\', '/') + "\"") + "#*/");
		return this;
	}

	/**
	 * Writes the creation of the keyword's runtime object with its arguments and leaves the
	 * argument list open: "new RSBxKeyWord(a, b". The caller closes it after its delegates.
	 */
	public CodeWriter writeArguments(String className, Object... arguments) {
		write("new " + className + "(");
		writeArgumentList(arguments);
		return this;
	}

	/**
	 * Writes the creation of an object with its arguments: "new X(a, b)".
	 */
	public CodeWriter newInstance(String className, Object... arguments) {
		writeArguments(className, arguments);
		write(")");
		return this;
	}

	/**
	 * Writes the statement declaring a new variable holding a new object and returns the
	 * variable's name.
	 */
	public String declareObject(String className, Object... arguments) {
		String name = newVariable(variablePrefix(className));
		write(className + " " + name + " = ");
		newInstance(className, arguments);
		endStatement();
		return name;
	}

	/**
	 * Arguments separated by commas: null as null, a String as a quoted literal (the generated
	 * code's getFileBeingParsed() and getWorkingDirectory() as code), a StringVariable as its name,
	 * numbers and booleans as literals, anything else (an expression) as its quoted source text.
	 */
	protected void writeArgumentList(Object[] arguments) {
		for (int i = 0; i < arguments.length; i++) {
			Object argument = arguments[i];
			if (i > 0) {
				write(", ");
			}
			if (argument == null) {
				write("null");
			} else if (argument instanceof StringVariable) {
				write(((StringVariable) argument).name);
			} else if (argument instanceof Number || argument instanceof Boolean) {
				write(argument.toString());
			} else if (argument instanceof String && isCodeArgument((String) argument)) {
				write((String) argument);
			} else {
				writeQuoted(argument.toString());
			}
		}
	}

	private static boolean isCodeArgument(String argument) {
		for (int i = 0; i < CODE_ARGUMENTS.length; i++) {
			if (CODE_ARGUMENTS[i].equals(argument)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The variable name a class's objects are declared under: "RSBCacheKeyWord" gives
	 * "cacheKeyWord".
	 */
	protected static String variablePrefix(String className) {
		String name = className.startsWith("RSB") && className.length() > 3 ? className.substring(3) : className;
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Declares a variable: the name asked for when no variable declared and not released uses it,
	 * else the name followed by the first free number.
	 */
	public String newVariable(String prefix) {
		String name = prefix;
		for (int i = 1; isDeclared(name); i++) {
			name = prefix + i;
		}
		Stack declared = (Stack) variables.get(prefix);
		if (declared == null) {
			declared = new Stack();
			variables.put(prefix, declared);
		}
		declared.push(name);
		return name;
	}

	/**
	 * The latest variable declared under the name and not released; the name itself when none.
	 */
	public String variable(String prefix) {
		Stack declared = (Stack) variables.get(prefix);
		return declared == null || declared.isEmpty() ? prefix : (String) declared.peek();
	}

	/**
	 * Releases the latest variable declared under the name, so that code written later may
	 * declare it again.
	 */
	public void releaseVariable(String prefix) {
		Stack declared = (Stack) variables.get(prefix);
		if (declared != null && !declared.isEmpty()) {
			declared.pop();
		}
	}

	private boolean isDeclared(String name) {
		for (java.util.Enumeration e = variables.elements(); e.hasMoreElements();) {
			if (((Stack) e.nextElement()).contains(name)) {
				return true;
			}
		}
		return false;
	}
}
