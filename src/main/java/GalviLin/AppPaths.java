package GalviLin;

import java.io.File;

/**
 * Paths of the running application.
 */
public class AppPaths {

	/**
	 * The application root outside a request: the folder the program runs in.
	 */
	public static String getRootPath() {
		return new File("").getAbsolutePath();
	}
}
