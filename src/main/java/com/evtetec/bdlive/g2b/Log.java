/*
 * Console logging helper: print writes a line to standard output, printError writes a stack trace,
 * and isEnabled always returns false.
 */
package com.evtetec.bdlive.g2b;

final class Log {

	private static final Log INSTANCE = new Log();

	static final Log getInstance() {
		return INSTANCE;
	}

	static boolean isEnabled() {
		return false;
	}

	static void print(String s) {
		System.out.println(s);
	}

	static void printError(Throwable e) {
		e.printStackTrace();
	}

	private Log() {
	}

}
