/*
 * Static helpers for the protocol: ints are read and written low byte first, e.g. bytes 01 02 00
 * 00 give 513, and the short forms keep only the low 16 bits. decompress inflates a zlib stream in
 * 4 KB steps, and encrypt and decrypt run AES with PKCS5 padding keyed by the ASCII bytes of a
 * string.
 */
package com.ralretix.itrace.communication;

import com.ralretix.itrace.util.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Little-endian conversions, hex, zlib and AES for the Hydra protocol
public class Helper {
	public static int byteArrayToInt(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	public static int byteArrayToShort(byte[] b, int off) {
		// No sign extension is applied, so the result is always 0 to 65535.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	/**
	 * Writes the low 32 bits low byte first; shortToByteArray below keeps only the low 16.
	 */
	public static byte[] intToByteArray(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static byte[] shortToByteArray(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public static String byteArrayToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// Inflate a zlib stream, an empty array if it is broken
	public static byte[] decompress(byte[] zlib) {
		Inflater inflater = new Inflater();
		inflater.setInput(zlib);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Stops on a truncated stream or one that needs a preset dictionary, where inflate
				// would keep returning 0 and the loop would never end; the bytes inflated so far
				// are returned.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			Logger.LOGE("HELPER", "Decompress failed:" + e.getMessage());
			return new byte[0];
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	public static byte[] encrypt(String key, byte[] d) throws GeneralSecurityException {
		return aes(Cipher.ENCRYPT_MODE, key, d);
	}

	public static byte[] decrypt(String key, byte[] d) throws GeneralSecurityException {
		return aes(Cipher.DECRYPT_MODE, key, d);
	}

	private static byte[] aes(int mode, String key, byte[] d) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's ASCII bytes must be 16, 24 or 32 long for AES, otherwise init throws an
		// InvalidKeyException.
		c.init(mode, new SecretKeySpec(key.getBytes(Charset.forName("US-ASCII")), "AES"));
		return c.doFinal(d);
	}
}
