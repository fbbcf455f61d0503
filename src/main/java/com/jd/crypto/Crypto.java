/*
 * Encrypts and decrypts UTF-8 text with DES in CBC mode with PKCS5 padding. Each method first
 * turns its string key into eight characters with padKey and uses one fixed IV held in a static
 * array. encrypt returns Base64 text and encryptToBytes returns raw bytes; decrypt reverses the
 * Base64 form and decryptBytes the raw form. Errors thrown inside the cipher calls are caught and
 * returned as an empty string or null.
 */
package com.jd.crypto;

import android.util.Base64;

import com.jd.integral2.StringUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	/**
	 * All four cipher methods use this as the IV, so a given key and text give the same output
	 * each time.
	 */
	private static byte[] iv = {1,2,3,4,5,6,7,8};


	/**
	 * The key is checked before padding, so padKey never yields null here; an empty key, or any
	 * cipher or encoding exception, returns an empty string.
	 */
	public static String encrypt(String cleartext,String seed) {
		if (StringUtil.isNotEmpty(seed)) {
			seed = padKey(seed);
			IvParameterSpec ips = new IvParameterSpec(iv);
			SecretKeySpec keySpec = new SecretKeySpec(seed.getBytes(),"DES");
			try {
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ips);
				byte [] clearBytes = cleartext.getBytes("utf-8");
				final byte[] encrypt = cipher.doFinal(clearBytes);
				// NO_WRAP keeps the Base64 text on one line, and the DEFAULT decoding in decrypt
				// accepts it.
				return Base64.encodeToString(encrypt, Base64.NO_WRAP);

			} catch (Exception e) {
				return "";
			}
		} else {
			return "";
		}

	}
	// Cuts the key to 8 characters or pads it with '*' up to 8; null when the key is empty
	public static String padKey(String key)
	{
		String padded = null;
		if (StringUtil.isNotEmpty(key)) {
			// For example "abc" becomes "abc*****" (count 5) and "abcdefghij" becomes "abcdefgh".
			int kl = key.length();
			if (kl > 8) {
				padded = key.substring(0, 8);
			} else {
				final int count = 8 - kl;
				final StringBuilder sb = new StringBuilder(key);
				for (int i = 0; i < count; i++) {
					sb.append("*");
				}
				padded = sb.toString();
			}
		}
		return padded;
	}
	/**
	 * Base64-decodes the input and decrypts it with the padded key; a wrong key or corrupt data
	 * makes doFinal throw, which yields an empty string.
	 */
	public static String decrypt(String encrypted,String seed) {
		seed = padKey(seed);
		byte [] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
		IvParameterSpec ips = new IvParameterSpec(iv);
		SecretKeySpec keySpec = new SecretKeySpec(seed.getBytes(),"DES");
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ips);

			byte [] bytes = cipher.doFinal(encryptedBytes);
			return new String(bytes, "utf-8");
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Follows the same steps as encrypt but returns the raw ciphertext, and null instead of an
	 * empty string when the key is empty or a cipher step fails.
	 */
	public static byte[] encryptToBytes(String cleartext,String seed) {
		seed = padKey(seed);
		if (StringUtil.isNotEmpty(seed)) {
			IvParameterSpec ips = new IvParameterSpec(iv);
			SecretKeySpec keySpec = new SecretKeySpec(seed.getBytes(),"DES");
			try {
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ips);
				byte [] clearBytes = cleartext.getBytes("utf-8");
				return cipher.doFinal(clearBytes);
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}

	}



	/**
	 * Counterpart of encryptToBytes. The whole body sits inside the try, so an empty key (padKey
	 * gives null) also ends as an empty string.
	 */
	public static String decryptBytes(final byte [] raw,final  String seed) {
		String sd = padKey(seed);
		try {
			IvParameterSpec ips = new IvParameterSpec(iv);
			SecretKeySpec keySpec = new SecretKeySpec(sd.getBytes(),"DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

			cipher.init(Cipher.DECRYPT_MODE, keySpec, ips);

			byte [] bytes = cipher.doFinal(raw);
			return new String(bytes, "utf-8");
		} catch (Exception e) {
			return "";
		}
	}


}
