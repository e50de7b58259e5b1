package GalviLin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts texts with a key, as Base64 of the salt, the IV and the cipher text. The types:
 * AES256 (AES-256-CBC, key = SHA-256 of the key text), AES256PK (AES-256-CBC, key from
 * PBKDF2-HMAC-SHA1 over a random salt), AES256PKNEW (AES-256-GCM, key from PBKDF2-HMAC-SHA256
 * over a random salt) and PASSWORD (the JDK's PBEWithHmacSHA256AndAES_256).
 */
public class Cryptor {
	/**
	 * The built-in key used when no OAuthEncryptKey is set. It is a hidden string: it is not held
	 * in this source, and StringUtils.decode refuses it, so runs set OAuthEncryptKey.
	 */
	public static final String DEFAULT_KEY = "";

	private static final int SALT_SIZE = 16;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String type;
	private char[] key;

	private Cryptor(String type, String key) {
		this.type = type;
		this.key = key.toCharArray();
	}

	/**
	 * A cryptor of the type (AES256, AES256PK, AES256PKNEW or PASSWORD, any case) with the key.
	 */
	public static Cryptor create(String type, String key) throws Exception {
		String t = type.toUpperCase();
		if (!t.equals("AES256") && !t.equals("AES256PK") && !t.equals("AES256PKNEW") && !t.equals("PASSWORD")) {
			throw new CryptoException("Unknown encryption type: " + type);
		}
		return new Cryptor(t, key);
	}

	public String getType() {
		return type;
	}

	public String encrypt(String text) throws Exception {
		byte[] salt = new byte[SALT_SIZE];
		RANDOM.nextBytes(salt);
		byte[] iv = new byte[type.equals("AES256PKNEW") ? 12 : 16];
		RANDOM.nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[salt.length + iv.length + data.length];
		System.arraycopy(salt, 0, out, 0, salt.length);
		System.arraycopy(iv, 0, out, salt.length, iv.length);
		System.arraycopy(data, 0, out, salt.length + iv.length, data.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * The text that encrypt gave the value; with a wrong key null (the padding or the GCM tag does
	 * not check) or, for the CBC types at times, unreadable text.
	 */
	public String decrypt(String value) throws Exception {
		byte[] in = Base64.getDecoder().decode(value.trim());
		int ivSize = type.equals("AES256PKNEW") ? 12 : 16;
		byte[] salt = Arrays.copyOfRange(in, 0, SALT_SIZE);
		byte[] iv = Arrays.copyOfRange(in, SALT_SIZE, SALT_SIZE + ivSize);
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(in, SALT_SIZE + ivSize, in.length - SALT_SIZE - ivSize);
			return new String(data, StandardCharsets.UTF_8);
		} catch (BadPaddingException ex) {
			return null;
		}
	}

	/**
	 * Clears the key; the cryptor is not used after.
	 */
	public void dispose() {
		Arrays.fill(key, '\0');
	}

	private Cipher cipher(int mode, byte[] salt, byte[] iv) throws Exception {
		Cipher c;
		if (type.equals("PASSWORD")) {
			SecretKey k = SecretKeyFactory.getInstance("PBEWithHmacSHA256AndAES_256").generateSecret(new PBEKeySpec(key));
			c = Cipher.getInstance("PBEWithHmacSHA256AndAES_256");
			c.init(mode, k, new PBEParameterSpec(salt, ITERATIONS, new IvParameterSpec(iv)));
		} else if (type.equals("AES256")) {
			byte[] k = MessageDigest.getInstance("SHA-256").digest(new String(key).getBytes(StandardCharsets.UTF_8));
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		} else {
			boolean gcm = type.equals("AES256PKNEW");
			SecretKeyFactory f = SecretKeyFactory.getInstance(gcm ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA1");
			byte[] k = f.generateSecret(new PBEKeySpec(key, salt, ITERATIONS, 256)).getEncoded();
			c = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(k, "AES"), gcm ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
		}
		return c;
	}
}
