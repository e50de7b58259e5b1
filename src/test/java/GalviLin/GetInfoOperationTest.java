/*
 * Runs GetInfoOperation against contexts built by request(). request() fills the request data from
 * name/value pairs and sends every output row to the shared rows vector through a
 * FormatDispatcher. names() reads the rows back as "type:name". The info comes from script text
 * (rsbscript), an info block (info_xml), a built-in operation, or an OperationInfo held in the
 * context attributes. When a format flag is set, the result is rendered into context.flags.output
 * instead of rows.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/**
 * Job S12: the get-info operation finds an operation's info and renders it in the request's
 * format, or as rows filtered by type and mask.
 */
public class GetInfoOperationTest {
  /**
   * The vector is shared by every request, so the tests clear it between calls.
   */
  private Vector rows = new Vector();

  /** A request with the inputs, whose rows are collected. */
  private RenderContext request(String[] inputs) {
    FormatDispatcher dispatcher = new FormatDispatcher(new RowCollector() {
      public void add(DataWrapper row) {
        rows.addElement(row.getDataSet());
      }
    });
    RenderContext context = new RenderContext(null, dispatcher, null, null, null, 8);
    context.flags.detachItems = true;
    // Inputs come in name/value pairs; an odd-length array fails on the last index.
    for (int i = 0; i < inputs.length; i += 2) {
      context.getRequestData().setValue(inputs[i], inputs[i + 1]);
    }
    return context;
  }

  private String names() {
    String names = "";
    for (int i = 0; i < rows.size(); i++) {
      DataSet row = (DataSet) rows.elementAt(i);
      names += row.getValue("info:type", false) + ":" + row.getValue("info:name", false) + " ";
    }
    return names.trim();
  }

  /**
   * The info declares two inputs, one of them required, and two outputs, one of them prefixed.
   */
  private static final String INFO = "<rsb:info title='People' desc='Lists people'><input name='name' desc='Who' required='true'/>"
      + "<input name='city'/><output name='title'/><output name='dc:creator'/></rsb:info>";

  @Test
  public void infoOfAScriptTextOrAnInfoBlockInTheFormatOrAsRows() throws Exception {
    RenderContext context = request(new String[] { "name", "people", "type", "all", "rsbscript", "<rsb:script>" + INFO + "</rsb:script>" });
    context.flags.format = "infoxml";
    new GetInfoOperation().execute(new ServerRequest(context));
    String xml = new String(context.flags.output, "UTF-8");
    // In the infoxml format, desc comes out as description and the required flag as "True".
    assertTrue(xml, xml.contains("title=\"People\"") && xml.contains("<input name=\"name\" description=\"Who\" required=\"True\" />"));

    context = request(new String[] { "name", "people", "type", "input", "mask", "*", "info_xml", INFO });
    new GetInfoOperation().execute(new ServerRequest(context));
    // Type input with mask * gives both inputs in declared order.
    assertEquals("input:name input:city", names());
    rows.clear();
    context = request(new String[] { "name", "people", "type", "all", "mask", "*i*", "info_xml", INFO });
    new GetInfoOperation().execute(new ServerRequest(context));
    // The mask keeps city and title, which contain an i, and drops name and dc:creator. The
    // summary row, named by the title, still appears.
    assertEquals("summary:People input:city output:title", names());
    rows.clear();
    context = request(new String[] { "name", "people", "type", "output", "mask", "*", "rsbscript", "<rsb:script>" + INFO + "</rsb:script>" });
    new GetInfoOperation().execute(new ServerRequest(context));
    // From script text, the output rows keep the prefixed name in full.
    assertEquals("output:title output:dc:creator", names());
  }

  @Test
  public void infoOfABuiltInOperationOrOfOneTheRequestHolds() throws Exception {
    RenderContext context = request(new String[] { "name", "rsbGetInfo", "type", "output", "mask", "*" });
    new GetInfoOperation().execute(new ServerRequest(context));
    // The built-in operation answers with its own six output columns, in order.
    assertEquals("output:info:name output:info:type output:info:description output:info:source output:info:req output:info:def", names());
    assertEquals("listGet", RsbUtils.shortenName("demo.ListOps.Get", 1));

    context = request(new String[] { "name", "held", "type", "all" });
    OperationInfo held = new OperationInfo(null, "held");
    held.loadFromFile(INFO);
    // The info is found under "info:" plus the requested name, so no script or info block is
    // needed.
    context.attributes.put("info:held", held);
    context.flags.format = "info-j";
    new GetInfoOperation().execute(new ServerRequest(context));
    // The info-j format renders JSON that starts with the title as name, then the description.
    assertTrue(new String(context.flags.output, "UTF-8").startsWith("{\"name\":\"People\",\"description\":\"Lists people\""));
  }

  @Test
  public void infoWrittenToAnItemReadsBackAndTheResultDeclaresEveryNamespace() throws Exception {
    OperationInfo info = new OperationInfo(null, "people");
    info.loadFromFile("<rsb:info title='People'><ns prefix='a' name='urn:a'/><ns prefix='b' name='urn:b'/>"
        + "<input name='name' values='Ann,Bob' xs:type='int'/><output name='b:y'/></rsb:info>");
    DataNode item = new DataNode("item");
    // Written to an item and rebuilt from it, the info still carries the type and values of its
    // input, as the rebuilt XML shows.
    info.writeInfoTo(item);
    String xml = new OperationInfo(null, item).buildInfoXml();
    assertTrue(xml, xml.contains("<input name=\"name\" description=\"\" xs:type=\"int\" values=\"Ann,Bob\""));
    RenderContext context = request(new String[] { "name", "Ann" });
    // The result item declares the info's namespaces, including b, which is used by the output
    // b:y.
    info.buildResultItem(context.getRequestData(), context);
    assertEquals("urn:b", context.getPendingItem().getNamespaces().get("b"));
  }
}
