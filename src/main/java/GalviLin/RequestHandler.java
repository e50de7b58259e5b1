package GalviLin;

/**
 * Serves the requests of a ServerContext.
 */
public class RequestHandler {
  private ServerContext context;

  public RequestHandler(ServerContext context) {
    this.context = context;
  }
}
