package GalviLin;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/** Byte array helpers of the byte store. */
class ByteSlices {
  /** A copy of data[offset .. offset+length). */
  static byte[] slice(byte[] data, int offset, int length) {
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  /** The text in the named encoding; an unknown encoding is a CodecException. */
  static byte[] toBytes(String text, String encoding) {
    try {
      return text.getBytes(encoding);
    } catch (UnsupportedEncodingException e) {
      throw new CodecException(BlobStore.CODEC_ERROR, "Unknown encoding: " + encoding);
    }
  }
}
