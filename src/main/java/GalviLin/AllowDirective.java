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

	public String toCode(JavaWriter writer) {
		throw new UnsupportedOperationException("not joined yet");
	}

	/**
	 * The tenant the request is made for, or null when it names none: the tenant parameter, the
	 * request's tenant properties, the "@app" parameter, else an "@name" segment of the path
	 * after the script (as ODataSchemaWriter reads it).
	 */
	public static String getTenant(HttpResponse response) {
		if (response == null) {
			return null;
		}
		RequestInfo request = response.getRequestInfo();
		String tenant = request.getParameter(ODataConstants.PRIMARY_KEY);
		if (tenant == null)
			tenant = request.getProperty(ODataConstants.SECONDARY_KEY);
		if (tenant == null)
			tenant = request.getProperty(ODataConstants.FALLBACK_KEY);
		if (tenant == null)
			tenant = request.getParameter("@" + ODataConstants.APP_KEY);
		String[] segments = request.getPathInfo().split("/");
		for (int i = 0; tenant == null && i < segments.length; i++) {
			if (segments[i].startsWith("@") && segments[i].length() > 1) {
				tenant = segments[i].substring(1);
			}
		}
		return tenant;
	}
}
