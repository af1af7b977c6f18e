/*
 * Checks that md5Digest returns the MD5 of a string as 32 uppercase hex characters. It also checks
 * that isValidate matches a raw 16-byte digest against text, true for abc and false for abd.
 */
package com.talrono.test.hbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

public class MD5DigestDemoTest {

	@Test
	public void digestsAsUppercaseHexAndValidatesRawDigest() throws Exception {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5DigestDemo.md5Digest("abc"));
		byte[] raw = MessageDigest.getInstance("MD5").digest("abc".getBytes());
		assertTrue(MD5DigestDemo.isValidate(raw, "abc"));
		assertFalse(MD5DigestDemo.isValidate(raw, "abd"));
	}
}
