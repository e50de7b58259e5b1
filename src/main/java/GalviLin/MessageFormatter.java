package GalviLin;

class MessageFormatter {

    public static String formatMessage(String code, String msg) {
        // Always formats at the fixed level -0x7FFFFFFF. Only the private overload takes another
        // level.
        return formatMessageAtLevel(-0x7FFFFFFF, code, msg);
    }

    private static String formatMessageAtLevel(int level, String code, String msg) {
        // Returns an empty string unless the setting is enabled.
        if (!Settings.isEnabled(SettingNames.MESSAGE_CODES))
            return "";

        return MessageCatalog.format(level, code, msg);
    }
}
