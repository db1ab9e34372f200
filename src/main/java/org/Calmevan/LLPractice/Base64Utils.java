/*
 * Converts key bytes to and from Base64 text with Android's Base64, with no line breaks in the
 * text (NO_WRAP).
 */
package org.Calmevan.LLPractice;

import android.util.Base64;

/**
 * Base64 text for the AES keys.
 */
public class Base64Utils {
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
