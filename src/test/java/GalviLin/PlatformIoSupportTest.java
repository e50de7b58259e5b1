/*
 * Checks PlatformIoSupport's file, socket and string helpers. These are temp-file creation,
 * including the case where the requested directory does not exist, a random-access file opened at
 * a given size, the receive buffer of a loopback datagram socket, and literal text replacement.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

public class PlatformIoSupportTest {
  private final PlatformIo io = new PlatformIoSupport();

  /** A temp file, a sized random-access file and a loopback datagram socket through the platform IO. */
  @Test
  public void filesAndSockets() throws Exception {
    // The first temp file only reveals the default temp directory; a file asked for in a
    // nonexistent subdirectory of it is expected to land back in that directory.
    File first = io.createTempFile();
    File dir = first.getParentFile();
    first.delete();
    File temp = io.createTempFile(dir.getPath() + "/missing-dir");
    assertEquals(dir, temp.getParentFile());
    assertTrue(temp.getName().startsWith("ipw") && temp.getName().endsWith(".tmp"));
    // Opening with a size of 100 leaves both the length and the file pointer at 100.
    RandomAccessFile file = io.openRandomAccessFile(temp.getPath(), 100);
    assertEquals(100, file.length());
    assertEquals(100, file.getFilePointer());
    file.close();
    temp.delete();
    DatagramSocket socket = io.createDatagramSocket(InetAddress.getLoopbackAddress(), 0, false);
    int size = io.getReceiveBuffer(socket);
    // The test expects the size read after asking for 1024 to match the size read before.
    io.setReceiveBuffer(socket, 1024);
    assertEquals(size, io.getReceiveBuffer(socket));
    socket.close();
  }

  @Test(timeout = 5000)
  public void replaceAllIsLiteral() {
    // Matches do not overlap, so in "aaa" the first two a's become b and the third stays. "*" is
    // taken as text, and an empty search string leaves the input unchanged within the test's
    // timeout.
    assertEquals("ba", io.replaceAll("aaa", "aa", "b"));
    assertEquals("x.y", io.replaceAll("x*y", "*", "."));
    assertEquals("abc", io.replaceAll("abc", "", "-"));
  }
}
