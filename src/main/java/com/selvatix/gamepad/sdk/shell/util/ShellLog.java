/*
 * Thin wrappers over android.util.Log that log at info, warning or error level under the tag the
 * tests filter on.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.util.Log;

public class ShellLog {

	private static final String TAG = "shell";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void logWarning(String msg) {
		Log.w(TAG, msg);
	}

	public static void logException(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
