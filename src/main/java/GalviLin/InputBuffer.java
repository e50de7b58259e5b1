package GalviLin;

/** The compressed input that a SlidingWindow copies stored (uncompressed) bytes from. */
public interface InputBuffer {
  /** The number of bytes that can be read now. */
  int available();

  /** Reads up to length bytes into buffer at offset; returns the number read. */
  int read(byte[] buffer, int offset, int length) throws CompressionException;
}
