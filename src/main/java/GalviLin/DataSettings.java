package GalviLin;

/**
 * Settings read by name.
 */
public interface DataSettings {

	/**
	 * The setting's text, or null.
	 */
	String getProperty(String name);
}
