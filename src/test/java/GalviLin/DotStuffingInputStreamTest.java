package GalviLin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

public class DotStuffingInputStreamTest {
  private static final String TEXT = ".start\nplain\n.dot\r\n..two\nend.\r.no\n.";

  /** Stuffed text read in small chunks at an offset; undoing the stuffing as an SMTP receiver does gives the text back. */
  @Test
  public void roundTrip() throws Exception {
    DotStuffingInputStream in = new DotStuffingInputStream(new ByteArrayInputStream(TEXT.getBytes("US-ASCII")));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[9];
    for (int n; (n = in.read(buf, 5, 4)) != -1;) {
      assertEquals("bytes before the offset", 0, buf[0] | buf[1] | buf[2] | buf[3] | buf[4]);
      out.write(buf, 5, n);
    }
    String stuffed = out.toString("US-ASCII");
    assertEquals("..start\nplain\n..dot\r\n...two\nend.\r.no\n..", stuffed);
    StringBuilder unstuffed = new StringBuilder();
    for (String line : stuffed.split("\n", -1)) unstuffed.append(line.startsWith(".") ? line.substring(1) : line).append('\n');
    assertEquals(TEXT + "\n", unstuffed.toString());
  }

  /** Only a dot at the stream start or after LF is doubled, also when read byte by byte. */
  @Test
  public void dotsAtLineStartOnly() throws Exception {
    InputStream in = new DotStuffingInputStream(new ByteArrayInputStream("..a.\r.\n.".getBytes("US-ASCII")));
    StringBuilder s = new StringBuilder();
    for (int c; (c = in.read()) != -1;) s.append((char) c);
    assertEquals("...a.\r.\n..", s.toString());
  }
}
