package GalviLin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;

/**
 * One HTTP exchange of the JDK server: the request, the response, the user, and the application
 * root that a leading "~" in a path stands for.
 */
public class HttpResponse {
  private HttpExchange exchange;
  private String rootPath;
  private RequestInfo request;
  private ResponseInfo response;

  public HttpResponse(HttpExchange exchange, String rootPath) {
    this.exchange = exchange;
    this.rootPath = rootPath;
    this.request = new RequestInfo(exchange, rootPath);
    this.response = new ResponseInfo(exchange);
  }

  public RequestInfo getRequestInfo() {
    return request;
  }

  public ResponseInfo getResponse() {
    return response;
  }

  /**
   * The authenticated user's name, or null.
   */
  public String getUserName() {
    return exchange.getPrincipal() == null ? null : exchange.getPrincipal().getUsername();
  }

  public boolean isAuthenticated() {
    return exchange.getPrincipal() != null;
  }

  /**
   * "~" and "~/a/b" are resolved against the application root; other paths are returned as
   * given.
   */
  public String resolveTilde(String path) {
    if (path == null || !path.startsWith("~")) {
      return path;
    }
    String rest = path.substring(1);
    while (rest.startsWith("/") || rest.startsWith("\\")) {
      rest = rest.substring(1);
    }
    return rest.length() == 0 ? new File(rootPath).getAbsolutePath() : new File(rootPath, rest).getAbsolutePath();
  }
}
