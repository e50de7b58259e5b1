package GalviLin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The request side of an HTTP exchange.
 */
public class RequestInfo {
  private HttpExchange exchange;
  private String rootPath;
  private byte[] body = null;

  public RequestInfo(HttpExchange exchange, String rootPath) {
    this.exchange = exchange;
    this.rootPath = rootPath;
  }

  public String getMethod() {
    return exchange.getRequestMethod();
  }

  public String getHeader(String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  /**
   * The request path, decoded, e.g. "/hello.rsb".
   */
  public String getPath() {
    return exchange.getRequestURI().getPath();
  }

  /**
   * The raw query string without '?', or null.
   */
  public String getQueryString() {
    return exchange.getRequestURI().getRawQuery();
  }

  /**
   * The part of the path after the script it names (a segment ending in .rsc, .rsd, .rsb, .rst
   * or .rse), e.g. "/Customers(1)" for "/api.rsc/Customers(1)"; "" when there is none.
   */
  public String getPathInfo() {
    String path = getPath();
    String lower = path.toLowerCase();
    for (int at = lower.indexOf(".rs"); at != -1; at = lower.indexOf(".rs", at + 1)) {
      int end = at + 4;
      if (end <= path.length() && ".rsc.rsd.rsb.rst.rse".indexOf(lower.substring(at, end)) != -1
          && (end == path.length() || path.charAt(end) == '/')) {
        return path.substring(end);
      }
    }
    return "";
  }

  /**
   * The address of the client.
   */
  public String getRemoteAddr() {
    return exchange.getRemoteAddress().getAddress().getHostAddress();
  }

  /**
   * All values of the request header, or null when it is absent.
   */
  public String[] getHeaderValues(String name) {
    java.util.List values = exchange.getRequestHeaders().get(name);
    return values == null ? null : (String[]) values.toArray(new String[values.size()]);
  }

  /**
   * The requested URL without the query string, e.g. "http://localhost:8080/hello.rsb". The host
   * comes from the Host header, else from the local address.
   */
  public String getUrl() {
    String host = getHeader("Host");
    if (host == null) {
      host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
    }
    String scheme = (exchange instanceof HttpsExchange) ? "https" : "http";
    return scheme + "://" + host + exchange.getRequestURI().getRawPath();
  }

  /**
   * The file the request path names under the application root.
   */
  public String getFilePath() {
    return new File(rootPath, getPath()).getPath();
  }

  /**
   * The request body, read once; empty when there is none.
   */
  public byte[] getBody() throws IOException {
    if (body == null) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] chunk = new byte[8192];
      for (int n; (n = in.read(chunk)) != -1;) {
        buf.write(chunk, 0, n);
      }
      body = buf.toByteArray();
    }
    return body;
  }

  /**
   * The value of the named query parameter, or null.
   */
  public String getParameter(String name) {
    java.util.Vector names = new java.util.Vector();
    java.util.Vector values = new java.util.Vector();
    StringUtils.splitQuery(getQueryString(), names, values);
    int at = names.indexOf(name);
    return at == -1 ? null : (String) values.elementAt(at);
  }

  /**
   * A property the server attached to the request, or null.
   */
  public String getProperty(String name) {
    Object value = exchange.getAttribute(name);
    return value == null ? null : value.toString();
  }

  /**
   * The start of getUrl() that addresses the service itself, e.g. "http://host/api.rsc".
   */
  public String getBasePath() {
    String url = getUrl();
    return url.substring(0, url.length() - getPathInfo().length());
  }
}
