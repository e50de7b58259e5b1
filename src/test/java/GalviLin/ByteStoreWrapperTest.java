/*
 * Exercises ByteStoreWrapper, which converts between bytes and text in a chosen encoding, and its
 * handling of data that cannot be decoded. One test covers text going in and out in Latin-1,
 * setting the primary set, loading from a stream, and the Modified query. The other follows
 * invalid UTF-8 through the plain, reporting, checking and strict modes, each set by a call that
 * must come before the decode it affects.
 */
package GalviLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.Test;

public class ByteStoreWrapperTest {
  /** Text and data pass through the store's encoding; the sets, the load and the modified flag. */
  @Test
  public void encodesAndDecodesInTheStoreEncoding() {
    ByteStoreWrapper store = new ByteStoreWrapper();
    // A new store reports Modified as false.
    assertEquals("false", store.query("Modified"));
    // Setting the encoding by its alias gives back the canonical charset name.
    assertEquals("ISO-8859-1", store.query("Encoding=latin1"));
    store.setDataText("caf\u00e9");
    // In Latin-1, é is the single byte 0xE9.
    assertArrayEquals(new byte[] {'c', 'a', 'f', (byte) 0xE9}, store.getData());
    store.decode();
    assertEquals("caf\u00e9", store.getText());
    store.setText("na\u00efve");
    store.encode();
    assertArrayEquals("na\u00efve".getBytes(StandardCharsets.ISO_8859_1), store.getResult());
    byte[] part = {1, 2, 3};
    store.setPrimarySet(part, part, part);
    // Changing the caller's array after setPrimarySet leaves the stored first part as it was, so
    // the store keeps its own copy.
    part[0] = 9;
    assertEquals(1, store.getPrimaryFirst()[0]);
    // The set call gives three parts, so the fourth is still null.
    assertNull(store.getPrimaryFourth());
    store.load(new ByteArrayInputStream(new byte[] {'o', 'k'}));
    store.decode();
    assertEquals("ok", store.getText());
    // After the sets and the load, the store reports Modified.
    assertEquals("true", store.query("Modified"));
  }

  /** Invalid data: replaced (reported only when enabled) unless strict; check always refuses it. */
  @Test
  public void invalidDataByMode() {
    final Vector<String> events = new Vector<String>();
    ByteStoreWrapper store = new ByteStoreWrapper(new Listener() {
      public void onEvent(int code, String message) {
        events.add(code + " " + message);
      }
    });
    // 0xFF never occurs in UTF-8, so decoding replaces it with U+FFFD.
    store.setData(new byte[] {'a', (byte) 0xFF});
    store.transform();
    assertEquals("a\ufffd", new String(store.getResult(), StandardCharsets.UTF_8));
    // Replacement goes unreported while events are disabled.
    assertEquals(0, events.size());
    store.setEnabled(true);
    store.decode();
    assertEquals("a\ufffd", store.getText());
    // Once events are enabled, the same replacement raises one event with code 300.
    assertEquals("[300 The data is not valid UTF-8; they were replaced]", events.toString());
    try {
      // check fails on this data whatever the enabled flag is.
      store.check();
      fail();
    } catch (CodecRuntimeException e) {
      assertEquals(300, ((CodecException) e.getCause()).getCode());
    }
    store.setStrict(true);
    try {
      store.decode();
      fail();
    } catch (CodecRuntimeException expected) {
    }
    // reset turns strict off again and clears the Modified state.
    store.reset();
    assertFalse(store.isStrict());
    assertEquals("false", store.query("Modified"));
  }
}
