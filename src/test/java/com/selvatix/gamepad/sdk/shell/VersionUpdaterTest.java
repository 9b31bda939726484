/*
 * Tests the version check against an update server started from stubs/ on port 18642, or against a
 * JDK HttpServer built inside the test. The cases are a foreground download with its progress
 * dialog, a failing download, a background download, a recent check marker, a newer package
 * already on disk and the key the server demands. After each test the server process is destroyed
 * and awaited, so the port is free for the next.
 */
package com.selvatix.gamepad.sdk.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;

import com.selvatix.gamepad.sdk.shell.update.task.VersionUpdater;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The version check against the update-server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdaterTest {

	/**
	 * The server process of the current test, or null when the test starts none.
	 */
	private Process server;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void newerVersionIsDownloadedWithProgressThenExtracted() throws Exception {
		server = Shell.server();
		Application app = Shell.fresh(Shell.URL);
		List<String> log = Shell.start();
		assertEquals(1, Shell.count(log, "update finished"));
		// The server offers 2.zip, so after the download version 2 is in use, its md5 is saved and
		// the temporary file is gone.
		assertEquals(2, ShellEnv.getCurrentVersion(app));
		assertEquals(Shell.md5(Shell.PACKAGE), ShellEnv.getCurrentMd5(app));
		assertEquals(Shell.md5(Shell.PACKAGE), Shell.md5(Shell.versionFile(2, "update")));
		assertFalse(Shell.versionFile(2, "updatetemp").exists());
		assertTrue(Shell.versionFile(2, "classes.dex").exists());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog's last message must show 100%, and the dialog must be closed.
		assertEquals("正在更新：100%", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void failedDownloadClosesTheDialogAndTheChainGoesOn() throws Exception {
		HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 18643), 0);
		// The answer points the download at port 18644, where nothing listens, so the download
		// fails; the dialog must still close and version 1 stay.
		byte[] answer = "{\"version\":2,\"url\":\"http://127.0.0.1:18644/2.zip\",\"md5\":\"\",\"needsDownload\":true}".getBytes();
		check.createContext("/check", exchange -> {
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		check.start();
		try {
			Application app = Shell.fresh("http://127.0.0.1:18643/check");
			assertEquals(1, Shell.count(Shell.start(), "update finished"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(1, ShellEnv.getCurrentVersion(app));
		} finally {
			check.stop(0);
		}
	}

	@Test
	public void backgroundDownloadLetsTheChainGoOn() throws Exception {
		server = Shell.server("background");
		Application app = Shell.fresh(Shell.URL);
		assertEquals(1, Shell.count(Shell.start(), "update finished"));
		// In background mode no dialog appears and the callback comes before version 2 is saved,
		// so the test waits for it.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(Shell.waitFor(() -> ShellEnv.getCurrentVersion(app) == 2));
		assertTrue(Shell.versionFile(2, "update").exists());
	}

	@Test
	public void checkWithinFourHoursDoesNotAskTheServer() throws Exception {
		server = Shell.server();
		Application app = Shell.fresh(Shell.URL);
		File marker = new File(ShellEnv.getVersionRoot(), "checkupdate");
		marker.getParentFile().mkdirs();
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(marker))) {
			// A marker holding a time one minute ago must count as a recent check, so the server
			// is not asked and version 1 stays.
			dos.writeLong(System.currentTimeMillis() - 60 * 1000);
		}
		assertTrue(Shell.start().contains("kyx_update check:false"));
		assertEquals(1, ShellEnv.getCurrentVersion(app));
	}

	@Test
	public void newerVersionOnDiskIsTakenWithoutDownload() throws Exception {
		server = Shell.server();
		Application app = Shell.fresh(Shell.URL);
		File update = Shell.versionFile(2, "update");
		update.getParentFile().mkdirs();
		// A copy of 2.zip already stored as version 2's update must be taken without a download.
		Files.copy(Shell.PACKAGE.toPath(), update.toPath());
		List<String> log = Shell.start();
		assertTrue(log.contains("kyx_update local have"));
		assertFalse(log.contains("kyx_update download"));
		assertEquals(2, ShellEnv.getCurrentVersion(app));
	}

	@Test
	public void serverAcceptsOnlyTheKeyTheAppMakes() throws Exception {
		server = Shell.server();
		assertEquals(200, code(Shell.URL + "?id=" + VersionUpdater.appendMd5Key(Shell.URL, "device")));
		// Only the key from appendMd5Key is accepted: a plain md5 of the id, or no key, gets 403.
		assertEquals(403, code(Shell.URL + "?id=device&key=" + VersionUpdater.md5Hex("device", "UTF-8")));
		assertEquals(403, code(Shell.URL + "?id=device"));
		// signed for another host than the server's own: refused, and the chain still ends once
		Application app = Shell.fresh("http://localhost:18642/check");
		assertEquals(1, Shell.count(Shell.start(), "update finished"));
		assertEquals(1, ShellEnv.getCurrentVersion(app));
	}

	private static int code(String url) throws Exception {
		// Only the response code is read; the body is left unread.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
