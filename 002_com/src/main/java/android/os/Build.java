package android.os;

/**
 * stand-in for the Android build information that the JVM port of the HTTP client reads: this is no
 * Android device, so there is no API level (0) and the client leaves out its Android-only setup
 * (the JVM's SSL sockets send SNI on their own)
 */
public class Build {
	public static class VERSION {
		public static final int SDK_INT = 0;
	}
}
