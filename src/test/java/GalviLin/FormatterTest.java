/*
 * Runs scripts on the server from ServerTestBase: run saves the text as t.rsb and fetches it with
 * the query string, and the result comes back as "status:body". The tests cover datediff, divide,
 * guid, chained formatters, value counts and indexes, escaped brackets, print options and the
 * error messages for bad formatters. The last test calls FormatterLister directly and collects its
 * rows.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/**
 * Job S10: expressions and formatters in scripts run by the real server, and the formatter lister.
 */
public class FormatterTest extends ServerTestBase {
  /** Runs the script text with the query; returns "code:body". */
  private String run(String text, String query) throws Exception {
    script("t.rsb", "<rsb:script>" + text + "</rsb:script>");
    return get("/t.rsb?" + query);
  }

  @Test
  public void dateDiffInUnitsAndAgainstNow() throws Exception {
    // Trace with d = 2024-01-01: against the 10th gives -9 days and -216 hours (9 × 24); one
    // minute later gives -60 seconds, and one second later gives -1000 milliseconds. Units work
    // both quoted and bare.
    assertEquals("200:-9|-216|-60|-1000", run("[d | datediff('day', '2024-01-10')]|[d | datediff(hour, \"2024-01-10\")]"
        + "|[d | datediff('second', '2024-01-01T00:01:00')]|[d | datediff(millisecond, '01/01/2024 00:00:01')]", "d=2024-01-01"));
    // With no argument, datediff counts minutes against now. The expected value comes from the
    // clock, and the tolerance of 1 covers a minute boundary falling between the two clock reads.
    long minutes = (System.currentTimeMillis() - DateValue.parse("2024-01-01", null).difference(new DateValue(0), 4)) / 60000;
    // substring(4) removes the "200:" prefix.
    String now = run("[d | datediff()]", "d=2024-01-01").substring(4);
    assertTrue(now, Math.abs(Long.parseLong(now) + minutes) <= 1);
    // An argument that can't be parsed gives a 500 whose body names the bad text.
    String bad = run("[d | datediff(day, 'not a date')]", "d=2024-01-01");
    assertTrue(bad, bad.startsWith("500:") && bad.contains("not a date"));
  }

  @Test
  public void divideByDefaultAndByValue() throws Exception {
    // Trace with n = 10: divide alone gives 5, divide(3) gives 3.3333333333 with ten decimals, and
    // divide("4") gives 2.5; an input that is missing gives 0.
    assertEquals("200:5 3.3333333333 2.5 0", run("[n | divide] [n | divide(3)] [n | divide(\"4\")] [none | divide]", "n=10"));
  }

  @Test
  public void guidWithAndWithoutDashes() throws Exception {
    // The guid without an argument has no dashes (32 hex digits); guid(true) is dashed 8-4-4-4-12.
    String[] guids = run("[x | guid()] [x | guid(true)]", "").substring(4).split(" ");
    assertTrue(guids[0], guids[0].matches("[0-9a-f]{32}"));
    assertTrue(guids[1], guids[1].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
  }

  @Test
  public void chainsCountsIndexesAndEscapes() throws Exception {
    // Trace: 10 / 2 / 5 = 1. t# counts 2 values, t#1 is a, _input.t#2 is b, t#3 is empty (hence
    // the two spaces), and plain [t] joins the values with a comma. Escaped brackets come out
    // literally.
    assertEquals("200:1|2 a b  a,b|[t] a[1, 2]", run("[n | divide(2) | divide(5)]|[t#] [t#1] [_input.t#2] [t#3] [t]|\\[t\\] a[1, 2]", "n=10&t=a&t=b"));
    // print evaluates its text unless literal is true; a false printtofeed or literal leaves it off
    assertEquals("200:[t]|a,b|a,b", run("<rsb:print literal=\"true\">[t]</rsb:print>|<rsb:print literal=\"false\">[t]</rsb:print>|"
        + "<rsb:print printtofeed=\"false\">[t]</rsb:print>", "t=a&t=b"));
  }

  @Test
  public void unknownFormatterAndMalformedChainsAreErrors() throws Exception {
    String unknown = run("[n | nosuch(1)]", "n=1");
    // The error text is XML-escaped in the body, so the quotes come back as &apos;.
    assertTrue(unknown, unknown.startsWith("500:") && unknown.contains("No attribute formatter named &apos;nosuch&apos;"));
    String empty = run("[n | ]", "n=1");
    assertTrue(empty, empty.startsWith("500:") && empty.contains("Malformed formatter"));
    String open = run("[n | divide(2]", "n=1");
    assertTrue(open, open.startsWith("500:") && open.contains("is not closed"));
  }

  @Test
  public void listerListsTheFormattersOfAType() throws Exception {
    // Only the request data of this context is used, so its other parts are null.
    RenderContext context = new RenderContext(null, null, null, null, null, 8);
    context.getRequestData().setValue("type", "attribute");
    final Vector rows = new Vector();
    final DataNode row = new DataNode();
    // pushRow stores a copy and then clears the shared row, so each collected row holds only its
    // own outputs.
    ServerRequest lister = new ServerRequest(context) {
      public void setOutput(String name, String value) {
        row.setValue(name, value);
      }

      public void pushRow() {
        rows.addElement(DataNode.copy(row, false));
        row.clear();
      }
    };
    new FormatterLister().execute(lister);
    // Three attribute formatters are listed, with datediff first and divide second.
    assertEquals(3, rows.size());
    DataNode divide = (DataNode) rows.elementAt(1);
    assertEquals("GalviLin.DivideFormatter", divide.getValue("rsb:name", false));
    assertEquals("divide", divide.getValue("rsb:shortname", false));
    assertEquals("attribute", divide.getValue("rsb:type", false));
    assertEquals("[rss:attr | divide([value])]", divide.getValue("rsb:usage", false));
    assertEquals("value", divide.getValue("rsb:input_name", false));
    assertEquals("datediff", ((DataNode) rows.elementAt(0)).getValue("rsb:shortname", false));
    // datediff declares three inputs.
    assertEquals(3, ((DataNode) rows.elementAt(0)).getCount("rsb:input_name"));
    // Type all with mask d*e keeps only names that start with d and end with e, which leaves a
    // single row.
    context.getRequestData().setValue("mask", "d*e");
    context.getRequestData().setValue("type", "all");
    rows.clear();
    new FormatterLister().execute(lister);
    assertEquals(1, rows.size());
    assertEquals("divide", ((DataNode) rows.elementAt(0)).getValue("rsb:shortname", false));
  }
}
