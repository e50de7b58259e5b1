package GalviLin;

/**
 * The request log as a service of the context ("log.service").
 */
public interface LogService {
	void log(String message);

	void log(String level, String message);

	/**
	 * A trace message of the level (0 for errors) from the source.
	 */
	void log(int level, String source, String message);
}
