package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

import dalvik.system.DexClassLoader;

public class DexLoader {

	private static DexClassLoader loader;

	/** Builds the game's class loader; while updating, a loader already built is replaced. */
	public static void loadDex(Context context, String dexPath, String dexDir, boolean updating) {
		if (null == loader || updating) {
			loader = new DexClassLoader(dexPath, dexDir, null, context.getClassLoader());
			ShellLog.log("dex loader built over " + dexPath);
		}
	}
}
