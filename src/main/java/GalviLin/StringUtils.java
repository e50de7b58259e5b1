package GalviLin;

import java.util.Vector;

/**
 * Static string helpers shared by the engine.
 */
public class StringUtils {

	/**
	 * True for a non-empty text made of ASCII digits only.
	 */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The text as an int, or the default when it is null or not a number.
	 */
	public static int parseIntOr(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception exc) {
			return defaultValue;
		}
	}

	/**
	 * "true", "yes", "on" and "1" give true, "false", "no", "off" and "0" give false, in any
	 * case; anything else, null included, gives the default.
	 */
	public static boolean toBooleanOrDefault(String text, boolean defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		String t = text.trim().toLowerCase();
		if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1")) {
			return true;
		}
		if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * Splits the text at every character of separators. Empty tokens are kept, so "a,,b" gives
	 * three tokens; with trim each token is trimmed. Null text gives null.
	 */
	public static String[] split(String text, boolean trim, String separators) {
		if (text == null) {
			return null;
		}
		Vector tokens = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || separators.indexOf(text.charAt(i)) != -1) {
				String token = text.substring(start, i);
				tokens.add(trim ? token.trim() : token);
				start = i + 1;
			}
		}
		return (String[]) tokens.toArray(new String[0]);
	}

	/**
	 * As split(text, trim, separators); without keepEmpty the empty tokens are left out, so
	 * "get,,post" gives "get" and "post" and "" gives no token.
	 */
	public static String[] split(String text, String separators, boolean trim, boolean keepEmpty) {
		String[] all = split(text, trim, separators);
		if (all == null || keepEmpty) {
			return all;
		}
		Vector kept = new Vector();
		for (int i = 0; i < all.length; i++) {
			if (all[i].length() > 0) {
				kept.add(all[i]);
			}
		}
		return (String[]) kept.toArray(new String[0]);
	}

	/**
	 * True for null, "" and text of white space only.
	 */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * The value, or the default when the value is null.
	 */
	public static String valueOrDefault(String value, String defaultValue) {
		return value != null ? value : defaultValue;
	}

	/**
	 * The value, or the default when the value is null or empty.
	 */
	public static String ifEmpty(String value, String defaultValue) {
		return RsbUtils.isEmpty(value) ? defaultValue : value;
	}

	/**
	 * The key trimmed and lower-cased, with every character that an item name cannot hold
	 * replaced by '_': " Get " gives "get", "First Name" gives "first_name".
	 */
	public static String normalizeKey(String key) {
		StringBuilder sb = new StringBuilder(key.trim().toLowerCase());
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "_-:#@".indexOf(c) != -1)) {
				sb.setCharAt(i, '_');
			}
		}
		return sb.toString();
	}

	/**
	 * Whether the error or one of its causes is of the class.
	 */
	public static boolean isCausedBy(Throwable error, Class type) {
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the text starts with the prefix; a null text does not.
	 */
	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/**
	 * Waits on the lock's monitor for the time; with interruptible an interrupt ends the wait
	 * and stays set, else it is ignored.
	 */
	public static void sleep(Object lock, long millis, boolean interruptible) {
		synchronized (lock) {
			try {
				lock.wait(millis);
			} catch (InterruptedException e) {
				if (interruptible) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Hidden strings of the code are not decoded: this always fails.
	 */
	public static String decode(String hidden) {
		throw new UnsupportedOperationException("Hidden strings are not decoded; set OAuthEncryptKey.");
	}

	/**
	 * Compares case-sensitively; two nulls are equal, a null and a string are not.
	 */
	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
	/**
	 * Splits a query string ("a=1&b=2", an optional leading '?') into its decoded names and
	 * values, in order; a name without '=' gets an empty value.
	 */
	public static void splitQuery(String query, java.util.Vector names, java.util.Vector values) {
		String[] pairs = split(query, false, "&");
		for (int i = 0; pairs != null && i < pairs.length; i++) {
			String pair = pairs[i].startsWith("?") ? pairs[i].substring(1) : pairs[i];
			int eq = pair.indexOf('=');
			if (pair.length() == 0 || eq == 0) {
				continue;
			}
			names.add(ByteUtils.decodeString(ByteUtils.URL, eq == -1 ? pair : pair.substring(0, eq)));
			values.add(eq == -1 ? "" : ByteUtils.decodeString(ByteUtils.URL, pair.substring(eq + 1)));
		}
	}

	/**
	 * The pattern with each {n} replaced by the n-th argument; nothing else in it is special.
	 */
	public static String formatMessage(String pattern, String[] args) {
		for (int i = 0; i < args.length; i++) {
			pattern = pattern.replace("{" + i + "}", valueOrDefault(args[i], ""));
		}
		return pattern;
	}

	/**
	 * The file name of the path without its folder and extension: "a/Customers.rsd" gives
	 * "Customers".
	 */
	public static String baseName(String path) {
		String name = new java.io.File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
