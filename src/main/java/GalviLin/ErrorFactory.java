package GalviLin;

import java.text.MessageFormat;

/**
 * Builds render errors from message patterns.
 */
public class ErrorFactory {
  /**
   * {0}, {1} ... in the pattern are replaced by the arguments; quotes stay as written, so
   * "The parameter '{0}'" gives "The parameter 'x'".
   */
  public static RenderException create(String code, String pattern, Object[] args) {
    String message = pattern;
    for (int i = 0; i < args.length; i++) {
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return new RenderException(code, message);
  }

  /**
   * As create(code, pattern, args), with the error that caused it.
   */
  public static RenderException createWithCause(String code, String pattern, Throwable cause, Object[] args) {
    RenderException e = create(code, pattern, args);
    return new RenderException(code, e.getMessage(), cause);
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
