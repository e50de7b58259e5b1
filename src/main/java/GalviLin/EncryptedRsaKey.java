/*
 * Decodes a DER-encoded RSA private key into the eight key integers held by RsaKeyBase, then
 * passes the password to applyPassword. The key may be bare or wrapped in an algorithm sequence
 * and an octet string. Decoding failures are reported as code280 errors.
 */
package GalviLin;

import java.math.BigInteger;

class EncryptedRsaKey extends RsaKeyBase {
    public EncryptedRsaKey(byte[] der, String keyPassword) {
        DerReader derReader = new DerReader(der);
        try {
            derReader.enterSequence();
            // The first element of the outer sequence is skipped unread, and any failure up to
            // here is reported as a wrong password.
            derReader.skipElement();
        } catch (Exception e) {
            throw new CodedException(ErrorCodes.code280, "Error decoding key: password was incorrect.");
        }
        der = derReader.readBytes();
        // A nested sequence means the key is wrapped; skip the wrapper and unpack the inner key
        if ((derReader.getTag() & 16) == 16) {
            DerReader algorithmReader = new DerReader(der);
            algorithmReader.skipElement();
            algorithmReader.skipElement();
            der = derReader.readBytes();
            // Tag bit 4 marks an octet string holding the inner key, which is parsed again and its
            // first element skipped.
            if ((derReader.getTag() & 4) == 4) {
                derReader = new DerReader(der);
                derReader.enterSequence();
                derReader.skipElement();
                der = derReader.readBytes();
            }
        }
        // Tag bit 2 must be set here, so that the current element is taken as the modulus integer.
        if ((derReader.getTag() & 2) != 2) {
            throw new CodedException(ErrorCodes.code280, "Unknown ASN.1 format for RSA key.");
        }
        try {
            // Sign value 1 reads each big-endian byte array as non-negative, so a leading high bit
            // does not make the value negative.
            this.modulus = new BigInteger(1, der);
            this.publicExponent = new BigInteger(1, derReader.readBytes());
            this.privateExponent = new BigInteger(1, derReader.readBytes());
            this.prime1 = new BigInteger(1, derReader.readBytes());
            this.prime2 = new BigInteger(1, derReader.readBytes());
            this.primeExponent1 = new BigInteger(1, derReader.readBytes());
            this.primeExponent2 = new BigInteger(1, derReader.readBytes());
            this.coefficient = new BigInteger(1, derReader.readBytes());
        } catch (Exception e2) {
            throw new CodedException(ErrorCodes.code280, "Error decoding key: password was incorrect.");
        }
        applyPassword(keyPassword);
    }
}
