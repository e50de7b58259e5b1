package GalviLin;

/**
 * Encrypts or decrypts a whole message.
 */
public interface CipherTransform {
  byte[] doFinal(byte[] inputBuffer, int inputOffset, int inputCount) throws Exception;
}
