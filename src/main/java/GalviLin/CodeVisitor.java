package GalviLin;

/**
 * What a parsed script's keywords write their code to (code generation). A plain visitor is only
 * told each keyword's name; the writers (CodeWriter, JavaWriter, CSharpWriter, ScriptWriter)
 * receive code.
 */
public class CodeVisitor {

	public void visitName(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * The namespace part of the qualified operation name of a script path.
	 */
	public static String namespaceOf(String path) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * The local part of the qualified operation name of a script path.
	 */
	public static String localNameOf(String path) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
