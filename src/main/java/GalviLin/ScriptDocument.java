package GalviLin;

import java.io.File;

/**
 * The file a parsed script came from: its path and the folder relative paths start from.
 */
public class ScriptDocument {
	public String filePath;
	public String workingDirectory;

	public ScriptDocument(String filePath, String workingDirectory) {
		this.filePath = filePath;
		this.workingDirectory = workingDirectory;
		if (workingDirectory == null && filePath != null) {
			File parent = new File(filePath).getAbsoluteFile().getParentFile();
			this.workingDirectory = parent == null ? null : parent.getPath();
		}
	}
}
