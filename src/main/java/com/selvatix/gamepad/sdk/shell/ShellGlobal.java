/*
 * Holds the context the shell's static helpers read and posts tasks to the main thread's looper.
 */
package com.selvatix.gamepad.sdk.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ShellGlobal {

	public static Context mContext;

	public static void runOnMainThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
