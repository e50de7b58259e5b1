package GalviLin;

import java.io.IOException;

/**
 * A file service that can tell folders from files and list a folder.
 */
public interface DirFileService extends FileService {

	/**
	 * "dir" for a folder, "file" for a file and "" when nothing is there.
	 */
	String getFileType(String path, String base) throws IOException;

	FileEntry[] list(String folder, String pattern, String base) throws IOException;
}
