/*
 * Checks both CryptHelper encryptions. encryptKeyNums turns an 11-digit key into a different 11
 * digits, gives the same output on each call, passes non-digits through and maps null to null.
 * encryptChars gives uppercase hex that repeats for the same input and differs between gbk and
 * utf-8 bytes.
 */
package com.talrono.test.passwd.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class CryptHelperTest {

	@Test
	public void keyNumsStayDigitsOfSameLengthAndRepeat() {
		String enc = CryptHelper.encryptKeyNums("00000000831");
		assertNotEquals("00000000831", enc);
		assertTrue(enc.matches("[0-9]{11}"));
		assertEquals(enc, CryptHelper.encryptKeyNums("00000000831"));
		assertEquals("-", CryptHelper.encryptKeyNums("-"));
		assertNull(CryptHelper.encryptKeyNums(null));
	}

	@Test
	public void charsRepeatAsHexAndDependOnCharset() throws Exception {
		String gbk = CryptHelper.encryptChars("你好|1", "gbk");
		assertTrue(gbk.matches("[0-9A-F]+"));
		assertEquals(gbk, CryptHelper.encryptChars("你好|1", "gbk"));
		assertNotEquals(gbk, CryptHelper.encryptChars("你好|1", "utf-8"));
	}

	/**
	 * An unknown charset fails in getBytes before the cipher runs, so UnsupportedEncodingException
	 * reaches the caller unwrapped.
	 */
	@Test(expected = UnsupportedEncodingException.class)
	public void unknownCharsetThrows() throws Exception {
		CryptHelper.encryptChars("abc", "no-such-charset");
	}
}
