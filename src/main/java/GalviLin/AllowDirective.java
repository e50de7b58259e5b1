package GalviLin;

/**
 * An access rule of a script section: the users and roles allowed, for the script at path.
 */
public class AllowDirective {
	/** Only kind 0 (allow) is kept by a section. */
	public int kind = 0;
	/** An optional rule does not make the section answer 401 by itself. */
	public boolean optional = false;
	private String user;
	private String role;
	private String path;

	public AllowDirective(String user, String role, String path) {
		this.user = user;
		this.role = role;
		this.path = path;
	}

	public boolean matches(RenderContext context) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * The message given when no rule matches.
	 */
	public String getValue() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public String getExtra() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Writes the declaration of the rule's runtime object and returns its variable.
	 */
	public String toCode(JavaWriter writer) {
		return writer.declareObject("RSBAllowDirective", user, role, path);
	}

	/**
	 * The tenant the request is made for, or null when it names none.
	 */
	public static String getTenant(HttpResponse response) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
