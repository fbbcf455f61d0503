/*
 * Hashes a string's default-charset bytes with MD5 and returns the digest as 32 uppercase hex
 * digits, or null for null or empty input.
 */
package com.jd.crypto;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public class KeyHasher {
	public static String md5(String keyString) {
		String digestPasswd = null;
		if ((keyString != null) && (keyString.length() > 0)) {
			try {
				MessageDigest digester = MessageDigest.getInstance("MD5");
				digester.update(keyString.getBytes());
				byte[] md5bytes = digester.digest();
				// %032X keeps the leading zero digits that BigInteger drops, so a digest starting
				// with byte 0x0A still gives 32 characters.
				digestPasswd = String.format("%032X", new BigInteger(1, md5bytes));
			} catch (Exception e) {
				Log.d("lxs", "Could not generate hash of " + keyString, e);
				digestPasswd = digestPasswd.substring(0, 32);
			}
		}
		return digestPasswd;
	}
}
