package GalviLin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The start of the program: serves the scripts of a folder over HTTP with the JDK's server.
 * A request for /name.rsb runs that script and answers with its output.
 *
 * Usage: java -jar galvilin.jar SCRIPTS_FOLDER PORT
 */
public class ScriptServer implements HttpHandler {
  private ConnectorRuntime runtime;
  private String folder;

  public ScriptServer(ConnectorRuntime runtime) {
    this.runtime = runtime;
    this.folder = runtime.getPath();
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: java -jar galvilin.jar SCRIPTS_FOLDER PORT");
      System.exit(2);
    }
    HttpServer server = start(args[0], Integer.parseInt(args[1]));
    System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on port " + server.getAddress().getPort());
  }

  /**
   * Starts the server on the port (0 takes a free one) over the scripts folder.
   */
  public static HttpServer start(String folder, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    String baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    server.createContext("/", new ScriptServer(new ConnectorRuntime(baseUrl, new File(folder).getAbsolutePath())));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  /**
   * Runs the requested script: the request's inputs and format are bound, the script runs, the
   * dispatcher writes its items, and the _httpheaders item becomes the response headers, the
   * statuscode of the _response item its status.
   */
  public void handle(HttpExchange exchange) throws IOException {
    HttpResponse res = new HttpResponse(exchange, folder);
    RequestHolder.setCurrent(res);
    try {
      RequestInfo info = res.getRequestInfo();
      FormatDispatcher dispatcher = new FormatDispatcher((RowCollector) null);
      Request request = runtime.createRequest(dispatcher, res.getResponse().getOutputStream(), null, new ExecutionOptions(), 0);
      RenderContext context = ((ServerRequest) request).getRenderContext();
      context.getDataSet("_httpheaders");
      DataNode response = context.getDataSet("_response");
      RequestSpec spec = new RequestSpec(info.getMethod(), info.getPath(), info.getQueryString(), info.getHeader("Content-Type"), info.getBody());
      try {
        ConnectorRuntime.processRequest(request, spec);
        ConnectorRuntime.applyRequestFormat(request, spec, false);
        // A path after the script (api.rsc/Customers(1)) addresses a resource of the service the
        // script serves: it and the request's query and body are the service's odata: inputs.
        String pathInfo = info.getPathInfo();
        if (pathInfo.length() > 0) {
          context.getRequestData().setValue("odata:path", pathInfo);
          context.getRequestData().setValue("odata:query", StringUtils.valueOrDefault(spec.getQueryString(), ""));
          // A JSON body (an OData client's entity) is the request's json:postdata, which the
          // service hands on to the entity script's channel; others are the odata:postdata form,
          // handed on there too and among the service's inputs.
          if (spec.getBody() != null && spec.getBody().length > 0) {
            if (StringUtils.valueOrDefault(spec.getContentType(), "").toLowerCase().contains("json")) {
              context.getData().setValue("json:postdata", ByteUtils.toText(spec.getBody()));
            } else {
              context.getRequestData().setValue("odata:postdata", ByteUtils.toText(spec.getBody()));
              context.getData().setValue("odata:postdata", ByteUtils.toText(spec.getBody()));
            }
          }
        }
        String script = spec.getPath().substring(1, spec.getPath().length() - pathInfo.length());
        RsbUtils.resolveResource(context, folder, script).load(context, false);
      } catch (OperationException e) {
        // A status of 400 or more already set (ODataService's 404 and 415) stays.
        if (res.getResponse().getStatus() < 400) res.getResponse().setStatus(PlainOperation.NOT_FOUND.equals(e.getCode()) ? 404 : "rsb:url_check".equals(e.getCode()) ? 400 : 500);
        dispatcher.writeError(context, e);
      }
      dispatcher.write(context);
      if (response.getValue("statuscode", false) != null) res.getResponse().setStatus(Integer.parseInt(response.getValue("statuscode", false)));
      res.getResponse().send(context.getProperty("_httpheaders"));
    } catch (RuntimeException e) {
      byte[] text = ("Error: " + CodedException.messageOf(e)).getBytes("UTF-8");
      exchange.sendResponseHeaders(res.getResponse().getStatus() >= 400 ? res.getResponse().getStatus() : 500, text.length);
      OutputStream out = exchange.getResponseBody();
      out.write(text);
      out.close();
    } finally {
      RequestHolder.setCurrent(null);
    }
  }
}
