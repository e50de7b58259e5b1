/*
 * Runs scripts through the server base class that call feeds from a local HttpServer, feed files,
 * database, class-path, template and jar resources, and the built-in primary-key and
 * profile-listing operations, checking the rendered output. get's answers are compared as status,
 * colon, body. The handler records each request's method, URI, Authorization, X-Test and
 * Proxy-Authorization headers and body in seen, so tests can assert what a call sent. It serves
 * the shared feed, or for paths ending in /db.rss a feed holding a stored script, and sets the
 * status from the credentials.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs S13 and S14: scripts calling each kind of resource (a feed served by this test on
 * loopback, a feed file, database:// and class-path scripts, a saved feed) and the built-in
 * operations, through the real server.
 */
public class ResourceCallTest extends ServerTestBase {
  /**
   * Two items, the second without dc:creator, so a missing field renders as empty text in the
   * expected output.
   */
  private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
      + "<title>News</title><item><title>First</title><dc:creator>ann</dc:creator></item><item><title>Second</title></item></channel></rss>";
  private HttpServer feeds;
  /**
   * Request lines in arrival order; the handler adds to it from the server's threads while the
   * tests read it.
   */
  private Vector seen = new Vector();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which feedsUrl reads back.
    feeds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    feeds.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) {
        try {
          String auth = ex.getRequestHeaders().getFirst("Authorization");
          // Method, URI, three headers and the body are joined with spaces, so an absent header
          // shows as null and an empty body leaves a trailing space.
          seen.addElement(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + auth + " " + ex.getRequestHeaders().getFirst("X-Test")
              + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
          String body = ex.getRequestURI().getPath().endsWith("/db.rss")
              ? "<rss><channel><item><data>&lt;rsb:script&gt;stored [_input.name]&lt;/rsb:script&gt;</data></item></channel></rss>" : FEED;
          // Outside /digest, a request passes with the one accepted Basic value or with no
          // Authorization header at all; any other Authorization gets 401, since && binds tighter
          // than ||.
          int code = "Basic dTpw".equals(auth) || auth == null && !ex.getRequestURI().getPath().startsWith("/digest") ? 200 : 401;
          // Under /digest the status is decided again: only a Digest header whose answer checks
          // out gets 200, and every response carries the challenge with realm r and nonce n1.
          if (ex.getRequestURI().getPath().startsWith("/digest")) {
            code = auth != null && auth.startsWith("Digest ") && digestOk(auth.substring(7), ex.getRequestMethod()) ? 200 : 401;
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"");
          }
          byte[] bytes = body.getBytes("UTF-8");
          // The length is sent up front, and the exchange is closed in finally so a failed write
          // still ends the response.
          ex.sendResponseHeaders(code, bytes.length);
          ex.getResponseBody().write(bytes);
        } catch (Exception e) {
          throw new RuntimeException(e);
        } finally {
          ex.close();
        }
      }
    });
    feeds.start();
  }

  @After
  public void tearDown() {
    feeds.stop(0);
    System.clearProperty("database_operation");
  }

  /** Whether the digest answer is that of user u, password p (RFC 2617, qop auth). */
  private static boolean digestOk(String header, String method) throws Exception {
    java.util.Hashtable f = new java.util.Hashtable();
    // Collects name=value pairs with or without quotes; a value stops at a quote or a comma.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header);
    while (m.find()) {
      f.put(m.group(1), m.group(2));
    }
    // HA1 covers the fixed user, realm and password and HA2 the method and uri. The expected
    // response hashes HA1, nonce n1, nc, cnonce, qop auth and HA2 joined by colons.
    String ha1 = md5("u:r:p");
    String ha2 = md5(method + ":" + f.get("uri"));
    return md5(ha1 + ":n1:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2).equals(f.get("response"));
  }

  private static String md5(String text) throws Exception {
    byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < d.length; i++) {
      // Masking with 0xff turns the signed byte into 0..255, so each byte prints as two lowercase
      // hex digits.
      sb.append(String.format("%02x", d[i] & 0xff));
    }
    return sb.toString();
  }

  private String feedsUrl() {
    return "http://127.0.0.1:" + feeds.getAddress().getPort();
  }

  @Test
  public void httpFeedIsReadWithTheCallsCredentialsHeadersAndProxyAndReplayedWhenSaved() throws Exception {
    // The first call sends credentials and an extra header and saves the feed as f. The second
    // call reads it back through [_feeds.f] without a new request, which is why seen then holds a
    // single GET.
    script("feed.rsb", "<rsb:script><rsb:call op=\"" + feedsUrl() + "/news.rss?x=1\" user=\"u\" password=\"p\" authtype=\"basic\" http_headers=\"X-Test: yes\" save=\"f\">"
        + "[rss:title]/[dc:creator];</rsb:call>|<rsb:call op=\"[_feeds.f]\">[rss:title];</rsb:call></rsb:script>");
    assertEquals("200:First/ann;Second/;|First;Second;", get("/feed.rsb"));
    assertEquals("[GET /news.rss?x=1 Basic dTpw yes null ]", seen.toString());
    // The .invalid host cannot resolve, so the rows can only come from the local server acting as
    // proxy. The request line therefore carries the absolute URL, and the proxy credentials arrive
    // in Proxy-Authorization.
    script("proxied.rsb", "<rsb:script><rsb:call op=\"http://feeds.invalid/news.rss\" proxyhost=\"127.0.0.1\" proxyport=\""
        + feeds.getAddress().getPort() + "\" proxyuser=\"pu\" proxypassword=\"pp\" proxyauthtype=\"basic\">[rss:title];</rsb:call></rsb:script>");
    assertEquals("200:First;Second;", get("/proxied.rsb"));
    assertEquals("GET http://feeds.invalid/news.rss null null Basic cHU6cHA= ", seen.lastElement());
    // With httpmethod post and in set to _input, the page's query parameters are sent as a form
    // body, the space re-encoded as +.
    script("post.rsb", "<rsb:script><rsb:call op=\"" + feedsUrl() + "/news.rss\" httpmethod=\"post\" in=\"_input\">[rss:title];</rsb:call></rsb:script>");
    assertEquals("200:First;Second;", get("/post.rsb?q=a%20b"));
    assertEquals("POST /news.rss null null null q=a+b", seen.lastElement());
    // An empty push inside the call passes the feed items through, so the output is checked for
    // the item XML with its namespace declaration.
    script("through.rsb", "<rsb:script><rsb:call op=\"" + feedsUrl() + "/news.rss\"><rsb:push/></rsb:call></rsb:script>");
    String through = get("/through.rsb");
    assertTrue(through, through.contains("<item xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<title>First</title>\n<dc:creator>ann</dc:creator>"));
    // The handler only accepts a Digest answer built from the realm r and nonce n1 of its own
    // challenge.
    script("digest.rsb", "<rsb:script><rsb:call op=\"" + feedsUrl() + "/digest/news.rss\" user=\"u\" password=\"p\" authtype=\"digest\">[rss:title];</rsb:call></rsb:script>");
    assertEquals("200:First;Second;", get("/digest.rsb"));
    // A wrong password gets 401 from the handler, which the page reports as a 500 whose text names
    // the 401.
    script("denied.rsb", "<rsb:script><rsb:call op=\"" + feedsUrl() + "/news.rss\" user=\"u\" password=\"bad\" authtype=\"basic\">[rss:title]</rsb:call></rsb:script>");
    String denied = get("/denied.rsb");
    assertTrue(denied, denied.startsWith("500:") && denied.contains("401"));
  }

  @Test
  public void feedFileDatabaseAndClassPathScriptsRun() throws Exception {
    File feed = new File(folder, "News.xml");
    Files.write(feed.toPath(), FEED.getBytes("UTF-8"));
    // The expected "stored Bob" comes from the script served at /db.rss, reached through this
    // property.
    System.setProperty("database_operation", feedsUrl() + "/db.rss");
    // [_separator] before each title yields the comma between First and Second and nothing before
    // the first.
    script("kinds.rsb", "<rsb:script><rsb:call op=\"file://" + feed.getPath() + "\">[_separator][rss:title]</rsb:call>|"
        + "<rsb:call op=\"database://orders?name=Bob\"/>|<rsb:call op=\"resource://greeting.rsb?who=Ann\"/></rsb:script>");
    assertEquals("200:First,Second|stored Bob|from the class path,\nAnn", get("/kinds.rsb"));
    // return names a file for the fetched feed; the page is requested twice and must render the
    // same both times.
    script("ret.rsb", "<rsb:script><rsb:call op=\"" + feedsUrl() + "/news.rss\" return=\"" + new File(folder, "kept.xml").getPath() + "\">[rss:title];</rsb:call></rsb:script>");
    assertEquals("200:First;Second;", get("/ret.rsb"));
    assertEquals("200:First;Second;", get("/ret.rsb"));
    String missing = get("/missing-resource.rsb");
    assertTrue(missing, missing.startsWith("404:"));
  }

  @Test
  public void templateAndJarScriptsRunAsCallResources() throws Exception {
    script("t.rst", "<rsb:script>tpl [who]</rsb:script>");
    java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(new File(folder, "lib.jar")));
    jar.putNextEntry(new java.util.jar.JarEntry("ops/x.rsb"));
    jar.write("<rsb:script>jar [who]</rsb:script>".getBytes("UTF-8"));
    jar.close();
    script("tj.rsb", "<rsb:script><rsb:call op=\"template://t.rst?who=Ann\"/>|<rsb:call op=\"jar://lib.jar!/ops/x.rsb?who=Bob\"/></rsb:script>");
    assertEquals("200:tpl Ann|jar Bob", get("/tj.rsb"));
    // A missing entry in an existing jar answers 404.
    script("nj.rsb", "<rsb:script><rsb:call op=\"jar://lib.jar!/ops/none.rsb\"/></rsb:script>");
    assertTrue(get("/nj.rsb").startsWith("404:"));
  }

  @Test
  public void theRootAndNamesWithoutExtensionAnswerAsTheCodeSays() throws Exception {
    // The name without .rsb still finds hello.rsb; a name with no script gets 404, and the root
    // gets 400 with a message naming rsb:url_check.
    script("hello.rsb", "hi [_input.who]");
    assertEquals("200:hi Ann", get("/hello?who=Ann"));
    assertTrue(get("/nosuch").startsWith("404:"));
    String root = get("/");
    assertTrue(root, root.startsWith("400:") && root.contains("rsb:url_check"));
  }

  @Test
  public void primaryKeysOfATableOfTheDefaultDatabase() throws Exception {
    // The tables go into the database named by the APP_DB environment variable, which
    // rsbGetPrimaryKeys is expected to read.
    Connection conn = DriverManager.getConnection(System.getenv("APP_DB"));
    conn.createStatement().execute("CREATE TABLE order_lines (order_id INT NOT NULL, line_no INT NOT NULL, item VARCHAR(20), PRIMARY KEY (order_id, line_no))");
    conn.createStatement().execute("CREATE TABLE notes (body VARCHAR(20))");
    conn.close();
    script("pk.rsb", "<rsb:script><rsb:call op=\"rsbGetPrimaryKeys?tableName=order_lines\">[IndexName] [ColumnName] [TableName] [IsKey] [IndexType];</rsb:call></rsb:script>");
    // Names come back in upper case; the composite key lists ORDER_ID before LINE_NO, each with
    // IsKey true and IndexType 3.
    assertEquals("200:ORDER_LINES_PRIMARYKEY ORDER_ID ORDER_LINES true 3;ORDER_LINES_PRIMARYKEY LINE_NO ORDER_LINES true 3;", get("/pk.rsb"));
    // A table without a primary key yields no rows, so only the text after the call is rendered.
    script("nokey.rsb", "<rsb:script><rsb:call op=\"rsbGetPrimaryKeys?tableName=notes\">[ColumnName]</rsb:call>none</rsb:script>");
    assertEquals("200:none", get("/nokey.rsb"));
  }

  @Test
  public void profileAttributesAreListedWithTheOperationsWhoseInputsBindFromThem() throws Exception {
    script("keyed.rsb", "<rsb:script><rsb:info><input name=\"k\" source=\"apikey\"/><input name=\"r\" source=\"region\"/></rsb:info></rsb:script>");
    script("other.rsb", "<rsb:script><rsb:info><input name=\"k\" source=\"apikey\"/></rsb:info></rsb:script>");
    script("set.rsb", "<rsb:script><rsb:call op=\"rsbListProfile\">[name]=[value]:[operation#1],[operation#2];</rsb:call></rsb:script>");
    script("missing.rsb", "<rsb:script><rsb:call op=\"rsbListProfile?source=missing&mask=r*\">[name]=[value]:[operation]@[connector];</rsb:call></rsb:script>");
    // These scripts run on a runtime over the same folder rather than over HTTP, so the profile
    // values can be set on the context first.
    ConnectorRuntime runtime = new ConnectorRuntime("http://localhost/", folder.getPath());
    String[] scripts = { "set.rsb", "missing.rsb" };
    // apikey is bound by input k of both keyed and other, while theme is bound by none, so both
    // its operation slots are empty. With source=missing and mask r*, only region is listed,
    // without a value and with the folder's name as its connector.
    String[] expected = { "apikey=k1:keyed,other;theme=dark:,;", "region=:keyed@" + folder.getName() + ";" };
    for (int i = 0; i < scripts.length; i++) {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      RenderContext ctx = ((ServerRequest) runtime.createRequest(new FormatDispatcher((RowCollector) null), out, null, new ExecutionOptions(), 0)).getRenderContext();
      ctx.getDataSet("_profile").setValue("apikey", "k1");
      ctx.getDataSet("_profile").setValue("theme", "dark");
      RsbUtils.resolveResource(ctx, folder.getPath(), scripts[i]).load(ctx, false);
      assertEquals(expected[i], out.toString("UTF-8"));
    }
  }
}
