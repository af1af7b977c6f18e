package com.talrono.test.passwd.utils;

import com.talrono.test.hbase.utils.MD5DigestDemo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic encryption with fixed keys, so an encrypted row key can be computed again to find
 * its row.
 */
public class CryptHelper {

	private static final String KEY_NUMS = "7305918264";
	private static final byte[] KEY_CHARS = "talrono-passwd-k".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Each digit is shifted by the key digit at its position, so a numeric key stays numeric with
	 * the same length. Other characters are left as they are.
	 */
	public static String encryptKeyNums(String part) {
		if (part == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(part.length());
		for (int i = 0; i < part.length(); i++) {
			char c = part.charAt(i);
			if (c >= '0' && c <= '9') {
				int k = KEY_NUMS.charAt(i % KEY_NUMS.length()) - '0';
				c = (char) ('0' + (c - '0' + k) % 10);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Encrypts the text's bytes in the charset with AES and returns them as uppercase hex.
	 */
	public static String encryptChars(String part, String charset) throws UnsupportedEncodingException {
		byte[] bytes = part.getBytes(charset);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY_CHARS, "AES"));
			bytes = cipher.doFinal(bytes);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return MD5DigestDemo.byte2hex(bytes);
	}
}
