package GalviLin;

/**
 * The names of the server's on/off settings.
 */
class SettingNames {
    /** Error messages carry their message codes. */
    public static final String MESSAGE_CODES = "message_codes";
}
