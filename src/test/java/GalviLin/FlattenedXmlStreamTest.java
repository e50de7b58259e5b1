package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class FlattenedXmlStreamTest {
  /** A request taking the stream's settings and keeping its rows as "name=value; ..." lines. */
  static class Rows implements Request, RowVisitor {
    Hashtable<String, String> params = new Hashtable<String, String>();
    Vector<String> rows = new Vector<String>();
    StringBuilder row = new StringBuilder();

    Rows(String... settings) {
      for (int i = 0; i < settings.length; i += 2) params.put(settings[i], settings[i + 1]);
    }
    public String getParam(String name) { return params.get(name); }
    public void setOutput(String name, String value) { row.append(name).append('=').append(value).append("; "); }
    public void pushRow() { rows.add(row.toString().trim()); row.setLength(0); }
    public Property newResult() { return null; }
    public Property[] invoke(String operation, Property params) { return null; }
    public Object getService(String name) { return null; }
    public void register(String name, Object service) { }
  }

  static final String FEED = "<rss xmlns:dc=\"urn:dc\"><channel><title>Feed</title>\n"
      + "  <item id=\"1\">\n    <title lang=\"en\">One &amp; two</title>\n"
      + "    <author><name>Ann</name><mail>a@x</mail></author>\n"
      + "    <category>a</category><category>b</category>\n  </item>\n"
      + "  <item id=\"2\"><title>Two</title><dc:creator>Bob</dc:creator></item>\n</channel></rss>";

  static Vector<String> read(FlattenedXmlStream s, Rows r, String xml) {
    s.parse(xml);
    return r.rows;
  }

  /** Each record at the xpath becomes a row: nested paths, repeated elements joined by CRLF. */
  @Test
  public void flattensRecordsIntoRows() {
    Rows r = new Rows("xpath", "/rss/channel/item");
    FlattenedXmlStream s = new FlattenedXmlStream(r);
    assertEquals("[title=One & two; author/name=Ann; author/mail=a@x; category=a\r\nb;, "
        + "title=Two; creator=Bob;]", read(s, r, FEED).toString());
    assertEquals("{category=}", s.getEmptyKeys().toString());
    assertEquals("{dc=urn:dc}", s.getValues().toString());
  }

  @Test
  public void attributesAreWrittenOnlyWhenIncluded() {
    Rows r = new Rows("xpath", "/rss/channel/item", "includeattributes", "true");
    assertEquals("[item@id=1; title=One & two; title@lang=en; author/name=Ann; author/mail=a@x; category=a\r\nb;, "
        + "item@id=2; title=Two; creator=Bob;]", read(new FlattenedXmlStream(r), r, FEED).toString());
  }

  /** maxDepth bounds the indexed copies of a repeated element (negative: all); not nested, an element gives its text. */
  @Test
  public void repeatedElementsAreIndexedUpToMaxDepth() {
    String xml = "<a><b><l><h>x</h><k>1</k></l><l><h>y</h></l></b></a>";
    Rows r = new Rows("xpath", "/a/b");
    FlattenedXmlStream s = new FlattenedXmlStream(r);
    s.setMaxDepth(-1);
    assertEquals("[l[0]/h=x; l[0]/k=1; l[1]/h=y; l=x\r\n1\r\ny;]", read(s, r, xml).toString());
    r = new Rows("xpath", "/a/b");
    s = new FlattenedXmlStream(r);
    s.setMaxDepth(1);
    s.setNested(false);
    s.setAppendLines(false);
    assertEquals("[l[0]=x1; l=x1y;]", read(s, r, xml).toString());
    assertEquals("{l=, l[0]=}", new java.util.TreeMap<String, String>(s.getEmptyKeys()).toString());
  }

  /** emitEmpty gives an element without text a null value; the text of the others stays. */
  @Test
  public void emitEmptyNullsOnlyEmptyElements() {
    Rows r = new Rows("xpath", "/a/b");
    FlattenedXmlStream s = new FlattenedXmlStream(r);
    s.setEmitEmpty(true);
    assertEquals("[c=null; d=x;]", read(s, r, "<a><b><c/><d>x</d></b></a>").toString());
  }

  /**
   * Records are written once flushThreshold of them are read, or at the end. A malformed
   * document fails after the records written; flatten writes them all at the end.
   */
  @Test
  public void malformedDocumentFailsAfterTheFlushedRecords() {
    String bad = "<a><b><c>1</c></b><b><c>2</b></a>";
    Rows r = new Rows("xpath", "/a/b");
    FlattenedXmlStream s = new FlattenedXmlStream(r);
    s.setFlushThreshold(1);
    try {
      read(s, r, bad);
      fail();
    } catch (RenderException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Line 1, column 28"));
    }
    assertEquals("[c=1;]", r.rows.toString());
    r = new Rows("xpath", "/a/b", "flatten", "true");
    assertEquals("[c=1;, c=2;]", read(new FlattenedXmlStream(r), r, "<a><b><c>1</c></b><b><c>2</c></b></a>").toString());
  }

  @Test(expected = RenderException.class)
  public void elementMapIsRejected() {
    new FlattenedXmlStream(new Rows()).rejectElementMap(new Hashtable());
  }
}
