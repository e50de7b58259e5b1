package GalviLin;

/**
 * A script path (with its query, if any) and the folder it lies in.
 */
public class PathInfo {
	public String path;
	public String dir;
}
