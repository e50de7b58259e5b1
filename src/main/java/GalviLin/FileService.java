package GalviLin;

/**
 * File access as a service of the context ("file.service").
 */
public interface FileService {
	/**
	 * The whole text of the file.
	 */
	String readContent(String path) throws Exception;

	/**
	 * The time the file was last changed, in milliseconds; 0 when it is missing.
	 */
	long lastModified(String path) throws java.io.IOException;

	java.io.InputStream openStream(String path, String mode, boolean flag) throws java.io.IOException;
}
