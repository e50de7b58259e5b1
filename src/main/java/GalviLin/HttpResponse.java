package GalviLin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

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
    if (exchange.getPrincipal() != null) {
      return exchange.getPrincipal().getUsername();
    }
    String[] user = basicUser();
    return user == null ? null : user[0];
  }

  public boolean isAuthenticated() {
    return exchange.getPrincipal() != null || basicUser() != null;
  }

  /**
   * Whether the basic Authorization user has the role in the server's users setting.
   */
  public boolean isUserInRole(String role) {
    String[] user = basicUser();
    String[] roles = user == null || user.length < 3 ? new String[0] : user[2].split("\\|");
    for (int i = 0; i < roles.length; i++) {
      if (roles[i].trim().equals(role)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The entry (name, password, roles) of the server's "users" setting
   * (-Dusers=name:password[:role|role],...) that the request's basic Authorization header names
   * with its password; null when the header is absent or its credentials are not in the setting.
   */
  private String[] basicUser() {
    String header = request.getHeader("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return null;
    }
    int colon = credentials.indexOf(':');
    String users = new ValueResolver(null).get("users");
    if (colon < 1 || users == null) {
      return null;
    }
    String[] entries = users.split(",");
    for (int i = 0; i < entries.length; i++) {
      String[] entry = entries[i].trim().split(":", 3);
      if (entry.length >= 2 && entry[0].equals(credentials.substring(0, colon))
          && MessageDigest.isEqual(ByteUtils.toBytes(entry[1]), ByteUtils.toBytes(credentials.substring(colon + 1)))) {
        return entry;
      }
    }
    return null;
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
