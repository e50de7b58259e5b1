package GalviLin;

import java.math.BigInteger;

/**
 * An RSA private key in its CRT form, with the password that protects it.
 */
class RsaKeyBase {
  BigInteger modulus;
  BigInteger publicExponent;
  BigInteger privateExponent;
  BigInteger prime1;
  BigInteger prime2;
  BigInteger primeExponent1;
  BigInteger primeExponent2;
  BigInteger coefficient;
  String password;

  void applyPassword(String password) {
    this.password = password;
  }
}
