/*
 * Replacement for the Javelin utility package's string helpers.
 */
package com.javelindvd.bluray.utility;

public final class StringKit {

	private StringKit() {
	}

	/**
	 * Turns an ISO 639-2 code of three lower-case letters packed in the low 24 bits, first letter
	 * highest (0x656E67 is "eng"), into its letters; 0 gives "not specified", anything else
	 * "invalid".
	 */
	public static String languageCodeToString(int code) {
		if (code == 0) {
			return "not specified";
		}
		char[] letters = new char[3];
		for (int i = 0; i < 3; i++) {
			letters[i] = (char) ((code >>> (16 - 8 * i)) & 0xFF);
			if (letters[i] < 'a' || letters[i] > 'z') {
				return "invalid";
			}
		}
		return (code >>> 24) == 0 ? new String(letters) : "invalid";
	}
}
