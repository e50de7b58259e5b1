package GalviLin;

/**
 * The request log as a service of the context ("log.service").
 */
public interface LogService {
	void log(String message);

	void log(String level, String message);
}
