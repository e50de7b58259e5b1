package GalviLin;

import java.text.MessageFormat;

/**
 * Builds render errors from message patterns.
 */
public class ErrorFactory {
  /**
   * The pattern is a MessageFormat pattern: {0}, {1} ... are replaced by the arguments.
   */
  public static RenderException create(String code, String pattern, Object[] args) {
    return new RenderException(code, MessageFormat.format(pattern, args));
  }

  /**
   * An error with the message as it is.
   */
  public static RenderException create(String code, String message) {
    return new RenderException(code, message);
  }

  /**
   * The message in the user's language; the engine has only its English texts, so the message
   * itself.
   */
  public static String localize(String message) {
    return message;
  }

  /**
   * The message in the user's language with {0}, {1} ... filled in.
   */
  public static String localize(String pattern, Object[] args) {
    return MessageFormat.format(localize(pattern), args);
  }
}
