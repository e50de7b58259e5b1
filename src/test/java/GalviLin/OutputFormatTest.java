/*
 * Checks how pushed items come out in each output format through the real server: a script pushes
 * items, a query option such as @json picks the formatter, and each result is compared as status,
 * Content-Type and body. The formats covered are RSS by default, Atom, JSON, JSONP, HTML, CSV,
 * TSV, phone, console and SOAP, as well as the info documents built from a script's info block.
 * Errors appear as items or faults of the format in use, and an unknown format is reported in RSS.
 * A formatter is also loaded by name from a jar compiled into the served folder. The last two
 * tests drive FormatDispatcher and FormatterRenderer directly on a RenderContext taken from a
 * ConnectorRuntime request.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Test;

/**
 * Jobs S5, S11, S12: pushed items in the output formats, through the real server.
 */
public class OutputFormatTest extends ServerTestBase {
  /** Returns the status code, the Content-Type and the body, as "code:type:body". */
  protected String get(String path) throws Exception {
    // Replaces the base get so the Content-Type sits in the result as well; a response without one
    // shows the text null.
    HttpURLConnection conn = open("GET", path);
    String body = read(conn);
    return conn.getResponseCode() + ":" + conn.getContentType() + ":" + body;
  }

  @Test
  public void pushEmitsItemsWithTitleDescriptionAndCdata() throws Exception {
    // The first push has attributes only, the second a body, and the third asks for CDATA encoding
    // of a value that contains ]]>.
    script("push.rsb", "<rsb:script><rsb:push title=\"One [name]\" desc=\"a &amp; b\"/>"
        + "<rsb:push title=\"Two\">body [name]</rsb:push><rsb:push title=\"Three\" desc=\"x]]>y\" encoding=\"CDATA\"/></rsb:script>");
    String rss = get("/push.rsb?name=Ann");
    // With no format option the output is RSS: desc becomes description, and [name] in the title
    // is filled from the request.
    assertTrue(rss, rss.contains("<description>a &amp; b</description>\n<title>One Ann</title>"));
    assertTrue(rss, rss.contains("body Ann<item")); // the body is still printed
    assertTrue(rss, rss.contains("<description>body Ann</description>\n<title>Two</title>"));
    // The ]]> in the value is split across two CDATA sections, so the first section does not end
    // early.
    assertTrue(rss, rss.contains("<description><![CDATA[x]]]]><![CDATA[>y]]></description>\n<title>Three</title>"));
  }

  @Test
  public void pushOfAnUnknownItemFails() throws Exception {
    script("bad.rsb", "<rsb:script><rsb:push item=\"nosuch\"/></rsb:script>");
    String rss = get("/bad.rsb");
    // Pushing an item name the script never defined fails with status 500.
    assertTrue(rss, rss.startsWith("500:") && rss.contains("No such item nosuch"));
  }

  /** Two items; the first has values to escape, the second a body. */
  private static final String TWO = "<rsb:script><rsb:push title=\"One [name]\" desc=\"a &amp; &lt;b&gt;, &quot;q&quot;\"/>"
      + "<rsb:push title=\"Two\" desc=\"second\"/></rsb:script>";

  @Test
  public void feedFormatsEscapeTheirValues() throws Exception {
    script("two.rsb", TWO);
    TimeZone zone = TimeZone.getDefault();
    // Moving the default zone off UTC shows that Atom's updated stamp is written in UTC; the
    // finally restores the zone even when the request fails.
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
    String atom;
    try {
      atom = get("/two.rsb?name=Ann&@atom");
    } finally {
      TimeZone.setDefault(zone);
    }
    // Takes the stamp before the Z and requires it to be within a minute of UTC now; a local-zone
    // stamp would be 5.5 hours off.
    LocalDateTime updated = LocalDateTime.parse(atom.replaceAll("(?s).*<updated>(.*)Z</updated>.*", "$1"));
    assertTrue(atom, Math.abs(Duration.between(updated, LocalDateTime.now(ZoneOffset.UTC)).getSeconds()) < 60);
    assertTrue(atom, atom.startsWith("200:application/atom+xml:<?xml") && atom.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\""));
    assertTrue(atom, atom.contains("<content type=\"html\">a &amp; &lt;b&gt;, &quot;q&quot;</content>\n<title>One Ann</title>\n</entry>"));
    assertTrue(atom, atom.endsWith("<title>Two</title>\n</entry>\n</feed>\n"));
    // JSON writes the values in the order name, description, title, escapes quotes with a
    // backslash and leaves & and < as they are.
    assertEquals("200:application/json;charset=utf-8:{\"items\":[\n{\"name\":\"Ann\",\"description\":\"a & <b>, \\\"q\\\"\",\"title\":\"One Ann\"},"
        + "\n{\"name\":\"Ann\",\"description\":\"second\",\"title\":\"Two\"}\n]}", get("/two.rsb?name=Ann&@json"));
    // Both @callback and plain callback name the JSONP wrapper function.
    String jsonp = get("/two.rsb?@jsonp&@callback=show");
    assertTrue(jsonp, jsonp.startsWith("200:application/javascript:show({\"items\":[") && jsonp.endsWith("]});"));
    assertTrue(get("/two.rsb?@jsonp&callback=cb").contains(":cb({"));
  }

  @Test
  public void tableFormatsWriteAHeaderRowAndQuote() throws Exception {
    script("two.rsb", TWO);
    String html = get("/two.rsb?name=Ann&@html");
    // The header row comes from the item's value names, and cell values are HTML-escaped.
    assertTrue(html, html.startsWith("200:text/html:<html>") && html.contains("<tr><th>name</th><th>description</th><th>title</th></tr>\n"
        + "<tr><td>Ann</td><td>a &amp; &lt;b&gt;, &quot;q&quot;</td><td>One Ann</td></tr>\n<tr><td>Ann</td><td>second</td><td>Two</td></tr>"));
    // The html-x variant writes only the name column here.
    assertTrue(get("/two.rsb?name=Ann&@html-x").contains("<tr><th>name</th></tr>\n<tr><td>Ann</td></tr>"));
    // CSV quotes a field that holds a comma or a quote and doubles the inner quotes; rows are
    // joined by CRLF with none after the last.
    assertEquals("200:application/vnd.ms-excel:name,description,title\r\nAnn,\"a & <b>, \"\"q\"\"\",One Ann\r\nAnn,second,Two",
        get("/two.rsb?name=Ann&@csv"));
    // @columnnames picks columns regardless of case but keeps the item's own order, so TITLE,name
    // gives name then title.
    assertEquals("200:text/tsv:name\ttitle\r\nAnn\tOne Ann\r\nAnn\tTwo", get("/two.rsb?name=Ann&@tsv&@columnnames=TITLE,name"));
  }

  @Test
  public void csvNamesItsAttachment() throws Exception {
    script("two.rsb", TWO);
    HttpURLConnection conn = open("GET", "/two.rsb?@csv&@filename=out.csv");
    // @filename sets the attachment name.
    assertEquals("attachment; filename=out.csv", conn.getHeaderField("Content-Disposition"));
    conn = open("GET", "/two.rsb?@tsv");
    // Without @filename a generated word-character name ending in .tsv is used.
    assertTrue(conn.getHeaderField("Content-Disposition").matches("attachment; filename=\\w+\\.tsv"));
  }

  @Test
  public void phoneAndConsoleFormats() throws Exception {
    script("two.rsb", TWO);
    String phone = get("/two.rsb?@phone");
    assertTrue(phone, phone.startsWith("200:text/html:<!DOCTYPE html>") && phone.contains("<a href=\"#item2\">Two</a>"));
    // The phone page writes values without escaping, and with no name given the title reads "One
    // ".
    assertTrue(phone, phone.contains("<h1>One </h1>\n  </div>\n  <div data-role=\"content\">\n<h4>description</h4>\na & <b>, \"q\"\n<h4>title</h4>"));
    // The console lists each value with its rss: name, one per line, and puts a blank line after
    // each item; no Content-Type is sent.
    assertEquals("200:null:rss:description: a & <b>, \"q\"\nrss:title: One \n\nrss:description: second\nrss:title: Two\n\n", get("/two.rsb?@console"));
    script("multi.rsb", "<rsb:script><rsb:push/></rsb:script>");
    // Repeated rss:title values are joined with <br/>, and rsb:infourl becomes the heading's link.
    String multi = get("/multi.rsb?rss:title=a&rss:title=b&rsb:infourl=http://x/&@phone");
    assertTrue(multi, multi.contains("<li>\n        <h3 class=\"ui-li-heading\"><a href=\"http://x/\" rel=\"external\">a<br/>b</a></h3>\n      </li>"));
  }

  @Test
  public void soapRequestAndResponse() throws Exception {
    script("two.rsb", TWO);
    HttpURLConnection conn = open("POST", "/two.rsb?@soap");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "text/xml");
    // The body element is named after the script, and its children become inputs, so name reads
    // back as "Bob & Co".
    conn.getOutputStream().write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<two><name>Bob &amp; Co</name></two></soap:Body></soap:Envelope>").getBytes("UTF-8"));
    assertEquals("text/xml", conn.getContentType());
    String soap = new String(conn.getInputStream().readAllBytes(), "UTF-8");
    // The response element is the script name plus Response, in the ConnectorRuntime.NS_OPS
    // namespace.
    assertTrue(soap, soap.contains("<soap:Body>\n<rsb:twoResponse xmlns:rsb=\"" + ConnectorRuntime.NS_OPS + "\">\n<item"));
    assertTrue(soap, soap.contains("<x:name>Bob &amp; Co</x:name>\n<description>a &amp; &lt;b&gt;, &quot;q&quot;</description>\n<title>One Bob &amp; Co</title>"));
    script("bad.rsb", "<rsb:script><rsb:push title=\"x\"/><rsb:push item=\"nosuch\"/></rsb:script>");
    String fault = get("/bad.rsb?@soap");
    // A failure becomes a soap:Server fault, and the item pushed before it is not written.
    assertTrue(fault, fault.contains("<soap:Body>\n<soap:Fault>\n<faultcode>soap:Server</faultcode>\n<faultstring>No such item nosuch</faultstring>")
        && !fault.contains("<item"));
  }

  @Test
  public void errorsAreItemsOfTheFormatAndAnUnknownFormatIsReportedInRss() throws Exception {
    script("bad.rsb", "<rsb:script><rsb:push title=\"x\"/><rsb:push item=\"nosuch\"/></rsb:script>");
    // In JSON the error is appended as a final item titled Error with rsb:ecode and rsb:emessage,
    // and the status becomes 500.
    assertEquals("500:application/json;charset=utf-8:{\"items\":[\n{\"title\":\"x\"},\n{\"title\":\"Error\",\"rsb:ecode\":\"rsb:push\","
        + "\"rsb:emessage\":\"No such item nosuch\"}\n]}", get("/bad.rsb?@json"));
    // In HTML the error follows the table as a paragraph naming the failing element and the
    // message.
    assertTrue(get("/bad.rsb?@html").contains("</table>\n<p class=\"error\"><b>rsb:push</b>: No such item nosuch</p>"));
    script("two.rsb", TWO);
    String rss = get("/two.rsb?@nosuchformat");
    // An unknown format falls back to RSS with status 200; the items are written, and the message
    // says the formatter could not be found.
    assertTrue(rss, rss.startsWith("200:application/xml:") && rss.contains("<title>Two</title>")
        && rss.contains("<rsb:emessage>Feed formatter nosuchformat could not be found. Using rss to report error.</rsb:emessage>"));
  }

  /** A script with an info block whose title and description need escaping. */
  private static final String INFO = "<rsb:script><rsb:info title=\"A &amp; B\" desc=\"Lists &lt;people&gt;\">"
      + "<input name=\"name\" desc=\"Who\" values=\"Ann,Bob\" required=\"true\"/><input name=\"city\"/>"
      + "<output name=\"title\" desc=\"The title\"/></rsb:info><rsb:push title=\"One\"/><rsb:push title=\"Two\"/></rsb:script>";

  @Test
  public void infoDocumentsDescribeTheScript() throws Exception {
    script("people.rsb", INFO);
    String xml = get("/people.rsb?@infoxml");
    // infoxml writes required as True or False and an empty methods list, since the script
    // declares none.
    assertTrue(xml, xml.startsWith("200:application/xml:<info xmlns:rsb=") && xml.endsWith("xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" "
        + "title=\"A &amp; B\" methods=\"\" description=\"Lists &lt;people&gt;\">\n<input name=\"name\" description=\"Who\" values=\"Ann,Bob\" required=\"True\" />\n"
        + "<input name=\"city\" description=\"\" required=\"False\" />\n<output name=\"title\" description=\"The title\"/>\n</info>"));
    String json = get("/people.rsb?@info-j");
    // The info-j variant gives the same information as JSON, with values unescaped.
    assertTrue(json, json.startsWith("200:application/json;charset=utf-8:{\"name\":\"A & B\",\"description\":\"Lists <people>\",\"methods\":[],\"attrs\": [],\"inputs\": [{\"name\":\"name\""));
    String gadget = get("/people.rsb?@googlegadgetinfo");
    // A values list turns an input into an enum preference with one EnumValue per allowed value.
    assertTrue(gadget, gadget.contains("<ModulePrefs title=\"A &amp; B\"") && gadget.contains("<UserPref name=\"city\" display_name=\"\" datatype=\"string\" default_value=\"\" required=\"false\"/>")
        && gadget.contains("datatype=\"enum\" default_value=\"\" required=\"true\">\n\t\t\t<EnumValue value=\"Ann\"/>"));
    String wsdl = get("/people.rsb?@wsdl");
    String url = url("/people.rsb");
    // The WSDL gives a required input minOccurs 1 and the others 0, and points the SOAP address at
    // the script URL with @soap.
    assertTrue(wsdl, wsdl.startsWith("200:text/xml:<?xml") && wsdl.contains("<xs:element name=\"people\"><xs:complexType><xs:sequence>\n"
        + "<xs:element name=\"name\" type=\"xs:string\" minOccurs=\"1\"/>\n<xs:element name=\"city\" type=\"xs:string\" minOccurs=\"0\"/>\n</xs:sequence>")
        && wsdl.contains("<xs:element name=\"peopleResponse\">") && wsdl.contains("<soap:address location=\"" + url + "?@soap\"/>"));
  }

  @Test
  public void infoPagesForPeopleAndConsoles() throws Exception {
    script("people.rsb", INFO);
    script("plain.rsb", "<rsb:script><rsb:info desc=\"d\"><input name=\"a\"/></rsb:info></rsb:script>");
    String iqy = get("/people.rsb?@iqy");
    String url = url("/people.rsb");
    // The iqy file links the sheet back to the script's @html output.
    assertTrue(iqy, iqy.startsWith("200:application/vnd.ms-excel:") && iqy.contains("<URLString x:HRef='" + url + "?@html'/>"));
    // @ex_non_rss switches the linked format to html-x.
    assertTrue(get("/people.rsb?@iqy&@ex_non_rss").contains("?@html-x'/>"));
    // each cell the post string names is a Parameter of the sheet: two request names and a required input
    iqy = get("/people.rsb?@iqy&city=Oslo&x=1");
    // The pattern captures each parameter name; each of the three it finds must also appear quoted
    // in the post string.
    java.util.regex.Matcher parameter = java.util.regex.Pattern.compile("<Name>(\\w+)</Name>\\s*<SQLType>").matcher(iqy);
    for (int n = 0; n < 3; n++) {
      assertTrue(iqy, parameter.find() && iqy.contains("=[&quot;" + parameter.group(1) + "&quot;,"));
    }
    String phone = get("/people.rsb?@phoneinfo");
    assertTrue(phone, phone.startsWith("200:text/html:<!DOCTYPE html>") && phone.contains("<h1>A &amp; B</h1>")
        && phone.contains("<form action=\"" + url + "?@phone\" method=\"post\">") && phone.contains("<option value=\"Bob\">Bob</option>"));
    // A script without a title falls back to its file name.
    assertTrue(get("/plain.rsb?@phoneinfo").contains("<h1>plain.rsb</h1>"));
    String usage = get("/people.rsb?@infocon");
    // The console usage lists the name and description, each input with its description and any
    // allowed values.
    assertTrue(usage, usage.startsWith("200:null:") && usage.contains(" Name : people.rsb\n Description : Lists <people>")
        && usage.contains(" name : Who\n  :  Allowed Values : Ann, Bob") && usage.contains(" city : \n"));
  }

  @Test
  public void feedFormattersBuiltInAndOfAJarInTheFolderAreFoundByName() throws Exception {
    script("two.rsb", "<rsb:script><rsb:push title=\"One\"/><rsb:push title=\"Two\"/></rsb:script>");
    // The format attribute on rsb:call applies a formatter to the called script's output, and
    // rsbListFormatters?type=feed lists each feed formatter's shortname.
    script("call.rsb", "<rsb:script><rsb:call op=\"two.rsb\" format=\"upper\"/>|<rsb:call op=\"rsbListFormatters?type=feed\">[rsb:shortname];</rsb:call></rsb:script>");
    File src = script("demo/UpperFormatter.java", "package demo; public class UpperFormatter implements GalviLin.Formatter {"
        + " public String format(GalviLin.DataWrapper first, String[] args) { return \"<\" + formatItem(first); }"
        + " public String formatItem(GalviLin.DataWrapper item) { String t = item.getDataSet().getValue(\"rss:title\", false); return t == null ? \"\" : t.toUpperCase() + \" \"; }"
        + " public String finish() { return \">\"; } public String getUsage() { return \"<rsb:info title='upper'/>\"; } }");
    // Locates the classes folder or jar that holds Formatter, so the demo source can be compiled
    // against it.
    String classes = new File(Formatter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // The system compiler returns 0 on success and writes the class next to its source.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, src.getPath()));
    // The jar holds only demo/UpperFormatter.class and is placed in the served folder, where the
    // server finds the upper formatter by name.
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "upper.jar")));
    jar.putNextEntry(new JarEntry("demo/UpperFormatter.class"));
    jar.write(Files.readAllBytes(new File(folder, "demo/UpperFormatter.class").toPath()));
    jar.close();
    // The built-in defaultfeed writes each title on its own line.
    assertEquals("200:null:One\nTwo\n", get("/two.rsb?@defaultfeed"));
    // format writes "<" and the first title, formatItem each later one, and finish ">": One, Two
    // give <ONE TWO >.
    assertEquals("200:null:<ONE TWO >", get("/two.rsb?@upper"));
    // The list shows defaultfeed and then upper.
    assertTrue(get("/call.rsb").endsWith(":<ONE TWO >|defaultfeed;upper;"));
  }

  @Test
  public void aDetachedItemIsWrittenFromItsCopy() throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    FormatDispatcher dispatcher = new FormatDispatcher((RowCollector) null);
    RenderContext context = ((ServerRequest) new ConnectorRuntime("http://localhost/", folder.getPath())
        .createRequest(dispatcher, out, null, new ExecutionOptions(), 0)).getRenderContext();
    context.flags.format = "csv";
    // With detachItems set the dispatcher works from a copy of the item, and the CSV is written
    // only by write.
    context.flags.detachItems = true;
    DataNode item = new DataNode("item");
    item.setValue("rss:title", "One");
    dispatcher.writeItem(context, item);
    dispatcher.write(context);
    // The CSV header is title, with the rss: prefix dropped.
    assertEquals("title\r\nOne", out.toString("UTF-8"));
  }

  @Test
  public void customFormatterGetsTheFirstItemWithTheArgumentsThenEachItem() throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    RenderContext context = ((ServerRequest) new ConnectorRuntime("http://localhost/", folder.getPath())
        .createRequest(new FormatDispatcher((RowCollector) null), out, null, new ExecutionOptions(), 0)).getRenderContext();
    context.flags.format = "mine";
    RsbUtils.appendLine("@mine", context.flags);
    // Only the option after the format name reaches format's args, so args holds "sep=;".
    RsbUtils.appendLine("@sep=;", context.flags);
    FormatterRenderer renderer = new FormatterRenderer(new Formatter() {
      public String format(DataWrapper first, String[] args) {
        return "[" + String.join("|", args) + "]" + first.getDataSet().getValue("rss:title", false);
      }
      public String formatItem(DataWrapper item) {
        return "," + item.getDataSet().getValue("rss:title", false);
      }
      public String finish() {
        return ".";
      }
      public String getUsage() {
        return "";
      }
    });
    // One DataNode is changed between writes, so each writeItem must read the title at the time it
    // is called.
    DataNode item = new DataNode("item");
    renderer.begin(context);
    item.setValue("rss:title", "One");
    renderer.writeItem(context, item);
    item.setValue("rss:title", "Two");
    renderer.writeItem(context, item);
    renderer.end(context);
    // format receives the first item with the args, formatItem each later item, and finish the
    // closing text.
    assertEquals("[sep=;]One,Two.", out.toString("UTF-8"));
  }
}
