/*
 * Checks that a feed written by FeedWriter reads back through ChunkWriter when it is fed in
 * 7-character pieces. The header set on the writer becomes the context's channel item. Each item
 * and each error written becomes one row, passed through the FormatDispatcher to the RowCollector,
 * so the rows vector holds them in the order they were written.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import org.junit.Test;

/**
 * A feed written by FeedWriter (a cached feed) and read back by ChunkWriter in small chunks: the
 * channel and each item, values escaped on the way out and decoded on the way in.
 */
public class FeedWriterTest {

  @Test
  public void aWrittenFeedIsReadBackItemByItem() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FeedWriter writer = new FeedWriter();
    writer.header = new DataNode("header");
    writer.header.setValue("rss:title", "Feed & co");
    writer.stream = out;
    DataNode item = new DataNode("item");
    item.setValue("rss:title", "One <1>");
    item.setValue("name", "Ann");
    // The "#" suffix stores a second value under "name" rather than a new name, so the read-back
    // name list shows "name" once and its values hold both entries.
    item.setValue("name#", "Bob");
    item.setValue("dc:creator", "me");
    // Declaring the dc prefix here is what lets the read-back row report the same namespace for
    // the prefix.
    item.getNamespaces().put("dc", "http://purl.org/dc/elements/1.1/");
    writer.addItem(null, item);
    // The error is written as a row of its own and comes back as the second row, with its message
    // under rsb:emessage.
    writer.addError(null, new RenderException("rsb:x", "bad"));
    writer.finish(null);

    final Vector rows = new Vector();
    RenderContext context = new RenderContext(null, new FormatDispatcher(new RowCollector() {
      public void add(DataWrapper row) {
        rows.addElement(row.getDataSet());
      }
    }), null, null, null, 8);
    ChunkWriter reader = new ChunkWriter(context);
    String feed = out.toString("UTF-8");
    // Stepping by 7 cuts the text at arbitrary points, inside tags and escaped values, so the
    // reader has to keep incomplete markup between write calls.
    for (int i = 0; i < feed.length(); i += 7) {
      reader.write(feed.substring(i, Math.min(feed.length(), i + 7)));
    }
    assertEquals("Feed & co", context.getChannelItem().getValue("rss:title", false));
    assertEquals(2, rows.size());
    DataSet first = (DataSet) rows.elementAt(0);
    // Names come back in insertion order, and the namespace declaration is not listed as a value.
    assertEquals("[rss:title, name, dc:creator]", first.listNames(null, false).toString());
    assertEquals("One <1>", first.getValue("rss:title", false));
    assertEquals("[Ann, Bob]", first.getValues("name", false).toString());
    assertEquals("http://purl.org/dc/elements/1.1/", first.getNamespaces().get("dc"));
    assertEquals("bad", ((DataSet) rows.elementAt(1)).getValue("rsb:emessage", false));
  }
}
