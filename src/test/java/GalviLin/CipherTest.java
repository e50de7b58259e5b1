/*
 * Checks the block-cipher code against published vectors and against the JDK's javax.crypto
 * Blowfish. Inputs come from bytes(n, seed), which uses a seeded java.util.Random, so every run
 * sees the same data. The tests cover BlowfishCipherEngine on a byte range, BlockCipherTask for
 * TEA and XTEA with and without an IV block, and CipherSuite's default encryptor and decryptor.
 * They also cover BlockEncryptor and BlockDecryptor across modes and paddings, with mode numbers
 * paired to JDK mode names in cipherModesMatchJdkBlowfish.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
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
    // NoPadding only takes whole 8-byte blocks, so the JDK gets the same 37 bytes, zero-extended
    // to 40, that the engine encrypts.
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
      // run works in place, so plain is cloned to keep it for the decode check. Argument three is
      // 0 to encrypt and 1 to decode, and the last argument 0 means no IV block.
      byte[] cipher = new BlockCipherTask(key, plain.clone(), 0, 0, 32, flags, 0).run();
      assertArrayEquals(hex(vectors[i + 3]), cipher);
      assertArrayEquals(plain, new BlockCipherTask(key, cipher, 1, 0, 32, flags, 0).run());
    }
  }

  /** With an IV block the blocks are CBC-chained: C1 = E(P1 ^ IV), C2 = E(P2 ^ C1). */
  @Test
  public void blockCipherTaskChainsAfterTheIvBlock() throws Exception {
    byte[] key = bytes(16, 3), data = bytes(28, 4);
    // Offset 4 and IV flag 1 lay out 28 bytes as 4 untouched bytes, an 8-byte IV at 4..11, then
    // two blocks at 12..19 and 20..27.
    byte[] out = new BlockCipherTask(key, data.clone(), 0, 4, 32, 2, 1).run();
    assertArrayEquals(Arrays.copyOf(data, 12), Arrays.copyOf(out, 12)); // bytes before offset and the IV stay
    byte[] c1 = new byte[8];
    // The expected first block is built by hand as P1 ^ IV, taking P1 from data[12..19] and the IV
    // from data[4..11].
    for (int i = 0; i < 8; i++) c1[i] = (byte) (data[12 + i] ^ data[4 + i]);
    // With offset 0 and no IV block, one 8-byte block is encrypted in place, giving E(P1 ^ IV).
    new BlockCipherTask(key, c1, 0, 0, 32, 2, 0).run();
    assertArrayEquals(c1, Arrays.copyOfRange(out, 12, 20));
    // Decoding with the same offset and IV flag must restore all 28 bytes, the prefix and IV
    // included.
    assertArrayEquals(data, new BlockCipherTask(key, out, 1, 4, 32, 2, 1).run());
  }

  /** The suite's default CBC/no padding equals the TEA-family task's own CBC chain (XTEA), and its decryptor inverts it. */
  @Test
  public void cipherSuiteEncryptsXteaCbcAndDecrypts() throws Exception {
    CipherSuite suite = new CipherSuite();
    suite.generateKey();
    suite.generateIV();
    // The task takes its IV inline, so the reference buffer holds the suite's IV in bytes 0..7 and
    // the plaintext in 8..31.
    byte[] plain = bytes(24, 5), withIv = new byte[32];
    System.arraycopy(suite.iv, 0, withIv, 0, 8);
    System.arraycopy(plain, 0, withIv, 8, 24);
    byte[] expected = new BlockCipherTask(suite.key, withIv, 0, 0, 32, BlockCipherEngine.XTEA, 1).run();
    byte[] cipher = suite.createEncryptor(suite.key, suite.iv).doFinal(plain, 0, 24);
    // The reference output still starts with the IV, so only bytes 8..32 are compared with the
    // suite's ciphertext.
    assertArrayEquals(Arrays.copyOfRange(expected, 8, 32), cipher);
    assertArrayEquals(plain, suite.createDecryptor(suite.key, suite.iv).doFinal(cipher, 0, 24));
    // setKey rejects an 8-byte key with a CryptoException; any other outcome fails the test.
    try {
      suite.setKey(new byte[8]);
      fail("64-bit key accepted");
    } catch (CryptoException expectedError) {
    }
  }

  /** AbstractCipherMode's modes run with Blowfish as the block cipher. */
  static class BlowfishModes extends BlockEncryptor {
    /**
     * Blowfish state: 18 P entries and four 256-entry S-boxes, all filled by expandKey.
     */
    int[] p = new int[18], s0 = new int[256], s1 = new int[256], s2 = new int[256], s3 = new int[256];

    BlowfishModes(byte[] key, byte[] iv, int mode, int padding, int feedbackBits) {
      // The 64 is the block size in bits. Every block the modes process goes through the
      // overridden cryptBlock, which runs Blowfish on the tables built from the caller's key.
      super(new byte[16], iv, mode, padding, 64, feedbackBits);
      BlowfishCore.expandKey(key, p, s0, s1, s2, s3);
    }

    @Override
    protected void cryptBlock(byte[] b) {
      BlowfishCore.processBlock(b, p, s0, s1, s2, s3);
    }
  }

  @Test
  public void cipherModesMatchJdkBlowfish() throws Exception {
    byte[] key = bytes(16, 6), iv = bytes(8, 7);
    String[] names = {"CBC", "ECB", "OFB", "OFB8", "CFB", "CFB8", "CTS", "CTR"};
    // Each pair is {mode, feedback bits} and lines up with names by index, so feedback 8 is what
    // makes OFB8 and CFB8.
    int[][] modeAndFeedback = {{1, 64}, {2, 64}, {3, 64}, {3, 8}, {4, 64}, {4, 8}, {5, 64}, {6, 64}};
    for (int length : new int[] {21, 40}) {
      byte[] plain = bytes(length, length);
      for (int i = 0; i < names.length; i++) {
        // CBC and ECB at index 0 and 1 need whole blocks without padding, so they are skipped for
        // the 21-byte input. The other six modes are tested at 21 bytes.
        if (length % 8 != 0 && i < 2) continue;
        Cipher jdk = Cipher.getInstance("Blowfish/" + names[i] + "/NoPadding");
        // ECB takes no IV, so the JDK would not accept an IvParameterSpec there.
        if (i == 1) jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
        else jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
        // Padding 1 is no padding, matching the JDK's NoPadding.
        assertArrayEquals(names[i] + " " + length, jdk.doFinal(plain),
            new BlowfishModes(key, iv, modeAndFeedback[i][0], 1, modeAndFeedback[i][1]).doFinal(plain, 0, length));
      }
      Cipher jdk = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
      jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
      // Padding 2 produces the same bytes as the JDK's PKCS5Padding.
      assertArrayEquals(jdk.doFinal(plain), new BlowfishModes(key, iv, 1, 2, 64).doFinal(plain, 0, length));
      jdk = Cipher.getInstance("Blowfish/CBC/ISO10126Padding");
      jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
      // Padding 5's fill bytes are not fixed, so the bytes are not compared; the JDK's
      // ISO10126Padding decryptor must recover the plaintext instead.
      assertArrayEquals(plain, jdk.doFinal(new BlowfishModes(key, iv, 1, 5, 64).doFinal(plain, 0, length)));
    }
  }

  /** The decryptor inverts every mode and padding; zeros padding stays on. */
  @Test
  public void decryptorInvertsEveryModeAndPadding() throws Exception {
    byte[] key = bytes(16, 8), iv = bytes(8, 9);
    int[][] modeAndFeedback = {{1, 64}, {2, 64}, {3, 64}, {3, 8}, {4, 64}, {4, 8}, {5, 64}, {6, 64}};
    for (int length : new int[] {13, 16, 30}) {
      byte[] plain = bytes(length, length);
      for (int[] mf : modeAndFeedback) {
        for (int padding = 1; padding <= 5; padding++) {
          boolean block = mf[0] == 1 || mf[0] == 2;
          // Modes 1 and 2 are block modes. Without padding they only run on 16 bytes, and the
          // other modes only run without padding.
          if (block && padding == 1 && length % 8 != 0 || !block && padding > 1) continue;
          byte[] cipher = new BlockEncryptor(key, iv, mf[0], padding, 64, mf[1]).doFinal(plain, 0, length);
          byte[] back = new BlockDecryptor(key, iv, mf[0], padding, 64, mf[1]).doFinal(cipher, 0, cipher.length);
          String what = mf[0] + "/" + mf[1] + "/" + padding + "/" + length;
          assertArrayEquals(what, plain, Arrays.copyOf(back, length));
          // Padding 3 adds zeros that the decryptor keeps, so the length rounds up to the next
          // whole block: 13 gives 16, 16 gives 24 and 30 gives 32. Every other case returns
          // exactly the plaintext's length.
          assertEquals(what, padding == 3 ? length / 8 * 8 + 8 : length, back.length);
        }
      }
    }
  }

  /** What the paddings append, and the errors of none padding, bad padding and short CTS input. */
  @Test
  public void paddingBytesAndErrors() throws Exception {
    byte[] key = bytes(16, 10), plain = bytes(11, 11);
    // Indexed by padding - 1. The 11 bytes are filled out to 16, so each entry is the hex of the 5
    // added bytes.
    String[] expected = {null, "0505050505", "0000000000", "0000000005"};
    for (int padding = 2; padding <= 5; padding++) {
      BlockEncryptor enc = new BlockEncryptor(key, null, 2, padding, 64, 64);
      // Decrypting with padding 1 leaves the padding in place, so the added bytes can be
      // inspected.
      byte[] padded = new BlockDecryptor(key, null, 2, 1, 64, 64).doFinal(enc.doFinal(plain, 0, 11), 0, 16);
      assertArrayEquals(plain, Arrays.copyOf(padded, 11));
      // For padding 5 only the final count byte is checked; the other four bytes are not compared.
      if (padding < 5) assertEquals(expected[padding - 1], ChecksumDigestTest.hex(padded, 11));
      else assertEquals(5, padded[15]);
      // block-aligned input gets a whole block of padding
      assertEquals(16, enc.doFinal(plain, 0, 8).length);
    }
    // CBC without padding fails on 11 bytes, which is not a whole block.
    assertError(new BlockEncryptor(key, null, 1, 1, 64, 64), plain, 11);
    // The plaintext is 16 zero bytes, so after decryption its last byte is 0. Padding 2 decoding
    // must reject that.
    byte[] badPadding = new BlockEncryptor(key, null, 2, 1, 64, 64).doFinal(new byte[16], 0, 16);
    assertError(new BlockDecryptor(key, null, 2, 2, 64, 64), badPadding, 16);
    // CTS with only 8 bytes must fail, both when encrypting and when decrypting.
    assertError(new BlockEncryptor(key, null, 5, 1, 64, 64), plain, 8);
    assertError(new BlockDecryptor(key, null, 5, 1, 64, 64), plain, 8);
  }

  /**
   * Any Exception from doFinal counts as the expected error.
   */
  static void assertError(CipherTransform t, byte[] in, int count) {
    try {
      t.doFinal(in, 0, count);
      fail("no error");
    } catch (Exception expected) {
    }
  }
}
