package GalviLin;

/**
 * The global store of settings and named resources.
 */
public class ResourceRegistry {
	private static ResourceRegistry instance = new ResourceRegistry();

	public static ResourceRegistry getInstance() {
		return instance;
	}

	/**
	 * The value stored under the name, or null.
	 */
	public String lookup(String name) {
		throw new UnsupportedOperationException("not joined yet");
	}
}
