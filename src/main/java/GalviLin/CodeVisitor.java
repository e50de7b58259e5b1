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
}
