package com.selvatix.gamepad.sdk.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selvatix.gamepad.sdk.shell.update.UpdateManager;
import com.selvatix.gamepad.sdk.shell.update.task.VersionUpdater;
import com.selvatix.gamepad.sdk.shell.util.DexLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the shell as a user would, on a fresh update chain, and the update-server stand-in. */
public final class Shell {

	public static final String URL = "http://127.0.0.1:18642/check";

	/** A fresh chain, as on a new start of the app, pointed at the given update server. */
	public static Application fresh(String url) throws Exception {
		Constructor<UpdateManager> c = UpdateManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		set(UpdateManager.class, "instance", c.newInstance());
		set(DexLoader.class, "loader", null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("kyx_update_url", url);
		ShellGlobal.mContext = app;
		ShadowLog.clear();
		return app;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts the start Activity and runs the main looper until the callback came; returns the shell's log. */
	public static List<String> start() throws Exception {
		Robolectric.buildActivity(ShellActivity.class).setup();
		waitFor(() -> count(log(), "update finished") > 0);
		idle(300);
		return log();
	}

	public static void idle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> log() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("shell")) {
			lines.add(item.msg);
		}
		return lines;
	}

	public static long count(List<String> log, String line) {
		return log.stream().filter(l -> l.contains(line)).count();
	}

	/** Starts stubs/UpdateServer.java on the tests' port and waits until it listens. */
	public static Process server(String... options) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/UpdateServer.java", "stubs/packages", "18642"));
		cmd.addAll(List.of(options));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	public static final File PACKAGE = new File("stubs/packages/2.zip");

	public static String md5(File file) throws Exception {
		return VersionUpdater.toHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
	}

	/** Waits up to 10 seconds for a condition that a background thread makes true. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(20);
		}
		return condition.getAsBoolean();
	}

	public static File versionFile(int version, String name) {
		return new File(ShellGlobal.mContext.getFilesDir(), "kyx_version/" + version + "/" + name);
	}
}
