/*
 * Supplies android.util.Log with no-op bodies: isLoggable always returns false and both d methods
 * log nothing.
 */
package android.util;

public class Log {
	public static final int DEBUG = 3;

	public static boolean isLoggable(String tag, int level) {
		return false;
	}

	public static int d(String tag, String msg) {
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return 0;
	}
}
