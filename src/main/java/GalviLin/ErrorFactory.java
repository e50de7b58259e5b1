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
}
