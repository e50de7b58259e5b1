package GalviLin;

import java.text.MessageFormat;

/**
 * Builds the texts of the engine's exceptions.
 */
public final class ExceptionFactory {

    private ExceptionFactory() {
    }

    /**
     * Fills a {@link MessageFormat} pattern, e.g. ("[{0}]: empty", "x") gives "[x]: empty".
     */
    public static String formatMessage(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
