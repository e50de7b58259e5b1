package GalviLin;

import java.util.Vector;

/**
 * A request as the runtime reads it: method, path, query string, body, and the tags of the query
 * string, i.e. its '@' tokens such as "@json", "@soap" or "@filename=out.csv".
 */
public class RequestSpec {
  private String method;
  private String path;
  private String queryString;
  private String contentType;
  private byte[] body;
  private String[] tags;

  /**
   * For "?name=x&amp;@csv&amp;@filename=a.csv" the tags are "@csv" and "@filename=a.csv".
   */
  public RequestSpec(String method, String path, String queryString, String contentType, byte[] body) {
    this.method = method;
    this.path = path;
    this.queryString = queryString;
    this.contentType = contentType;
    this.body = body;
    Vector found = new Vector();
    String[] pairs = StringUtils.split(queryString, false, "&");
    for (int i = 0; pairs != null && i < pairs.length; i++) {
      String pair = ByteUtils.decodeString(ByteUtils.URL, pairs[i]);
      if (pair.startsWith("@")) found.add(pair);
    }
    tags = (String[])found.toArray(new String[0]);
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public String getQueryString() {
    return queryString;
  }

  public String getContentType() {
    return contentType;
  }

  public byte[] getBody() {
    return body;
  }

  public String[] getTags() {
    return tags;
  }
}
