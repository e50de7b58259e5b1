/*
 * Static helpers that wrap platform calls for time, array copying, monitor waits and notifies, and
 * map access, plus a path joiner that normalises separators and a reader opener that falls back to
 * the default charset when the encoding is not supported.
 */
package GalviLin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

class CoreUtils {
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int count) {
		System.arraycopy(src, srcPos, dst, dstPos, count);
	}

	/**
	 * As with Object.notifyAll, the caller must hold the monitor's lock or an
	 * IllegalMonitorStateException is thrown.
	 */
	public static void notifyAllOn(Object mutex) {
		mutex.notifyAll();
	}

	/**
	 * The caller must hold the monitor's lock; an interrupt ends the wait early without being
	 * reported, and the caller cannot tell it apart from a timeout.
	 */
	public static void waitOn(Object monitor, int amount) {
		try {
			monitor.wait(amount);
		} catch (InterruptedException e) {
		}
	}
	
	public static Object getValue(Map map, Object key) {
		return map.get(key);
	}
	public static void putValue(Map map, Object key, Object value) {
		map.put(key, value);
	}
	
	public static Enumerator keyEnumeration(Map map) {
		Map tmpMap = map;		
		// A Hashtable is cloned so its keys are enumerated from a snapshot; any other map is
		// enumerated live.
		if (map instanceof Hashtable) {
			tmpMap = (Map)((Hashtable)map).clone();
		}

		return enumerate(tmpMap.keySet());
	}
	
	public static Enumerator enumerate(Collection collection) {
		return new IteratorEnumerator(collection.iterator());
	}
	
	public static int sizeOf(Map map) {
		return map.size();
	}
	
	public static String joinPath(String parentPath, String fileName) {
		if (parentPath == null || parentPath.length() == 0) {
			return fileName;
		}
		if (fileName == null || fileName.length() == 0) {
			return parentPath;
		}
		// A name starting with a slash or backslash is treated as absolute and returned unchanged.
		if (fileName.startsWith("\\") || fileName.startsWith("/")) {
			return fileName;
		}

		String path1 = parentPath;
		String path2 = fileName;
		
		// Example: "dir\sub" and "f.txt" become "dir/sub/" plus "f.txt", then each "/" is replaced
		// by File.separator.
		path1 = path1.replaceAll("\\\\", "/");
		path2 = path2.replaceAll("\\\\", "/");
		
		if (!path1.endsWith("/")) {
			path1 += "/";
		}
		
		// A backslash separator is doubled first because replaceAll treats a backslash in the
		// replacement as an escape.
		return (path1 + path2).replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\")); 
	}
	
	public static BufferedReader openReader(InputStream input, String encoding) {
		InputStreamReader fileReaderOK = null;
		try {
			fileReaderOK = new InputStreamReader(input, encoding);
		} catch (UnsupportedEncodingException ex) {
			// An unsupported encoding falls back to the platform default charset.
			fileReaderOK = new InputStreamReader(input);
		}
		
		return new BufferedReader(fileReaderOK);
	}
}
