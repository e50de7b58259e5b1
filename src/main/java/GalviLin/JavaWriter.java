package GalviLin;

import java.text.MessageFormat;

/**
 * Writes the Java class of a whole script: the root keyword's declaration and its exec,
 * processException and execFinally methods.
 */
public class JavaWriter extends CodeWriter {

	/**
	 * Starts the code of a script section: a heading naming its keyword.
	 */
	public JavaWriter beginClass(String name) {
		comment(name);
		return this;
	}

	/**
	 * Writes the pattern with {0}, {1} ... replaced by the arguments.
	 */
	public JavaWriter writeFormatted(String pattern, String[] arguments) {
		write(MessageFormat.format(pattern, (Object[]) arguments));
		return this;
	}

	/**
	 * Writes a call with its arguments, written as writeArguments writes them: "super(a, b)".
	 */
	public JavaWriter beginCall(String method, Object... arguments) {
		write(method + "(");
		writeArgumentList(arguments);
		write(")");
		return this;
	}

	/**
	 * Declares a new variable holding a new object and leaves the argument list open:
	 * "RSBRootKeyWord rootKeyWord = new RSBRootKeyWord(a, b". Returns the variable's name.
	 */
	public String declareName(String className, Object[] arguments) {
		String name = newVariable(variablePrefix(className));
		write(className + " " + name + " = ");
		writeArguments(className, arguments);
		return name;
	}
}
