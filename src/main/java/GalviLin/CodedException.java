package GalviLin;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Unchecked exception with a numeric code, and the static helpers that turn any exception into
 * text for error messages.
 */
public class CodedException extends RuntimeException {
  private int code;

  public CodedException(int code, String message) {
    super(message);
    this.code = code;
  }

  public CodedException(Throwable cause) {
    super(messageOf(cause), cause);
  }

  public int getCode() {
    return code;
  }

  /**
   * The message of the exception, or its class name when it has none.
   */
  public static String messageOf(Throwable t) {
    if (t == null) return "";
    String msg = t.getMessage();
    return msg == null ? t.getClass().getName() : msg;
  }

  /**
   * The message followed by the whole stack trace.
   */
  public static String stackTraceToString(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return messageOf(t) + "\n" + sw.toString();
  }
}
