/*
 * Keeps a circular byte history. writeByte and copyMatch append literal bytes or repeats of
 * earlier bytes, fillFrom appends bytes read from an InputBuffer, and drainTo removes the oldest
 * bytes into a caller array. writePos marks the next write slot and filled counts bytes written
 * but not yet drained, which getFreeSpace and getAvailable report.
 */
package GalviLin;

/** Circular history buffer; the capacity must be a power of two. */
public class SlidingWindow {
  private int capacity = 0;
  private int mask = 0;
  private byte[] buffer = null;
  private int filled = 0;
  private int writePos = 0;
  
  public SlidingWindow(int sz) {
    capacity = sz;
    mask = sz - 1;
    buffer = new byte[sz];
  }
  
  public void writeByte(int v) {
    filled++;
    buffer[writePos++] = ((byte)v);
    writePos &= mask;
  }
  
  private void copyBytes(int start, int length, int distance) {
    for (int i = 0; i < length; i++) {
      buffer[(writePos++)] = buffer[(start++)];
      writePos &= mask;
      start &= mask;
    }
  }
  
  // Repeats length bytes that start distance bytes behind the write position.
  public void copyMatch(int length, int distance) {
    filled += length;
    // Masking lets start wrap behind slot zero; the fast paths need both runs to end before
    // capacity, otherwise copyBytes masks each step. Example: capacity 8, writePos 6, distance 3,
    // length 4 gives start 3 and remaining 4, and writePos 6 >= 4 sends it to copyBytes.
    int start = writePos - distance & mask;
    int remaining = capacity - length;
    if ((start > remaining) || (writePos >= remaining)) {
      copyBytes(start, length, distance);
      return;
    }
    
    // When length exceeds distance the runs overlap and the loop must reread bytes it just wrote,
    // so distance 1 and length 5 repeat one byte five times, which arraycopy would not produce.
    if (length <= distance) {
      System.arraycopy(buffer, start, buffer, writePos, length);
      writePos += length;
    } else {
      for (int i = 0; i < length; i++) {
        buffer[(writePos++)] = buffer[(start++)];
      }
    }
  }
  
  public int fillFrom(InputBuffer stream, int length)
    throws CompressionException {
    if (capacity - filled < length)
      length = capacity - filled;
    if (stream.available() < length) {
      length = stream.available();
    }
    int copied = 0;
    // extra is the room left before the array end; a longer read is split into a tail part and a
    // part from index 0, the second only if the tail read was complete. Example: capacity 16,
    // writePos 12, length 6 fills 12..15 and 0..1, leaving writePos at 2.
    int extra = capacity - writePos;
    if (length > extra) {
      copied = stream.read(buffer, writePos, extra);
      if (copied == extra) {
        copied += stream.read(buffer, 0, length - extra);
      }
    }
    else {
      copied = stream.read(buffer, writePos, length);
    }
    writePos += copied;
    writePos &= mask;
    filled += copied;
    return copied;
  }
  
  public int getFreeSpace() {
    return capacity - filled;
  }
  
  public int getAvailable() {
    return filled;
  }
  
  public int drainTo(byte[] array, int start, int length)
    throws CompressionException
  {
    // copyPos is the slot just past the oldest length bytes, and the copy takes the range ending
    // there, so bytes leave in write order. Example: capacity 8, writePos 2, filled 5, length 3
    // gives copyPos 0 and over 3, copying slots 5..7 and leaving filled at 2.
    int copyPos = writePos;
    if (length > filled) {
      length = filled;
    } else {
      copyPos = writePos - filled + length;
      copyPos &= mask;
    }
    int result = length;
    int over = length - copyPos;
    if (over > 0) {
      System.arraycopy(buffer, capacity - over, array, start, over);
      start += over;
      length = copyPos;
    }
    
    System.arraycopy(buffer, copyPos - length, array, start, length);
    
    filled -= result;
    
    if (filled < 0) {
      throw new CompressionException(199, "window not filled");
    }
    
    return result;
  }
}
