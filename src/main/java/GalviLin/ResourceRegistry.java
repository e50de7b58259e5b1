package GalviLin;

/**
 * The global store of settings and named resources: the resources of the class path, looked up
 * by name.
 */
public class ResourceRegistry {
	private static ResourceRegistry instance = new ResourceRegistry();

	public static ResourceRegistry getInstance() {
		return instance;
	}

	/**
	 * The text of the class-path resource of that name (as given, else in lower case: callers
	 * pass upper-cased names), or null.
	 */
	public String lookup(String name) {
		String text = RsbUtils.readResourceText(name);
		return text != null ? text : RsbUtils.readResourceText(name.toLowerCase());
	}
}
