package GalviLin;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CipherTest {
  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    new java.util.Random(seed).nextBytes(b);
    return b;
  }

  @Test
  public void blowfishMatchesVectorsAndJdk() throws Exception {
    assertArrayEquals(hex("4ef997456198dd78"), new BlowfishCipherEngine(new byte[8], new byte[8], 0, 8).run());
    assertArrayEquals(hex("51866fd5b85ecb8a"), new BlowfishCipherEngine(hex("ffffffffffffffff"), hex("ffffffffffffffff"), 0, 8).run());
    // 56-byte key; a 37-byte range at offset 3 is zero-padded to 40 bytes
    byte[] key = bytes(56, 1), data = bytes(45, 2);
    Cipher jdk = Cipher.getInstance("Blowfish/ECB/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
    assertArrayEquals(jdk.doFinal(Arrays.copyOf(Arrays.copyOfRange(data, 3, 40), 40)),
        new BlowfishCipherEngine(key, data, 3, 37).run());
  }

  /** TEA (flags 0) and XTEA (flags 2) against published vectors; decode runs them back. */
  @Test
  public void blockCipherTaskMatchesTeaAndXteaVectors() throws Exception {
    String[] vectors = { // flags, key, plaintext, ciphertext
        "0", "00000000000000000000000000000000", "0000000000000000", "41ea3a0a94baa940",
        "0", "0123456712345678234567893456789a", "0102030405060708", "773dc179878a81c0",
        "2", "00000000000000000000000000000000", "0102030405060708", "065c1b8975c6a816",
        "2", "000102030405060708090a0b0c0d0e0f", "4142434445464748", "497df3d072612cb5"};
    for (int i = 0; i < vectors.length; i += 4) {
      int flags = Integer.parseInt(vectors[i]);
      byte[] key = hex(vectors[i + 1]), plain = hex(vectors[i + 2]);
      byte[] cipher = new BlockCipherTask(key, plain.clone(), 0, 0, 32, flags, 0).run();
      assertArrayEquals(hex(vectors[i + 3]), cipher);
      assertArrayEquals(plain, new BlockCipherTask(key, cipher, 1, 0, 32, flags, 0).run());
    }
  }

  /** With an IV block the blocks are CBC-chained: C1 = E(P1 ^ IV), C2 = E(P2 ^ C1). */
  @Test
  public void blockCipherTaskChainsAfterTheIvBlock() throws Exception {
    byte[] key = bytes(16, 3), data = bytes(28, 4);
    byte[] out = new BlockCipherTask(key, data.clone(), 0, 4, 32, 2, 1).run();
    assertArrayEquals(Arrays.copyOf(data, 12), Arrays.copyOf(out, 12)); // bytes before offset and the IV stay
    byte[] c1 = new byte[8];
    for (int i = 0; i < 8; i++) c1[i] = (byte) (data[12 + i] ^ data[4 + i]);
    new BlockCipherTask(key, c1, 0, 0, 32, 2, 0).run();
    assertArrayEquals(c1, Arrays.copyOfRange(out, 12, 20));
    assertArrayEquals(data, new BlockCipherTask(key, out, 1, 4, 32, 2, 1).run());
  }
}
