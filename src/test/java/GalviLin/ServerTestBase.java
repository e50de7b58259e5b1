package GalviLin;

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

/**
 * The real script server over a temp folder of scripts, for the tests that run scripts through it.
 * The server starts on the first request, so settings a test makes before it are seen.
 */
public abstract class ServerTestBase {
  protected static final String FORM = "application/x-www-form-urlencoded";
  protected File folder;
  private HttpServer server;

  @Before
  public void makeFolder() throws Exception {
    folder = Files.createTempDirectory("scripts").toFile();
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Writes the script (any folders on its path too) into the folder. */
  protected File script(String name, String text) throws Exception {
    File file = new File(folder, name);
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file;
  }

  /** The URL of the path on the server, started when it is not yet. */
  protected String url(String path) throws Exception {
    if (server == null) {
      server = ScriptServer.start(folder.getPath(), 0);
    }
    return "http://localhost:" + server.getAddress().getPort() + path;
  }

  /** Opens a request with the method to the path; headers may be set on it before it is sent. */
  protected HttpURLConnection open(String method, String path) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
    conn.setRequestMethod(method);
    return conn;
  }

  /** Sends the request, with the body of the content type when given; returns "code:body" of the answer. */
  protected static String answer(HttpURLConnection conn, String body, String contentType) throws Exception {
    if (body != null) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", contentType);
      conn.getOutputStream().write(body.getBytes("UTF-8"));
    }
    return conn.getResponseCode() + ":" + read(conn);
  }

  /** The body of the answer: from the error stream past 400, "" without one. */
  protected static String read(HttpURLConnection conn) throws Exception {
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
  }

  /** Returns "code:body" of a GET of the path. */
  protected String get(String path) throws Exception {
    return answer(open("GET", path), null, null);
  }
}
