package GalviLin;

import static org.junit.Assert.*;

import java.util.zip.Adler32;
import org.junit.Test;

public class ChecksumDigestTest {
  static byte[] bytes(int n) {
    byte[] m = new byte[n];
    for (int i = 0; i < n; i++) m[i] = (byte) (i % 251);
    return m;
  }

  static String hex(byte[] b, int from) {
    StringBuilder s = new StringBuilder();
    for (int i = from; i < b.length; i++) s.append(String.format("%02x", b[i]));
    return s.toString();
  }

  @Test
  public void adler32MatchesJdkAcrossTheModulus() {
    byte[] m = bytes(100000);
    Adler32Checksum ours = new Adler32Checksum();
    ours.update(m, 0, 5000);
    ours.update(m, 5000, m.length - 5000);
    Adler32 jdk = new Adler32();
    jdk.update(m);
    assertEquals(jdk.getValue(), ours.getValue());
    assertEquals(Long.toHexString(jdk.getValue()), hex(ours.toBytes(), 0));
  }

  /** Sha3Digest is SHAKE256 (pad 0x1F, rate 136); references: the published empty-input vector and Python's hashlib. */
  @Test
  public void shake256MatchesPublishedVectors() throws Exception {
    Sha3Digest d = new Sha3Digest();
    assertEquals("46b9dd2b0ba88d13233b3feb743eeb243fcd52ea62b81b82b50c27646ed5762f"
        + "d75dc4ddd8c0f200cb05019d67b592f6fc821c49479ab48640292eacb3b7c4be", hex(d.squeezeOutput(), 0));
    // exactly one block: the padding goes into a block of its own
    d = new Sha3Digest();
    d.update(bytes(136), 0, 136);
    assertEquals("8bc36ba035153691fbe83b9eff5dae4a", hex(d.squeezeOutput(), 48));
    // more than a block in pieces, and more output than one squeeze gives
    d = new Sha3Digest();
    d.setOutputBits(152 * 8);
    byte[] m = bytes(200);
    d.update(m, 0, 1);
    d.update(m, 1, 150);
    d.update(m, 151, 49);
    assertEquals("98c5f867ec2bacbdb8012cc52b76e6d24a80fa3692d02a03634b34b2fb336232", hex(d.squeezeOutput(), 120));
  }
}
