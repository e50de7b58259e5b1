package GalviLin;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Where a connection keeps its OAuth settings (the OAuthSettingsLocation setting): a file, or
 * memory:// (kept in this process only). A key's text is the file at the location itself for
 * the key "oauth" and the file "location.key" for others. lock takes a lock file beside it, so
 * that other processes using the same location wait.
 */
public class SettingsStore {
	private static final Hashtable MEMORY = new Hashtable();

	private final String location;
	private final Hashtable locks = new Hashtable();

	public SettingsStore(String location) {
		this.location = location;
	}

	/**
	 * The key's text, or null when none was written.
	 */
	public String read(String key) throws Exception {
		if (isMemory()) {
			return (String) MEMORY.get(location + "|" + key);
		}
		File file = fileOf(key);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	public void write(String key, String text) throws Exception {
		if (isMemory()) {
			MEMORY.put(location + "|" + key, text);
			return;
		}
		File file = fileOf(key);
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Waits up to timeoutMs (0 or less: for ever) for the key's lock file.
	 */
	public void lock(String key, int timeoutMs) throws Exception {
		if (isMemory()) {
			return;
		}
		File file = new File(fileOf(key).getPath() + ".lock");
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		long start = System.currentTimeMillis();
		FileLock lock;
		while ((lock = raf.getChannel().tryLock()) == null) {
			if (timeoutMs > 0 && System.currentTimeMillis() - start >= timeoutMs) {
				raf.close();
				throw new RenderException("SettingsStore", "Timed out waiting for the lock of " + file.getPath() + ".");
			}
			Thread.sleep(50);
		}
		locks.put(key, lock);
	}

	public void unlock(String key) throws Exception {
		FileLock lock = (FileLock) locks.remove(key);
		if (lock != null) {
			lock.release();
			lock.channel().close();
		}
	}

	private boolean isMemory() {
		return location.toLowerCase().startsWith("memory://");
	}

	private File fileOf(String key) {
		return new File(OAuthConnection.TOKEN_SETTINGS_KEY.equals(key) ? location : location + "." + key);
	}
}
