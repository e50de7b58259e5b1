/*
 * Computes an Adler-32 checksum in steps: update adds each unsigned byte to two running sums
 * modulo 65521, getValue puts sum2 above sum1, and toBytes returns that value big-endian.
 */
package GalviLin;

public class Adler32Checksum
  implements ChecksumAlgorithm
{
  int modulus = 65521;
  
  int sum1 = 1;
  int sum2 = 0;
  
  public Adler32Checksum() {}
  
  @Override
  public void update(byte[] src, int offset, int len)
  {
    for (int i = offset; i < offset + len; i++) {
      sum1 = ((sum1 + (src[i] & 0xFF)) % modulus);
      sum2 = ((sum2 + sum1) % modulus);
    }
  }
  
  @Override
  public long getValue() {
    // Example: a single byte 97 gives sum1 98 and sum2 98, so the value is 0x00620062.
    return ((long) sum2 << 16) + sum1;
  }
  

  // Big-endian bytes of the checksum value.
  @Override
  public byte[] toBytes()
  {
    long l = getValue();
    byte[] ret = new byte[4];
    for (int i = 0; i < 4; i++) {
      ret[i] = (byte)(l >> 24 - 8 * i & 0xFF);
    }
    return ret;
  }
}
