package GalviLin;

/**
 * Serves the requests of a ServerContext.
 */
public class RequestHandler {
  private ServerContext context;

  public RequestHandler(ServerContext context) {
    this.context = context;
  }

  /**
   * Writes a line of the request log (the standard error stream): the log's name (none when
   * null), the level and the message.
   */
  public void log(String name, String level, String message) {
    System.err.println((name == null ? "" : name + " ") + level.toUpperCase() + ": " + message);
  }
}
