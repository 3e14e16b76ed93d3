/*
 * Replacement for the Javelin utility package's debug output, printing to standard output.
 */
package com.javelindvd.bluray.utility;

public final class Debug {

	private Debug() {
	}

	/** Prints "tag: message"; the level is not filtered. */
	public static void log(String tag, int level, String message) {
		System.out.println(tag + ": " + message);
	}

	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
	}

	/** Returns the string in double quotes, or "null". */
	public static String quote(String s) {
		return s == null ? "null" : "\"" + s + "\"";
	}
}
