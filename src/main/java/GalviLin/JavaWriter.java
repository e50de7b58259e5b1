package GalviLin;

/**
 * Writes the Java class of a whole script: the root keyword's declaration and its exec,
 * processException and execFinally methods.
 */
public class JavaWriter extends CodeVisitor {

	public JavaWriter beginClass(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter startLine(int level) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter write(String code) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter writeQuoted(String text) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter writeFormatted(String pattern, String[] arguments) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter newLine() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter indent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter unindent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter endStatement() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter beginParameters() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public JavaWriter beginCall(String method, Object... arguments) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void startDeclaration() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void endDeclaration() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String declareName(String className, Object[] arguments) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String currentScope() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String uniqueName(String prefix) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void releaseName(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
