package GalviLin;

/**
 * An access rule of a script section: the users and roles allowed, for the script at path.
 */
public class AllowDirective {
	/** Only kind 0 (allow) is kept by a section. */
	public int kind = 0;
	/**
	 * A rule that is not optional also closes its script to direct requests (401 when it is the
	 * requested file); the rules of allow elements and of info's restrictuser/restrictrole are
	 * optional.
	 */
	public boolean optional = true;
	private String user;
	private String role;
	private String path;
	/** The message given when no rule matches (the allow element's text). */
	public String value = "";

	public AllowDirective(String user, String role, String path) {
		this.user = user;
		this.role = role;
		this.path = path;
	}

	/**
	 * True when the request's user is authenticated and is one of the rule's users ("*": any
	 * user) or has one of its roles; both lists are comma-separated. Outside HTTP no rule matches.
	 */
	public boolean matches(RenderContext context) {
		HttpResponse response = RequestHolder.getCurrent();
		if (response == null || !response.isAuthenticated()) {
			return false;
		}
		String[] users = StringUtils.split(user, ",", true, false);
		for (int i = 0; users != null && i < users.length; i++) {
			if (users[i].equals("*") || users[i].equals(response.getUserName())) {
				return true;
			}
		}
		String[] roles = StringUtils.split(role, ",", true, false);
		for (int i = 0; roles != null && i < roles.length; i++) {
			if (response.isUserInRole(roles[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The message given when no rule matches.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * What the rule adds to a denial besides its message: an allow rule adds nothing (null).
	 */
	public String getExtra() {
		return null;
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
	 * The tenant the request is made for, or null when it names none: the tenant parameter, the
	 * request's tenant properties, the "@app" parameter, else an "@name" segment of the path
	 * after the script (as ODataSchemaWriter reads it).
	 */
	public static String getTenant(HttpResponse response) {
		if (response == null) {
			return null;
		}
		RequestInfo request = response.getRequestInfo();
		String tenant = request.getParameter(ODataConstants.TENANT_PARAMETER);
		if (tenant == null)
			tenant = request.getProperty(ODataConstants.TENANT_PROPERTY);
		if (tenant == null)
			tenant = request.getProperty(ODataConstants.TENANT_ID_PROPERTY);
		if (tenant == null)
			tenant = request.getParameter("@" + ODataConstants.APP_PARAMETER);
		String[] segments = request.getPathInfo().split("/");
		for (int i = 0; tenant == null && i < segments.length; i++) {
			if (segments[i].startsWith("@") && segments[i].length() > 1) {
				tenant = segments[i].substring(1);
			}
		}
		return tenant;
	}
}
