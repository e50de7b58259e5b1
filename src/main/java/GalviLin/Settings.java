package GalviLin;

/**
 * The server's on/off settings, given as Java system properties like the other server settings.
 */
class Settings {

    /**
     * Whether the setting reads as true; absent or unreadable is off.
     */
    public static boolean isEnabled(String name) {
        return StringUtils.toBooleanOrDefault(new ValueResolver(null).get(name), false);
    }
}
