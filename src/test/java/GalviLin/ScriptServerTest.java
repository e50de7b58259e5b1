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
 * Job S1: the real server over a folder of scripts.
 */
public class ScriptServerTest {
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

  private String get(String path) throws Exception {
    return request(path, null);
  }

  /** Returns the status code and the body, as "code:body"; a form is posted when given. */
  private String request(String path, String form) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + path).openConnection();
    if (form != null) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.getOutputStream().write(form.getBytes("UTF-8"));
    }
    int code = conn.getResponseCode();
    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
    String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
    return code + ":" + body;
  }

  @Test
  public void scriptRunsWithItsInputs() throws Exception {
    script("hello.rsb", "<rsb:script>[greeting], [_input.name]!<rsb:print> Bye.</rsb:print></rsb:script>");
    assertEquals("200:Hello, x y! Bye.", get("/hello.rsb?name=x%20y&greeting=Hello"));
  }

  @Test
  public void keywordSpellingsAndFormInputs() throws Exception {
    script("form.rsb", "<api:script><arc:print>[city]</arc:print><print>/[_input.name]</print></api:script>");
    assertEquals("200:Oslo/Ann", request("/form.rsb?name=Ann", "city=Oslo"));
  }

  @Test
  public void parseErrorGivesAnErrorPageAndTheServerGoesOn() throws Exception {
    script("bad.rsb", "<rsb:script>\n<rsb:nosuchkeyword/>\n</rsb:script>");
    script("ok.rsb", "fine");
    String bad = get("/bad.rsb");
    assertTrue(bad, bad.startsWith("500:") && bad.contains("nosuchkeyword"));
    assertTrue(get("/missing.rsb").startsWith("404:"));
    assertEquals("200:fine", get("/ok.rsb"));
  }

  @Test
  public void layoutOfAScriptIsNotPrinted() throws Exception {
    script("laid.rsb", "<rsb:script>\n  <rsb:push title=\"One\"/>\n  <rsb:print>[name] </rsb:print>\n</rsb:script>\n");
    String rss = get("/laid.rsb?name=Ann");
    assertTrue(rss, rss.startsWith("200:<?xml") && rss.contains("Ann "));
  }
}
