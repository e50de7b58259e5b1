package GalviLin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class ODataScratch {
  public static void main(String[] a) throws Exception {
    String folder = "/tmp/od13";
    ConnectorRuntime rt = new ConnectorRuntime("http://localhost/", folder);
    FormatDispatcher d = new FormatDispatcher((RowCollector) null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ServerRequest req = (ServerRequest) rt.createRequest(d, out, null, new ExecutionOptions(), 0);
    RenderContext ctx = req.getRenderContext();
    ctx.getDataSet("_httpheaders");
    ctx.pathStack.push(folder);
    ctx.getData().setValue("data:httpmethod", a[0]);
    for (int i = 1; i + 1 < a.length; i += 2) ctx.getRequestData().setValue(a[i], a[i + 1]);
    DataNode c1 = ctx.getDataSet("c1"); c1.setValue("id", "1"); c1.setValue("name", "Ann & Co"); c1.setValue("since", "2020-01-02");
    DataNode c2 = ctx.getDataSet("c2"); c2.setValue("id", "2"); c2.setValue("name", "Bob"); c2.setValue("since", "2021-03-04");
    try {
      new ODataService().execute(req);
    } catch (OperationException e) {
      System.out.println("ERR " + e.getCode() + " " + e.getMessage().split("\n")[0]);
      d.writeError(ctx, e);
    }
    d.write(ctx);
    System.out.println("format=" + ctx.flags.format + " headers=" + ctx.getProperty("_httpheaders").listNames());
    System.out.println(out.toString("UTF-8"));
  }
}
