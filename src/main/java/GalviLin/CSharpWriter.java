package GalviLin;

/**
 * Writes a script's code as C# (delegates run through the context's Execute).
 */
public class CSharpWriter extends CodeVisitor {

	public CSharpWriter write(String code) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CSharpWriter newLine() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CSharpWriter indent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CSharpWriter unindent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CSharpWriter endStatement() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CSharpWriter endBlock() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getContextName() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getContextParam() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
