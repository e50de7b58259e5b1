package GalviLin;

/**
 * Writes the Java code of a keyword: statements calling the RSB*KeyWord runtime with the
 * keyword's arguments.
 */
public class CodeWriter extends CodeVisitor {

	public CodeWriter comment(String text) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter newLine() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter append(String code) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter appendLiteral(String text) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter write(String code) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter indent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter indentBy(int levels) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter outdent() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String contextName() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter endScope() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter writeEnd() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter writeArguments(String className, Object... arguments) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter contextArgument() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter endStatement() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter endBlock() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter writeLocation(ElementNode node) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String newVariable(String prefix) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String variable(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void releaseVariable(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String declareObject(String className, Object... arguments) {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter finishBlock() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public CodeWriter currentLine() {
		throw new UnsupportedOperationException("not joined yet");
	}
}
