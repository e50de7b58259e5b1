package GalviLin;

/**
 * Static string helpers shared by the engine.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return {@code true} for a null or zero-length string.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Compares ignoring case; two nulls are equal, a null and a string are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
