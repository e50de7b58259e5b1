package GalviLin;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where and how long cached output is kept: a key with a duration in minutes, priority and
 * dependencies, or a file path.
 */
public class CacheFileSpec {
	private String key;
	private int minutes;
	private String priority;
	private String dependency;
	private boolean recurse;
	private String path;
	private RenderContext context;

	public CacheFileSpec(String key, int minutes, String priority, String dependency, boolean recurse) {
		this.key = key;
		this.minutes = minutes;
		this.priority = priority;
		this.dependency = dependency;
		this.recurse = recurse;
	}

	public CacheFileSpec(String path, RenderContext context) {
		this.path = path;
		this.context = context;
	}

	/**
	 * Writes the data to the file, or keeps it under the key for the minutes (in the runtime's
	 * cache, ConnectorRuntime.getCache).
	 */
	public void store(byte[] data) throws IOException {
		if (path != null) {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} else {
			ConnectorRuntime.getCache().put(key, new Object[] { data, Long.valueOf(System.currentTimeMillis() + minutes * 60000L) });
		}
	}

	/**
	 * The data kept under the key while its minutes last, else null.
	 */
	public static byte[] lookup(String key) {
		Object[] entry = (Object[]) ConnectorRuntime.getCache().get(key);
		if (entry == null || ((Long) entry[1]).longValue() < System.currentTimeMillis()) {
			return null;
		}
		return (byte[]) entry[0];
	}
}
