package GalviLin;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The response side of an HTTP exchange. The body is kept until send(), so headers set while the
 * script runs still reach the client; after commit() the body no longer changes.
 */
public class ResponseInfo {
  private HttpExchange exchange;
  private int status = 200;
  private boolean committed = false;
  private ByteArrayOutputStream body = new ByteArrayOutputStream();

  public ResponseInfo(HttpExchange exchange) {
    this.exchange = exchange;
  }

  /**
   * The stream the response body is written to; writes after commit() are dropped.
   */
  public OutputStream getOutputStream() {
    return new OutputStream() {
      public void write(int b) {
        if (!committed) body.write(b);
      }

      public void write(byte[] b, int off, int len) {
        if (!committed) body.write(b, off, len);
      }
    };
  }

  /**
   * The number of body bytes written so far.
   */
  public int getBytesSent() {
    return body.size();
  }

  public int getStatus() {
    return status;
  }

  /**
   * Sets the status; a committed response (an error sent) keeps its own.
   */
  public void setStatus(int status) {
    if (!committed) this.status = status;
  }

  /**
   * Replaces the body with the message as plain text and commits the response. A 401 asks for basic
   * authentication.
   */
  public void sendError(int code, String message) {
    if (committed) return;
    status = code;
    body.reset();
    exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
    if (code == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GalviLin\"");
    body.writeBytes(ByteUtils.toBytes(message == null ? "" : message));
    commit();
  }

  /**
   * Ends the body: later output is dropped.
   */
  public void commit() {
    committed = true;
  }

  /**
   * Sends the status, the headers (the first value of each name of the request's
   * "_httpheaders" row; null for none) and the body to the client and closes the exchange.
   */
  public void send(Property headers) throws IOException {
    committed = true;
    Vector names = headers == null ? new Vector() : headers.listNames();
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      exchange.getResponseHeaders().set(name, headers.get(name));
    }
    byte[] data = body.toByteArray();
    exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    if (data.length > 0) {
      exchange.getResponseBody().write(data);
    }
    exchange.close();
  }

  /**
   * Drops the body written so far and sets the status back to 200.
   */
  public void reset() {
    if (committed) return;
    status = 200;
    body.reset();
  }
}
