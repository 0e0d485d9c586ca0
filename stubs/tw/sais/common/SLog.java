/*
 * Stand-in for the maker's shared library, which no registry serves: logging through android.util.Log.
 */
package tw.sais.common;

import android.util.Log;

public class SLog {
	private static final String TAG = "sais";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}

	public static void w(String message, Throwable t) {
		Log.w(TAG, message, t);
	}
}
