package GalviLin;

/**
 * An entry of a folder listing.
 */
public class FileEntry {
	public String path;
}
