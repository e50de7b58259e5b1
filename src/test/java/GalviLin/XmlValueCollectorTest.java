/*
 * Exercises XmlValueCollector through the public calls a caller would use: register element paths,
 * parse a string, then read the collected values back by path and index, or read the error text
 * after a failed parse.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XmlValueCollectorTest {
  /** Values of a feed's items by path, through the SAX-based XmlParser. */
  @Test
  public void collectsValuesByPath() {
    XmlValueCollector c = new XmlValueCollector();
    c.addPath("/rss/channel/item/title");
    c.addPath("/rss/channel/item/link");
    assertTrue(c.parse("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
        + "<item><title>One &amp; two</title><link>http://localhost/1</link></item>"
        + "<item><title><![CDATA[a &lt; b]]></title></item></channel></rss>"));
    assertEquals(2, c.getValueCount("/rss/channel/item/title"));
    assertEquals("One & two", c.getFirstValue("/rss/channel/item/title"));
    // CDATA content comes back exactly as written, so the escaped text is not decoded, unlike the
    // entity in the first title.
    assertEquals("a &lt; b", c.getValue("/rss/channel/item/title", 1));
    assertEquals("http://localhost/1", c.getFirstValue("/rss/channel/item/link"));
    // Only the first item has a link, so index 1 is out of range and yields null.
    assertNull(c.getValue("/rss/channel/item/link", 1));
    // An unregistered path yields null, not an empty list.
    assertNull(c.getValues("/rss/channel/title"));
  }

  /** Prefixes are stripped and case is folded when matching; values stay under the document's spelling. */
  @Test
  public void matchesPathsWithoutPrefixOrCase() {
    XmlValueCollector c = new XmlValueCollector();
    c.addPath("/A/B");
    assertTrue(c.parse("<x:a xmlns:x=\"urn:x\"><x:b id=\"7\">t</x:b><b>u</b><c><b>no</b></c></x:a>"));
    assertNull(c.getValues("/A/B"));
    // The first b gives its attribute 7 before its text; the b under c is skipped because its path
    // is /a/c/b.
    assertEquals("[7t, u]", c.getValues("/a/b").toString());
  }

  @Test
  public void malformedXmlIsAnError() {
    XmlValueCollector c = new XmlValueCollector();
    // The b element is closed by </a>, so parsing fails.
    assertFalse(c.parse("<a><b>x</a>"));
    assertTrue(c.getErrors(), c.getErrors().contains("Line 1"));
  }
}
