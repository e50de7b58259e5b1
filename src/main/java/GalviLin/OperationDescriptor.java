package GalviLin;

/**
 * A formatter or operation that an OperationRegistry knows: its class, the short name scripts use,
 * its type code (1 operation, 2 feed formatter, 3 attribute formatter, 4 item formatter) and where it
 * came from.
 */
public class OperationDescriptor {
	private String className;
	private String shortName;
	private int type;
	private String library;
	private ClassLoader loader;

	public OperationDescriptor(String className, String shortName, int type, String library, ClassLoader loader) {
		this.className = className;
		this.shortName = shortName;
		this.type = type;
		this.library = library;
		this.loader = loader;
	}

	public String getClassName() {
		return className;
	}

	public String getShortName() {
		return shortName;
	}

	public int getType() {
		return type;
	}

	/**
	 * The type as a word: "feed", "attribute" or "item".
	 */
	public String getKind() {
		return type == OperationRegistry.FEED_FORMATTER ? "feed" : type == OperationRegistry.ATTRIBUTE_FORMATTER ? "attribute"
				: type == OperationRegistry.ITEM_FORMATTER ? "item" : "operation";
	}

	/**
	 * The jar or folder the class is loaded from.
	 */
	public String getLibrary() {
		return library;
	}

	/**
	 * The class loader that loads the class: the jar's own for a formatter of a jar.
	 */
	public ClassLoader getClassLoader() {
		return loader;
	}

	/**
	 * The package of the class.
	 */
	public String getModule() {
		int dot = className.lastIndexOf('.');
		return dot == -1 ? "" : className.substring(0, dot);
	}
}
