package com.qihoo.safe.connect.util;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import com.qihoo.safe.connect.AppState;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding. The key is the
 * first 32 characters of a value derived from the application; encrypted
 * values are Base64 encoded.
 */
public class SimpleCrypto {
	private static final String secretKey = DeviceIdUtils.getDeviceHash(AppState.getInstance().application).substring(0, 32);

	/**
	 * Encrypts the UTF-8 bytes of the given text.
	 * 
	 * @param cleartext
	 *            The String to encrypt
	 * @return The encrypted bytes, Base64 encoded
	 * @throws UnsupportedEncodingException
	 */
	public static String encrypt(String cleartext) throws UnsupportedEncodingException {
		String seed = SimpleCrypto.secretKey;
		byte[] firstKey = "1234567890abcdef".getBytes("UTF-8");
		return Base64.encodeToString(encryptBytes(firstKey, seed.getBytes("UTF-8"), cleartext.getBytes("UTF-8")), Base64.DEFAULT);
	}

	/**
	 * Encrypt the given byte array with the AES cipher
	 * 
	 * @param ivBytes
	 *            The initialization vector
	 * @param key
	 *            The AES key
	 * @param cleartext
	 *            The byte array to encrypt
	 * @return an encrypted version of the clear byte array, or null on failure
	 */
	@SuppressLint("TrulyRandom")
	private static byte[] encryptBytes(byte[] ivBytes, byte[] key, byte[] cleartext) {
		byte[] result = null;
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			result = cipher.doFinal(cleartext);
		} catch (Exception e) {
			Logger.log("Connect.SimpleCrypto", Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Decodes the Base64 text and decrypts it.
	 * 
	 * @param encrypted
	 *            The encrypted form of the string
	 * @return The clear text form of the String
	 * @throws UnsupportedEncodingException
	 */
	public static String decrypt(String encrypted) throws UnsupportedEncodingException {
		byte[] firstKey = "1234567890abcdef".getBytes("UTF-8");
		byte[] enc = decryptBytes(firstKey, secretKey.getBytes("UTF-8"), Base64.decode(encrypted.getBytes("UTF-8"), Base64.DEFAULT));
		if (enc == null) {
			throw new IllegalArgumentException("Unable to decrypt value");
		}
		String result = new String(enc, "UTF-8");
		return result;
	}

	/**
	 * Decrypt the given byte array
	 * 
	 * @param ivBytes
	 *            The initialization vector
	 * @param key
	 *            The AES key
	 * @param encrypted
	 *            A byte array to decrypt
	 * @return A decrypted byte array, or null on failure
	 */
	private static byte[] decryptBytes(byte[] ivBytes, byte[] key, byte[] encrypted) {
		byte[] result = null;
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			result = cipher.doFinal(encrypted);
		} catch (Exception e) {
			Logger.log("Connect.SimpleCrypto", Log.getStackTraceString(e));
		}
		return result;
	}
}
