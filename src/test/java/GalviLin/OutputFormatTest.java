package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs S5, S11, S12: pushed items in the output formats, through the real server.
 */
public class OutputFormatTest {
  private File folder;
  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    folder = Files.createTempDirectory("scripts").toFile();
    server = ScriptServer.start(folder.getPath(), 0);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void script(String name, String text) throws Exception {
    OutputStream out = new FileOutputStream(new File(folder, name));
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  /** Returns the status code, the Content-Type and the body, as "code:type:body". */
  private String get(String path) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + path).openConnection();
    int code = conn.getResponseCode();
    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
    String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
    return code + ":" + conn.getContentType() + ":" + body;
  }

  @Test
  public void pushEmitsItemsWithTitleDescriptionAndCdata() throws Exception {
    script("push.rsb", "<rsb:script><rsb:push title=\"One [name]\" desc=\"a &amp; b\"/>"
        + "<rsb:push title=\"Two\">body [name]</rsb:push><rsb:push title=\"Three\" desc=\"x]]>y\" encoding=\"CDATA\"/></rsb:script>");
    String rss = get("/push.rsb?name=Ann");
    assertTrue(rss, rss.contains("<description>a &amp; b</description>\n<title>One Ann</title>"));
    assertTrue(rss, rss.contains("body Ann<item")); // the body is still printed
    assertTrue(rss, rss.contains("<description>body Ann</description>\n<title>Two</title>"));
    assertTrue(rss, rss.contains("<description><![CDATA[x]]]]><![CDATA[>y]]></description>\n<title>Three</title>"));
  }

  @Test
  public void pushOfAnUnknownItemFails() throws Exception {
    script("bad.rsb", "<rsb:script><rsb:push item=\"nosuch\"/></rsb:script>");
    String rss = get("/bad.rsb");
    assertTrue(rss, rss.startsWith("500:") && rss.contains("No such item nosuch"));
  }
}
