/*
 * Checks SingleValueItem, a DataNode that keeps one value per attribute on an AttributeItem. The
 * checks run against Item, a map-backed item whose attribute "locked" throws on any read or write.
 * Reads go through getAttribute and writes through setAttribute. Setting several values keeps the
 * first, only index 1 can be read, and read failures show up as no value. The three write methods
 * differ on a failure: setValue drops it, trySetValue returns false and setAttr throws. copyFrom
 * and appendAttr throw RenderException.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;
import org.junit.Test;

public class SingleValueItemTest {
  /** An item whose attribute "locked" can be neither read nor written. */
  static class Item implements AttributeItem {
    /**
     * A LinkedHashMap keeps insertion order, so toString and getAttributeNames list attributes in
     * the order they were written.
     */
    LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public String getName() { return "row"; }
    public String[] getAttributeNames() { return values.keySet().toArray(new String[0]); }
    public String getAttribute(String name) {
      if (name.equals("locked")) throw new RenderException("row", "locked");
      return values.get(name);
    }
    public void setAttribute(String name, String value) {
      // Reading first makes a write to "locked" fail the same way a read does. A null value
      // removes the attribute.
      getAttribute(name);
      if (value == null) values.remove(name); else values.put(name, value);
    }
  }

  /** Through the DataNode members, the view reads and writes the item's one value per attribute. */
  @Test
  public void dataNodeReadsAndWritesTheItem() {
    Item item = new Item();
    DataNode node = new SingleValueItem(item);
    node.setValue("Title", "One");
    // Only the first element, "a", reaches the item.
    node.setValues("tag", new Vector<String>(Arrays.asList("a", "b")));
    assertEquals("{Title=One, tag=a}", item.values.toString());
    assertEquals("One", node.getValue("Title", true));
    assertEquals("[a]", node.getValues("tag", false).toString());
    assertEquals(1, node.getCount("tag"));
    assertEquals(0, node.getCount("none"));
    // Positions start at 1, and 1 is the only one that exists.
    assertEquals("a", node.getValueAt("tag", 1));
    assertEquals("[Title, tag]", node.listNames(null, false).toString());
    // The pattern is matched without regard to case, with '?' standing for one character, so
    // "t?TLE" takes Title but not tag.
    assertEquals("[Title]", node.listNames("t?TLE", false).toString());
  }

  /** Only index 1 exists; an empty or null Vector leaves the value; an unreadable attribute reads as none. */
  @Test
  public void singleValueRules() {
    Item item = new Item();
    SingleValueItem node = new SingleValueItem(item);
    node.setValue("a", "x");
    try {
      node.getValueAt("a", 2);
      fail();
    } catch (RenderException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("attribute a in item row"));
    }
    // Both an empty Vector and null leave the stored "x" in place.
    node.setValues("a", new Vector());
    node.setValues("a", null);
    assertEquals("x", node.getValue("a", false));
    // The read of "locked" throws inside the item, and the node returns an empty list instead.
    assertEquals(0, node.getValues("locked", false).size());
    node.removeAttr("a");
    assertNull(node.getValue("a", false));
  }

  /** setValue drops a failure, trySetValue reports it, setAttr throws it; copyFrom and appendAttr are not supported. */
  @Test
  public void failedWritesAndUnsupportedOperations() {
    SingleValueItem node = new SingleValueItem(new Item());
    // No exception comes out of setValue even though the item's write throws.
    node.setValue("locked", "x");
    assertFalse(node.trySetValue("locked", "x"));
    assertTrue(node.trySetValue("b", "y"));
    try {
      node.setAttr("locked", "x");
      fail();
    } catch (RenderException e) {
      assertEquals("locked", e.getMessage());
    }
    try {
      node.copyFrom(new DataSet(), false);
      fail();
    } catch (RenderException e) {
      assertEquals("CopyFrom operation is not supported by row", e.getMessage());
    }
    try {
      node.appendAttr("b", "z");
      fail();
    } catch (RenderException e) {
      assertEquals("rsb:item", e.getCode());
    }
    // The map is empty even though "b" was written to the item through trySetValue.
    assertEquals(0, node.getAttributeMap().size());
  }
}
