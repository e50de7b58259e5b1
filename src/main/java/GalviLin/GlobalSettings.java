package GalviLin;

/**
 * The process-wide settings: the JVM's system properties of the settings' names.
 */
public class GlobalSettings {
	public static final GlobalSettings current = new GlobalSettings();

	/** The comma-separated values of the setting, trimmed; the default when it is not set. */
	public String[] getStrings(String name, String[] defaultValue) {
		String value = System.getProperty(name);
		return value == null ? defaultValue : StringUtils.split(value, ",", true, false);
	}
}
