/*
 * Reads the shell's settings and state. The manifest meta-data gives the update URL and the
 * packaged game's version and md5. The private preferences hold the version in use, its md5 and
 * the version last extracted. Every path sits under files/kyx_version/<current version>, so the
 * paths move as soon as saveVersion commits a new number. Several methods read
 * ShellGlobal.mContext, which must be set first.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.update.task.VersionUpdater;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ShellEnv {

	private static final String PREFS = "kyx_shell";

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ShellLog.logException(e);
			// An unknown package yields 0 instead of failing.
			return 0;
		}
	}

	/** The app's manifest meta-data: the packaged game and the update server. */
	public static Bundle getSettings(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// Unlike getAppVersionCode, a missing package here is fatal.
			throw new IllegalStateException(e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getVersionRoot() {
		return ShellGlobal.mContext.getFilesDir().getPath() + "/kyx_version";
	}

	/** The version in use; 0 while none is saved. */
	public static int getCurrentVersion(Context context) {
		return prefs(context).getInt("version", 0);
	}

	public static String getCurrentMd5(Context context) {
		return prefs(context).getString("md5", null);
	}

	public static void saveVersion(int version) {
		// commit writes synchronously, so the paths derived from the version see the new number
		// right away.
		prefs(ShellGlobal.mContext).edit().putInt("version", version).commit();
	}

	public static void saveMd5(String md5) {
		prefs(ShellGlobal.mContext).edit().putString("md5", md5).commit();
	}

	public static String getUpdateRoot() {
		// For example, version 2 gives <files dir>/kyx_version/2.
		return getVersionRoot() + "/" + getCurrentVersion(ShellGlobal.mContext);
	}

	public static int getPackagedVersion(Context context) {
		// Bundle.getInt gives 0 when the key is absent.
		return getSettings(context).getInt("kyx_version");
	}

	public static String getPackagedMd5(Context context) {
		return getSettings(context).getString("kyx_md5");
	}

	public static boolean checkMd5(String path, String md5) {
		try (InputStream is = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			// Compares hex digests ignoring case; a read error or a null md5 gives false.
			return VersionUpdater.toHex(digest.digest()).equalsIgnoreCase(md5);
		} catch (Exception e) {
			ShellLog.logException(e);
			return false;
		}
	}

	public static String getResZipPath(Context context) {
		return getUpdateRoot() + "/res.zip";
	}

	public static String getDexPath(Context context) {
		return getUpdateRoot() + "/classes.dex";
	}

	public static String getDexDir(Context context) {
		return getUpdateRoot() + "/dex";
	}

	/** Records which version's resources and dex were extracted. */
	public static void markExtracted() {
		prefs(ShellGlobal.mContext).edit().putInt("extracted", getCurrentVersion(ShellGlobal.mContext)).commit();
	}
}
