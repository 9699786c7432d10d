package com.sybase.base.common;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts kept on the device (AES-128, CBC, PKCS5 padding).
 * The key is derived from a seed; encrypt writes Base64 text (a random 16-byte IV followed by the
 * ciphertext), which decrypt with the same seed reads back.
 */
public class Crypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private Crypt() {
	}

	/**
	 * Derives a 128-bit AES key from the seed: the first 16 bytes of its SHA-256 digest.
	 */
	public static byte[] getRawKey(byte[] seed) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return Arrays.copyOf(md.digest(seed), 16);
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(cleartext.getBytes(UTF8));
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeBytes(out);
	}

	/**
	 * Throws when the text is not Base64 or (almost always) when it was written with another seed.
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted);
		if (in.length < IV_LENGTH) {
			throw new IllegalArgumentException("Encrypted text is too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, IV_LENGTH));
		byte[] clear = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(clear, UTF8);
	}

	private static SecretKeySpec key(String seed) throws Exception {
		if (seed == null) {
			throw new IllegalArgumentException("No encryption seed");
		}
		return new SecretKeySpec(getRawKey(seed.getBytes(UTF8)), "AES");
	}
}
