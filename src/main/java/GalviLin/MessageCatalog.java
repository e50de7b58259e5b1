package GalviLin;

/**
 * Writes a message with its code.
 */
class MessageCatalog {

    /**
     * "[code] message"; the level is the caller's and changes nothing here.
     */
    public static String format(int level, String code, String msg) {
        return "[" + code + "] " + msg;
    }
}
