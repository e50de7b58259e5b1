package GalviLin;

/**
 * Turns the paths that scripts use into file system paths.
 */
public interface FileProvider {
	String resolve(String path) throws Exception;
}
