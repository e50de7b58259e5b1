package GalviLin;

/**
 * Writes a script's code as Java run through the context's execute with callbacks.
 */
public class ScriptWriter extends CodeVisitor {

	public ScriptWriter write(String code) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public ScriptWriter newLine() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public ScriptWriter indent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public ScriptWriter unindent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public ScriptWriter endStatement() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public ScriptWriter endBlock() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getContextName() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getCallbackParam() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
