package org.soltetec.torquevideo;

/**
 * Error log: writes the tag, the message and the stack trace to standard error.
 */
public class Log {

	public static void e(String tag, String message, Throwable t) {
		System.err.println(tag + ": " + message);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
