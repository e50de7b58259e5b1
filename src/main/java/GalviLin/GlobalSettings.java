package GalviLin;

/**
 * The settings of the whole process, read from the Java system properties of the same names.
 */
public class GlobalSettings {
	public static final GlobalSettings current = new GlobalSettings();

	/**
	 * The setting's text, or the default when it is not set.
	 */
	public String getString(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	/**
	 * The setting as an int, or the default when it is not set or no number.
	 */
	public int getInt(String name, int defaultValue) {
		return StringUtils.parseIntOr(System.getProperty(name), defaultValue);
	}

	/**
	 * The setting's comma-separated values, trimmed, or the default when it is not set.
	 */
	public String[] getStrings(String name, String[] defaultValue) {
		String value = System.getProperty(name);
		return value == null ? defaultValue : StringUtils.split(value, ",", true, false);
	}
}
