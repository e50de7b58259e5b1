/*
 * Checks the ASN.1/DER codec classes against encodings that the JDK and keytool produce. A keytool
 * run before all tests makes one RSA key and a self-signed certificate, and every test reads from
 * those shared statics. Each test decodes a real structure (a name, extensions, a signature, a
 * PKCS#7 block, a PKCS#12 bag, RSA and PSS parameters) and asserts the fields. It then re-encodes
 * the structure and compares it with the input bytes. Invalid input is checked through the error
 * codes returned by the code helper.
 */
package GalviLin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;
import javax.crypto.Cipher;
import jdk.security.jarsigner.JarSigner;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ASN.1/DER codecs (job L12) against encodings made by the JDK and keytool.
 */
public class Asn1DerTest {
  /**
   * Hex text is used both for hand-written DER and for comparing encoded headers.
   */
  static final HexFormat HEX = HexFormat.of();
  /**
   * The dotted OID of SHA-256, which several decoded structures are expected to carry.
   */
  static final String SHA256 = "2.16.840.1.101.3.4.2.1";
  static File dir;
  /**
   * The certificate and key are set once by keytool() and read by every test; nothing resets them
   * between tests.
   */
  static X509Certificate cert;
  static RSAPrivateCrtKey key;

  @BeforeClass
  public static void keytool() throws Exception {
    // A fresh temporary folder holds the keystore, and later the jar files of the signing test.
    dir = java.nio.file.Files.createTempDirectory("asn1").toFile();
    File store = new File(dir, "k.p12");
    // keytool from the running JDK makes a 2048-bit RSA pair with a CA basic-constraints extension
    // and a DNS subject alternative name; its output is discarded so only the exit code is
    // checked.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Galvi Test, OU=Dev, O=GalviLin, C=DE", "-ext", "bc:c=ca:true",
        "-ext", "san=dns:test.example", "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
        "-storepass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, p.waitFor());
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new FileInputStream(store), "secret".toCharArray());
    cert = (X509Certificate) ks.getCertificate("k");
    key = (RSAPrivateCrtKey) ks.getKey("k", "secret".toCharArray());
  }

  /**
   * Runs the codec through a fresh DerWriter and returns the bytes, so results can be compared
   * with JDK encodings.
   */
  static byte[] encode(BinaryCodecBase codec) {
    DerWriter w = new DerWriter();
    codec.encode(w);
    return w.toByteArray();
  }

  // The code of the error that decoding der (or encoding, when der is null) raises.
  static int code(BinaryCodecBase codec, byte[] der) {
    // Returns -1 when no exception is raised, so asserting a positive code also asserts that the
    // call failed.
    try {
      if (der == null) encode(codec);
      else codec.decode(der);
    } catch (CodedException e) {
      return e.getCode();
    } catch (CodecException e) {
      return e.getCode();
    }
    return -1;
  }

  // The element that follows the fields before it in a SEQUENCE, as a whole TLV.
  static byte[] field(byte[] der, int index) {
    // Works on a SEQUENCE TLV: skips index elements after entering it, then copies the next
    // element with its tag and length. For example, index 2 gives the third element. It relies on
    // DerReader.position pointing just past each skipped element.
    DerReader r = new DerReader(der);
    r.enterSequence();
    for (int i = 0; i < index; i++) r.skipElement();
    int start = r.position;
    r.skipElement();
    return Arrays.copyOfRange(der, start, r.position);
  }

  @Test
  public void objectIdentifierMatchesJdk() throws Exception {
    // "0.39" is the highest second arc allowed under first arc 0. The last OID ends in 4294967295,
    // the largest unsigned 32-bit arc.
    for (String dotted : new String[] {"1.2.840.113549.1.1.11", "2.999.3", "0.39", "2.5.4.3", "1.3.6.1.4.1.4294967295"}) {
      ObjectIdentifier oid = new ObjectIdentifier();
      oid.value = dotted;
      byte[] der = new Oid(dotted).getDER();
      assertArrayEquals(dotted, der, encode(oid));
      ObjectIdentifier back = new ObjectIdentifier();
      back.decode(der);
      assertEquals(dotted, back.value);
    }
    // Zero-length OID contents, and a content run that the decoder refuses, both fail with code
    // 446.
    assertEquals(446, code(new ObjectIdentifier(), new byte[] {6, 0}));
    assertEquals(446, code(new ObjectIdentifier(), new byte[] {6, 6, -112, -128, -128, -128, -128, 1}));
    // Encoding refuses a second arc over 39 under arc 1, a first arc over 2, a single arc, a
    // non-numeric arc and an arc one past the unsigned 32-bit range.
    for (String bad : new String[] {"1.40", "3.1", "1", "1.2.x", "1.2.4294967296"}) {
      ObjectIdentifier oid = new ObjectIdentifier();
      oid.value = bad;
      assertEquals(bad, 446, code(oid, null));
    }
  }

  @Test
  public void rdnSequencesReadSubjectName() {
    // The subject has four RDNs, and DER stores them in the reverse of the -dname order, so
    // element 0 is the country.
    byte[] name = cert.getSubjectX500Principal().getEncoded();
    for (CollectionCodec seq : new CollectionCodec[] {new RdnSequence(), new DistinguishedName()}) {
      seq.decode(name);
      assertEquals(4, seq.elements.size());
      AlgorithmInfo country = (AlgorithmInfo) ((CollectionCodec) seq.elements.get(0)).elements.get(0);
      assertEquals("2.5.4.6", country.oid.value);
      assertEquals("DE", new String(country.parameters.content));
      assertArrayEquals(name, encode(seq));
      // Adding an element of a type the name does not hold makes encoding fail with 222.
      seq.elements.add(new ContentElement());
      assertEquals(222, code(seq, null));
    }
  }

  @Test
  public void extensionsMatchCertificate() throws Exception {
    DerReader tbs = new DerReader(cert.getTBSCertificate());
    tbs.enterSequence();
    byte[] exts;
    // Reads the TBS fields one after another until it meets the one tagged 0xA3, the [3] wrapper
    // under which X.509 keeps the extension list.
    do exts = tbs.readBytes(); while (tbs.getTag() != 0xA3);
    for (CollectionCodec list : new CollectionCodec[] {new Extensions(), new ExtensionsElement()}) {
      list.decode(exts);
      // Only basic constraints is critical in this certificate, so the list has one more entry
      // than the non-critical OIDs.
      assertEquals(cert.getNonCriticalExtensionOIDs().size() + 1, list.elements.size());
      for (BinaryCodecBase e : list.elements) {
        Extension ext = (Extension) e;
        // getExtensionValue returns the extension value as a whole OCTET STRING TLV, which is what
        // the third field encodes to.
        assertArrayEquals(cert.getExtensionValue(ext.first.value), encode(ext.third));
        assertEquals(cert.getCriticalExtensionOIDs().contains(ext.first.value), ext.second.present);
      }
      assertArrayEquals(exts, encode(list));
      list.elements.add(new BooleanElement());
      assertEquals(222, code(list, null));
    }
    CriticalExtension critical = new CriticalExtension();
    // Index 2 is the basic constraints extension, the one with a critical flag; its BOOLEAN TRUE
    // is the DER byte 0xFF.
    byte[] bc = field(exts, 2);
    critical.decode(bc);
    assertEquals("2.5.29.19", critical.first.value);
    assertArrayEquals(new byte[] {-1}, critical.second.content);
    assertArrayEquals(bc, encode(critical));
    // The first extension carries no critical BOOLEAN, so reading it as a CriticalExtension fails
    // with 446.
    assertEquals(446, code(new CriticalExtension(), field(exts, 0)));
  }

  @Test
  public void digestSegmentReadsSignedDigestInfo() throws Exception {
    byte[] data = "GalviLin".getBytes();
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(key);
    s.update(data);
    // Undoing the PKCS#1 v1.5 block with the public key leaves the DigestInfo that was signed: the
    // SHA-256 algorithm and the digest of the data.
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
    byte[] digestInfo = rsa.doFinal(s.sign());
    DigestSegment d = new DigestSegment();
    d.decode(digestInfo);
    assertEquals(SHA256, d.algorithm.oid.value);
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), d.value.content);
    assertArrayEquals(digestInfo, encode(d));
  }

  @Test
  public void signerInfosOfSignedJar() throws Exception {
    File jar = new File(dir, "a.jar");
    // A jar with one entry is signed by JarSigner with the test key. Because the key is RSA, the
    // signature block is the entry ending in ".RSA".
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("a.txt"));
      out.write("hello".getBytes());
    }
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert))).build()
        .sign(new ZipFile(jar), signed);
    File signedJar = new File(dir, "s.jar");
    new FileOutputStream(signedJar).write(signed.toByteArray());
    byte[] pkcs7 = null;
    ZipFile zip = new ZipFile(signedJar);
    for (Enumeration<? extends java.util.zip.ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
      java.util.zip.ZipEntry e = en.nextElement();
      if (e.getName().endsWith(".RSA")) pkcs7 = zip.getInputStream(e).readAllBytes();
    }
    // ContentInfo { signedData, [0] SignedData { version, digestAlgorithms, encapContentInfo, [0] certificates, signerInfos } }
    DerReader ci = new DerReader(pkcs7);
    // Steps past the ContentInfo type OID and takes the [0] contents, which are the SignedData
    // sequence.
    ci.enterSequence();
    ci.skipElement();
    byte[] signedData = ci.readBytes();
    // Index 4 is signerInfos, because SignedData here has no CRLs between the certificates and the
    // signer infos.
    byte[] infos = field(signedData, 4);
    SignerInfosSet set = new SignerInfosSet();
    set.decode(infos);
    SignerInfo si = (SignerInfo) set.elements.get(0);
    assertEquals(1, set.elements.size());
    assertEquals(1, si.version.value);
    assertEquals(SHA256, si.digestAlgorithm.oid.value);
    // A 2048-bit RSA signature is 256 bytes.
    assertEquals(256, si.signature.content.length);
    assertArrayEquals(infos, encode(set));
  }

  @Test
  public void pkcs12CertBag() throws Exception {
    // This JDK property stores the certificate bag unencrypted, so the bag can be found in the raw
    // PKCS#12 bytes. It is cleared again right after the store so other tests are not affected.
    System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setCertificateEntry("c", cert);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ks.store(out, "secret".toCharArray());
    System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
    byte[] p12 = out.toByteArray();
    byte[] bagOid = new Oid("1.2.840.113549.1.9.22.1").getDER();
    int at = 0;
    while (!Arrays.equals(bagOid, Arrays.copyOfRange(p12, at, at + bagOid.length))) at++;
    // Takes the bag as starting four bytes before its certificate-type OID. That assumes a
    // SEQUENCE header with a two-byte long-form length, read from the two bytes just before the
    // OID.
    byte[] bag = new byte[4 + (((p12[at - 2] & 255) << 8) | (p12[at - 1] & 255))];
    System.arraycopy(p12, at - 4, bag, 0, bag.length);
    PkcsContentParser parser = new PkcsContentParser();
    parser.decode(bag);
    assertArrayEquals(cert.getEncoded(), parser.content.element.content);
    assertArrayEquals(bag, encode(parser));
    // A bag whose certificate-type OID differs from the X.509 one re-encodes fine but fails to
    // decode with 224.
    parser.contentType.value = "1.2.840.113549.1.9.22.2";
    assertEquals(224, code(new PkcsContentParser(), encode(parser)));
  }

  @Test
  public void rsaKeyFromPkcs8AndPkcs1() throws Exception {
    byte[] pkcs8 = key.getEncoded();
    DerReader r = new DerReader(pkcs8);
    // Skips the PKCS#8 version and algorithm fields; the octet string that follows holds the
    // PKCS#1 RSAPrivateKey.
    r.enterSequence();
    r.skipElement();
    r.skipElement();
    byte[] pkcs1 = r.readBytes();
    for (byte[] der : new byte[][] {pkcs8, pkcs1}) {
      // Both the PKCS#8 and the bare PKCS#1 form must give every CRT component of the key; the
      // password is not needed for unencrypted input.
      EncryptedRsaKey k = new EncryptedRsaKey(der, "pw");
      assertEquals(key.getModulus(), k.modulus);
      assertEquals(key.getPublicExponent(), k.publicExponent);
      assertEquals(key.getPrivateExponent(), k.privateExponent);
      assertEquals(key.getPrimeP(), k.prime1);
      assertEquals(key.getPrimeQ(), k.prime2);
      assertEquals(key.getPrimeExponentP(), k.primeExponent1);
      assertEquals(key.getPrimeExponentQ(), k.primeExponent2);
      assertEquals(key.getCrtCoefficient(), k.coefficient);
    }
    // An OCTET STRING instead of a SEQUENCE, the first 40 bytes of the PKCS#1 key, and a sequence
    // holding just an INTEGER 0 and an empty OCTET STRING all fail with 280.
    for (byte[] bad : new byte[][] {{4, 2, 1, 2}, Arrays.copyOf(pkcs1, 40), HEX.parseHex("3006020100040100")}) {
      try {
        new EncryptedRsaKey(bad, null);
        fail();
      } catch (CodedException e) {
        assertEquals(280, e.getCode());
      }
    }
  }

  @Test
  public void pssParametersWithDefaults() throws Exception {
    AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
    jdk.init(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    EncodedParameterSet p = new EncodedParameterSet();
    p.decode(jdk.getEncoded());
    assertEquals(SHA256, p.hashAlgorithm.oid.value);
    assertEquals(SHA256, p.maskGenAlgorithm.algorithm.oid.value);
    assertEquals(32, p.saltLength.value);
    assertEquals(1, p.trailerField.value);
    EncodedParameterSet defaults = new EncodedParameterSet();
    // An empty SEQUENCE takes the RSASSA-PSS defaults: SHA-1 for both the hash and MGF1, and a
    // salt of 20 bytes.
    defaults.decode(new byte[] {48, 0});
    assertEquals("1.3.14.3.2.26", defaults.hashAlgorithm.oid.value);
    assertEquals("1.3.14.3.2.26", defaults.maskGenAlgorithm.algorithm.oid.value);
    assertEquals(20, defaults.saltLength.value);
    jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
    // A salt of -1 takes the hash's output length. For SHA-512 that is 64 bytes, which the JDK
    // reads back from the encoding.
    jdk.init(encode(new EncodedParameterSet("2.16.840.1.101.3.4.2.3", SHA256, -1)));
    PSSParameterSpec spec = jdk.getParameterSpec(PSSParameterSpec.class);
    assertEquals("SHA-512", spec.getDigestAlgorithm());
    assertEquals("SHA-256", ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
    assertEquals(64, spec.getSaltLength());
    assertEquals(1, spec.getTrailerField());
    try {
      new EncodedParameterSet("1.2.3.4", SHA256, -1);
      fail();
    } catch (CodedException e) {
      assertTrue(e.getCause() instanceof UnknownAlgorithmException);
    }
  }

  @Test
  public void compositeIntegerAndLong() {
    // A SEQUENCE of INTEGER 5 and a six-byte INTEGER that is too wide for an int, so it is read by
    // the long codec.
    byte[] der = HEX.parseHex("300b020105020601000000fffe");
    CompositeBinaryDecoder c = new CompositeBinaryDecoder();
    c.decode(der);
    assertEquals(5, c.integerCodec.value);
    assertEquals(0x01000000fffeL, c.longCodec.value);
    c.integerCodec.value = -129;
    c.longCodec.value = 0;
    // -129 is encoded as the minimal two's-complement bytes ff 7f, and 0 as a single 00 byte.
    assertArrayEquals(HEX.parseHex("30070202ff7f020100"), encode(c));
    // The decoder refuses three inputs with 446: a trailing byte after the two integers, a missing
    // second integer, and a second integer whose content byte is cut off.
    assertEquals(446, code(new CompositeBinaryDecoder(), HEX.parseHex("3007020105020100ff")));
    assertEquals(446, code(new CompositeBinaryDecoder(), HEX.parseHex("3003020105")));
    assertEquals(446, code(new CompositeBinaryDecoder(), HEX.parseHex("30050201050201")));
  }

  @Test
  public void derLengthForms() {
    // Lengths up to 127 use the short form. Longer ones take 0x81, 0x82 or 0x83 followed by that
    // many length bytes. For example, 128 becomes 04 81 80.
    int[] lengths = {0, 127, 128, 255, 256, 65535, 65536};
    String[] headers = {"0400", "047f", "048180", "0481ff", "04820100", "0482ffff", "0483010000"};
    for (int i = 0; i < lengths.length; i++) {
      ContentElement e = new ContentElement();
      e.content = new byte[lengths[i]];
      byte[] der = encode(e);
      assertEquals(headers[i], HEX.formatHex(der, 0, der.length - lengths[i]));
      ContentElement back = new ContentElement();
      back.decode(der);
      assertEquals(lengths[i], back.content.length);
    }
    // The decoder refuses each of these with 446: the indefinite length, a long form that should
    // have been short, a non-minimal four-byte length, content shorter than its length, a missing
    // length, and a trailing byte.
    for (String bad : new String[] {"0480", "048101", "04840000000100", "0403aabb", "04", "0401aabb"}) {
      assertEquals(bad, 446, code(new ContentElement(), HEX.parseHex(bad)));
    }
  }
}
