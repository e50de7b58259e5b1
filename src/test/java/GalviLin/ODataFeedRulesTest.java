/*
 * Drives ODataFeedWriter and ODataJsonRenderer without a server. request builds a RenderContext
 * over a fresh byte stream, with a single operation T.rsd whose info block declares the columns
 * and keys. row builds DataSets from name/value pairs. write runs begin, one writeItem per row and
 * end, then returns the bytes as UTF-8 text. Each request replaces the shared context and out
 * fields, so every write reads the output of the request made just before it.
 */
package GalviLin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * The rules the OData feeds rest on: key predicates, EDM type mapping by version, next links.
 */
public class ODataFeedRulesTest {
  private RenderContext context;
  private ByteArrayOutputStream out;

  /** A request for the entity T described by the info, in the version, with the values set. */
  private RenderContext request(String version, String info, String... values) {
    out = new ByteArrayOutputStream();
    // Only the output stream and the options are given; the other constructor arguments are null
    // for these direct writer runs.
    context = new RenderContext(null, null, out, null, new ExecutionOptions(), 8);
    OperationInfo op = new OperationInfo(null, "T.rsd");
    // The attrs of the info block become T's columns, and a key="true" attr becomes part of the
    // key predicate the writers build.
    op.parseInfo("<rsb:info title=\"T\">" + info + "</rsb:info>");
    // Registering the operation under the same name that _opname holds lets the writers look up
    // T's columns and keys for this request.
    context.flags.operations.put("T.rsd", op);
    context.getData().setValue("_opname", "T.rsd");
    context.getData().setValue("odata:title", "T");
    context.getData().setValue("odata:defaultversion", version);
    // Values come as name/value pairs, so an odd count reads past the array end and throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < values.length; i += 2) {
      context.getData().setValue(values[i], values[i + 1]);
    }
    return context;
  }

  private DataSet row(String... values) {
    DataSet row = new DataSet();
    for (int i = 0; i < values.length; i += 2) {
      row.setValue(values[i], values[i + 1]);
    }
    return row;
  }

  private String write(ODataFeedWriter writer, DataSet... rows) throws Exception {
    writer.begin(context);
    for (int i = 0; i < rows.length; i++) {
      writer.writeItem(context, rows[i]);
    }
    writer.end(context);
    return out.toString("UTF-8");
  }

  @Test
  public void keyPredicates() throws Exception {
    request("4.0", "<attr name=\"code\" key=\"true\"/><attr name=\"n\" type=\"int\"/>");
    String feed = write(new ODataFeedWriter(), row("code", "a&b", "n", "5"));
    // With a single key column the predicate is the bare quoted value, and the & is XML-escaped
    // both in the id and in the edit link's href.
    assertTrue(feed, feed.contains("<id>T('a&amp;b')</id>") && feed.contains("<link rel=\"edit\" title=\"T\" href=\"T('a&amp;b')\"/>"));
    request("4.0", "<attr name=\"code\" key=\"true\"/><attr name=\"n\" type=\"int\" key=\"true\"/>");
    feed = write(new ODataFeedWriter(), row("code", "a", "n", "5"));
    // With two keys each is named, the string quoted and the int bare, and the title joins the raw
    // key values with a comma: code a and n 5 give "a,5".
    assertTrue(feed, feed.contains("<id>T(code='a',n=5)</id>") && feed.contains("<title>a,5</title>"));
    // Without a key, the row's position stands in, and no edit link is written.
    request("4.0", "<attr name=\"n\" type=\"int\"/>");
    feed = write(new ODataFeedWriter(), row("n", "7"), row("n", "8"));
    // Of the two keyless rows, the second takes position 2 as its id.
    assertTrue(feed, feed.contains("<id>T(2)</id>") && !feed.contains("rel=\"edit\""));
    // A related row's string key is escaped as the entry's own is.
    request("4.0", "<attr name=\"n\" type=\"int\" key=\"true\"/>", "orders:amount", "amount");
    // The relationship and orders_ values describe one related Orders row whose key is typed
    // string, so it is quoted and escaped like the entry's own key.
    feed = write(new ODataFeedWriter(), row("n", "1", "relationship:name", "Orders", "relationship:table", "Orders",
        "orders_count", "1", "orders_key", "a&b", "orders_key_type", "string", "orders:amount_0", "5"));
    assertTrue(feed, feed.contains("<id>Orders('a&amp;b')</id>") && feed.contains("<title type=\"text\">a&amp;b</title>")
        && feed.contains("<link rel=\"edit\" title=\"Orders\" href=\"Orders('a&amp;b')\"/>"));
  }

  @Test
  public void typesByVersion() throws Exception {
    String columns = "<attr name=\"n\" type=\"int\" key=\"true\"/><attr name=\"d\" type=\"date\"/><attr name=\"b\" type=\"bool\"/><attr name=\"x\" type=\"double\"/>";
    request("2.0", columns);
    String v2 = write(new ODataFeedWriter(), row("n", "1", "d", "2020-01-02", "b", "maybe", "x", ""));
    // Version 2.0 maps int to Edm.Int32 and date to Edm.DateTime with a time part added.
    assertTrue(v2, v2.contains("<d:n m:type=\"Edm.Int32\">1</d:n>") && v2.contains("<d:d m:type=\"Edm.DateTime\">2020-01-02T00:00:00.0000"));
    // The bool value "maybe" comes out as false, and the empty double is written as m:null rather
    // than an empty value.
    assertTrue(v2, v2.contains("<d:b m:type=\"Edm.Boolean\">false</d:b>") && v2.contains("<d:x m:type=\"Edm.Double\" m:null=\"true\"/>"));
    request("4.0", columns);
    // In 4.0 JSON, ints, booleans and doubles are written without quotes, and the date keeps its
    // plain yyyy-MM-dd form.
    String v4 = write(new ODataJsonRenderer(), row("n", "1", "d", "2020-01-02", "b", "true", "x", "1.5"));
    assertTrue(v4, v4.contains("\"n\":1") && v4.contains("\"d\":\"2020-01-02\"") && v4.contains("\"b\":true") && v4.contains("\"x\":1.5"));
  }

  @Test
  public void nextLinks() throws Exception {
    String key = "<attr name=\"n\" type=\"int\" key=\"true\"/>";
    request("4.0", key, "odata:link", "http://h/api.rsc/T", "odata:serverpagingsize", "2", "odata:skip", "4", "prov:count", "2");
    String feed = write(new ODataFeedWriter(), row("n", "5"), row("n", "6"));
    // $skip moves from 4 past the page of 2 to 6, and the next link is built from the odata:link
    // base.
    assertTrue(feed, feed.contains("<link rel=\"next\" href=\"http://h/api.rsc/T?$skip=6\" />"));
    // Fewer rows than a server page: the last page.
    request("4.0", key, "odata:serverpagingsize", "2", "prov:count", "1");
    assertTrue(!write(new ODataFeedWriter(), row("n", "5")).contains("rel=\"next\""));
    // A paging token is escaped once.
    request("4.0", key, "odata:link", "http://h/api.rsc/", "prov:usepagingtoken", "true", "prov:skiptoken", "p&q");
    String json = write(new ODataJsonRenderer(), row("n", "5"));
    // In JSON the token p&q stays as it is, and the entity title T is appended to the link base
    // before the query.
    assertTrue(json, json.endsWith(",\"@odata.nextLink\":\"http://h/api.rsc/T?$skiptoken=p&q\"}"));
    request("4.0", key, "odata:link", "http://h/api.rsc/", "prov:usepagingtoken", "true", "prov:skiptoken", "p&q");
    feed = write(new ODataFeedWriter(), row("n", "5"));
    // The same token in Atom is XML-escaped exactly once, to p&amp;q.
    assertTrue(feed, feed.contains("<link rel=\"next\" href=\"http://h/api.rsc/T?$skiptoken=p&amp;q\" />"));
  }
}
