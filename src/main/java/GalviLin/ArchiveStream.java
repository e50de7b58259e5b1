/*
 * Declares a stream contract with capability and end-of-stream queries, reads into whole arrays or
 * ranges, a positioned readAt that reports through a ReadHandler, writes, skipping, length and
 * position control, flushing, and two ways to release the stream. Every method except the can and
 * is queries and setLength declares IOException, and dispose from Disposable is declared again
 * with that exception.
 */
package GalviLin;

import java.io.IOException;

public abstract interface ArchiveStream
  extends Disposable
{
  public abstract boolean canRead();
  
  public abstract boolean canWrite();
  
  public abstract boolean canSeek();
  
  public abstract boolean canFlush();
  
  public abstract boolean isEnded();
  
  public abstract void readAt(long position, ReadHandler handler)
    throws IOException;
  
  public abstract int read(byte[] buffer)
    throws IOException;
  
  public abstract int readRange(byte[] buffer, int offset, int count)
    throws IOException;
  
  public abstract void write(byte[] buffer)
    throws IOException;
  
  public abstract void writeRange(byte[] buffer, int offset, int count)
    throws IOException;
  
  public abstract void skip(long count)
    throws IOException;
  
  public abstract void setLength(long length);
  
  public abstract void writeByte(int value)
    throws IOException;
  
  public abstract void flushBuffer()
    throws IOException;
  
  @Override
  public abstract void dispose()
    throws IOException;
  
  public abstract void closeStream()
    throws IOException;
  
  public abstract long position()
    throws IOException;
}
