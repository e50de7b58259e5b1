package GalviLin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files on the local disk. Paths starting with '~', and relative paths when there is a context,
 * are resolved as RsbUtils.resolveTildePath does. The base argument of exists and getFileType is
 * the folder a relative path starts from; null or empty means none.
 */
public class FileSystem implements FileProvider, FileService {
	private RenderContext context;

	public FileSystem(RenderContext context) {
		this.context = context;
	}

	/**
	 * An absolute path is returned as it is.
	 */
	@Override
	public String resolve(String path) {
		return new File(path).isAbsolute() ? path : RsbUtils.resolveTildePath(context, path);
	}

	private File fileOf(String path, String base) {
		File f = new File(resolve(path));
		return (RsbUtils.isEmpty(base) || f.isAbsolute()) ? f : new File(base, f.getPath());
	}

	/**
	 * The extension with its dot, such as ".rsb", or "" when the name has none.
	 */
	public String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot);
	}

	public boolean exists(String path, String base) throws IOException {
		return fileOf(path, base).exists();
	}

	/**
	 * "dir" for a folder, "file" for a file and "" when nothing is there.
	 */
	public String getFileType(String path, String base) throws IOException {
		File f = fileOf(path, base);
		return f.isDirectory() ? "dir" : f.isFile() ? "file" : "";
	}

	/**
	 * Opens the file for reading; "r" is the only mode served, and the flag does not matter when
	 * reading.
	 */
	@Override
	public InputStream openStream(String path, String mode, boolean flag) throws IOException {
		if (!mode.startsWith("r")) {
			throw new IOException("The file " + path + " can only be opened for reading.");
		}
		return new FileInputStream(fileOf(path, null));
	}

	@Override
	public long lastModified(String path) {
		return fileOf(path, null).lastModified();
	}

	@Override
	public String readContent(String path) throws IOException {
		InputStream in = openStream(path, "r", false);
		try {
			return ByteUtils.toText(in.readAllBytes());
		} finally {
			in.close();
		}
	}
}
