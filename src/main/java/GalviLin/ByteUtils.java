package GalviLin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text and byte encodings. The kind argument picks the encoding: 1 is base64, 3 is URL encoding
 * (UTF-8, '+' for a space) and 8 is the key-safe base64 variant (URL alphabet, no padding) used
 * for cache keys and file names.
 */
public class ByteUtils {

	public static final int BASE64 = 1;
	public static final int URL = 3;
	public static final int KEY = 8;

	/**
	 * The UTF-8 bytes of the text.
	 */
	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The text of UTF-8 bytes.
	 */
	public static String toText(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * The text of length UTF-8 bytes from offset.
	 */
	public static String toText(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.UTF_8);
	}

	/**
	 * The ISO-8859-1 bytes of the text; characters beyond it become '?'.
	 */
	public static byte[] toNonUnicodeBytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] encodeBytes(int kind, byte[] data) {
		if (kind == URL) {
			return toBytes(encodeString(URL, toText(data)));
		}
		return kind == KEY ? Base64.getUrlEncoder().withoutPadding().encode(data)
				: Base64.getEncoder().encode(data);
	}

	public static byte[] decodeBytes(int kind, byte[] data) {
		if (kind == URL) {
			return toBytes(decodeString(URL, toText(data)));
		}
		return kind == KEY ? Base64.getUrlDecoder().decode(data) : Base64.getMimeDecoder().decode(data);
	}

	public static String encodeString(int kind, String text) {
		if (kind == URL) {
			return URLEncoder.encode(text, StandardCharsets.UTF_8);
		}
		return toText(encodeBytes(kind, toBytes(text)));
	}

	/**
	 * A malformed URL escape leaves the text as it is.
	 */
	public static String decodeString(int kind, String text) {
		if (kind == URL) {
			try {
				return URLDecoder.decode(text, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException exc) {
				return text;
			}
		}
		return toText(decodeBytes(kind, toBytes(text)));
	}
}
