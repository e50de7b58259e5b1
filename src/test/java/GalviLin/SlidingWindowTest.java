/*
 * Checks SlidingWindow, a byte ring buffer, by decoding raw DEFLATE data (the format of RFC 1951)
 * with a small inflater written here that sends every byte through the window. inflate sets up the
 * fields in, bitPos, window and out, and the helpers bits, stored, decode, base and drain then
 * read and advance them. A call to inflate must therefore come before any helper is used. The
 * results are compared with the original input and with java.util.zip.Inflater, for fixed Huffman,
 * dynamic Huffman and stored blocks. A second test follows copyMatch and drainTo across the end of
 * a 16-byte ring.
 */
package GalviLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import org.junit.Test;

public class SlidingWindowTest {
  /**
   * This is the order in which a dynamic block header sends the lengths of the code-length
   * alphabet, as the DEFLATE format fixes it.
   */
  private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
  private byte[] in;
  /**
   * Position in bits within in, read least significant bit first within each byte.
   */
  private int bitPos;
  private SlidingWindow window;
  private ByteArrayOutputStream out;

  /** Deflater output, inflated through a 32K SlidingWindow, equals the input and what Inflater gives. */
  @Test
  public void inflatesDeflaterOutputLikeInflater() throws Exception {
    StringBuilder text = new StringBuilder();
    // The fixed seed makes the 100000-character text the same on every run.
    Random random = new Random(7);
    String[] words = {"window ", "copy ", "match ", "a", "aaaa", "distance ", "\n"};
    while (text.length() < 100000) text.append(words[random.nextInt(words.length)]).append(random.nextInt(50));
    byte[] big = text.toString().getBytes("UTF-8");
    byte[][] inputs = {"abcabcabcabcabcabcxyzzzzzzzzzzzzzzzzzzzzzzz".getBytes("UTF-8"), big, big};
    int[] levels = {9, 9, Deflater.NO_COMPRESSION};  // fixed Huffman, dynamic Huffman, stored blocks
    for (int k = 0; k < inputs.length; k++) {
      // nowrap true writes raw DEFLATE without the zlib header, which is the form inflate reads.
      Deflater deflater = new Deflater(levels[k], true);
      deflater.setInput(inputs[k]);
      deflater.finish();
      // 1000 spare bytes let one deflate call hold the whole output, even for stored blocks, which
      // add a few bytes per block. The same buffer later takes the Inflater output of input
      // length.
      byte[] buf = new byte[inputs[k].length + 1000];
      byte[] deflated = Arrays.copyOf(buf, deflater.deflate(buf));
      Inflater inflater = new Inflater(true);
      inflater.setInput(deflated);
      byte[] reference = Arrays.copyOf(buf, inflater.inflate(buf));
      assertArrayEquals(inputs[k], reference);
      assertArrayEquals(reference, inflate(deflated));
    }
  }

  /** copyMatch and drainTo across the end of the ring (the comments' capacity-16 examples). */
  @Test
  public void wrapsAroundTheEnd() {
    SlidingWindow w = new SlidingWindow(16);
    byte[] a = new byte[16];
    for (char c = 'a'; c <= 'm'; c++) w.writeByte(c);
    // Only the 13 bytes written are pending, so asking for 16 drains 13.
    assertEquals(13, w.drainTo(a, 0, 16));
    w.copyMatch(5, 5);  // "ijklm" written at 13..15, 0..1
    assertEquals(5, w.drainTo(a, 0, 5));
    assertEquals("ijklm", new String(a, 0, 5));
    w.writeByte('x');  // writePos 3
    w.copyMatch(4, 5);  // starts at 14: "jklm"
    w.copyMatch(6, 2);  // overlapping run "lmlmlm"
    // After 'x' at 2, "jklm" sits at 3..6 and the run copied from distance 2 fills 7..12. Three
    // bytes drain here, and the next call takes the remaining 8: "lm" plus "lmlmlm".
    assertEquals(3, w.drainTo(a, 0, 3));
    assertEquals("xjk", new String(a, 0, 3));
    assertEquals(8, w.drainTo(a, 0, 16));
    assertEquals("lmlmlmlm", new String(a, 0, 8));
    // Once everything is drained, the whole capacity counts as free again.
    assertEquals(16, w.getFreeSpace());
  }

  private byte[] inflate(byte[] deflated) throws Exception {
    in = deflated;
    bitPos = 0;
    window = new SlidingWindow(32768);
    out = new ByteArrayOutputStream();
    boolean last;
    do {
      // Every block begins with the final-block flag and then a 2-bit type.
      last = bits(1) == 1;
      int type = bits(2);
      if (type == 0) {
        stored();
        // continue goes straight to the while check, so a final stored block still ends the loop.
        continue;
      }
      // Literal/length code lengths sit at 0..287 and distance lengths from 288, so both tables
      // come from one array.
      int[] lengths = new int[320];
      int nlen = 288, ndist = 30;
      if (type == 1) {
        // These are the fixed code lengths from the format: literals 0..143 take 8 bits, 144..255
        // take 9, 256..279 take 7 and 280..287 take 8. All 30 distances take 5.
        for (int i = 0; i < 288; i++) lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
        for (int i = 0; i < 30; i++) lengths[288 + i] = 5;
      } else {
        // The header sends the literal count less 257, the distance count less 1 and the
        // code-length count less 4.
        nlen = bits(5) + 257;
        ndist = bits(5) + 1;
        int[] cl = new int[19];
        for (int i = bits(4) + 4, j = 0; j < i; j++) cl[ORDER[j]] = bits(3);
        int[][] clCode = code(cl, 0, 19);
        int[] all = new int[nlen + ndist];
        for (int i = 0; i < all.length;) {
          int sym = decode(clCode);
          if (sym < 16) all[i++] = sym;
          else {
            // Symbol 16 repeats the previous length 3..6 times. Symbol 17 writes 3..10 zeros and
            // symbol 18 writes 11..138 zeros.
            int rep = sym == 16 ? 3 + bits(2) : sym == 17 ? 3 + bits(3) : 11 + bits(7);
            int v = sym == 16 ? all[i - 1] : 0;
            while (rep-- > 0) all[i++] = v;
          }
        }
        System.arraycopy(all, 0, lengths, 0, nlen);
        // The distance lengths move to offset 288 so that code can read them with from=288.
        System.arraycopy(all, nlen, lengths, 288, ndist);
      }
      int[][] lit = code(lengths, 0, nlen), dist = code(lengths, 288, ndist);
      for (int sym; (sym = decode(lit)) != 256;) {
        // One match writes at most 258 bytes, so draining below that much free space means a match
        // always fits.
        if (window.getFreeSpace() < 258) drain();
        if (sym < 256) {
          window.writeByte(sym);
          continue;
        }
        // Symbols 257..285 become length codes 0..28.
        int len = base(sym - 257, 3, 4);
        window.copyMatch(len, base(decode(dist), 1, 2));
      }
    } while (!last);
    drain();
    return out.toByteArray();
  }

  /** Length (lengths 0..28, group 4) or distance (group 2) of a code, reading its extra bits. */
  private int base(int code, int first, int group) {
    if (group == 4 && code == 28) return 258;
    int value = first;
    for (int i = 0; i < code; i++) value += 1 << extra(i, group);
    return value + bits(extra(code, group));
  }

  private static int extra(int code, int group) {
    // The first 2*group codes have no extra bits, and each following group of codes has one more.
    // With group 4, codes 8..11 take 1 bit and 12..15 take 2.
    return code < 2 * group ? 0 : code / group - 1;
  }

  private void stored() throws Exception {
    // A stored block starts at the next byte boundary. Its 16-bit LEN follows, and the next 16
    // bits (NLEN) are skipped.
    bitPos = (bitPos + 7) & ~7;
    int len = bits(16);
    bits(16);
    // The source copies bytes straight out of in at the current byte position. It moves bitPos
    // past them so that bits continues after the copied data.
    InputBuffer source = new InputBuffer() {
      public int available() {
        return in.length - bitPos / 8;
      }

      public int read(byte[] buffer, int offset, int length) {
        System.arraycopy(in, bitPos / 8, buffer, offset, length);
        bitPos += 8 * length;
        return length;
      }
    };
    while (len > 0) {
      if (window.getFreeSpace() == 0) drain();
      // fillFrom returns how many bytes it took, so the loop repeats, draining whenever the window
      // is full, until all len bytes are in.
      len -= window.fillFrom(source, len);
    }
  }

  private void drain() {
    // 40000 is more than the 32768-byte window, so one call drains everything pending.
    byte[] buf = new byte[40000];
    out.write(buf, 0, window.drainTo(buf, 0, buf.length));
  }

  private int bits(int n) {
    int v = 0;
    // Bit i of the result comes from bit (bitPos & 7) of byte bitPos >> 3, which is the DEFLATE
    // bit order.
    for (int i = 0; i < n; i++, bitPos++) v |= ((in[bitPos >> 3] >> (bitPos & 7)) & 1) << i;
    return v;
  }

  /** Canonical Huffman code of lengths[from .. from+n): counts per length and symbols in code order. */
  private static int[][] code(int[] lengths, int from, int n) {
    // Counts the codes of each length, with length 0 dropped. offs[len] is where that length
    // starts in symbols, so symbols are sorted by length and then by symbol. For lengths
    // {2,1,3,3}, symbols come out as [1,0,2,3].
    int[] count = new int[16], offs = new int[16], symbols = new int[n];
    for (int i = 0; i < n; i++) count[lengths[from + i]]++;
    count[0] = 0;
    for (int len = 1; len < 15; len++) offs[len + 1] = offs[len] + count[len];
    for (int i = 0; i < n; i++) if (lengths[from + i] != 0) symbols[offs[lengths[from + i]]++] = i;
    return new int[][] {count, symbols};
  }

  private int decode(int[][] h) {
    int code = 0, first = 0, index = 0;
    // Reads one bit per length, most significant first. first is the smallest code of the current
    // length and index is where that length's symbols begin. A code below first + count belongs to
    // this length. With {2,1,3,3}, the bits "10" miss at length 1 and then give symbols[1] = 0 at
    // length 2.
    for (int len = 1; len < 16; len++) {
      code |= bits(1);
      int count = h[0][len];
      if (code - count < first) return h[1][index + code - first];
      index += count;
      first = (first + count) << 1;
      code <<= 1;
    }
    // No code of length 1..15 matched the bits read.
    throw new IllegalStateException("bad code");
  }
}
