/*
 * Robolectric tests of the start-up chain with no update server listening, so only the packaged
 * game and local files count. Each test resets the chain with Shell.fresh and sets up preferences
 * or files. It then runs Shell.start until the callback logs and checks the version folder,
 * preferences and log. The tests cover copying the worlds, first extraction, redoing a corrupt
 * update, keeping a newer version and the version-code match.
 */
package com.selvatix.gamepad.sdk.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.selvatix.gamepad.sdk.shell.update.UpdateManager;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Worlds and the game's resources, as the chain started by the app handles them (the server is down). */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdaterTest {

	@Test
	public void worldsAreCopiedThenSkippedAndCopiedAgainWhenAnEntryIsMissing() throws Exception {
		Shell.fresh(Shell.URL);
		File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
		Shell.start();
		for (String world : new String[] {"FirstWorld", "SecondWorld"}) {
			assertTrue(Shell.waitFor(() -> new File(worlds, world + "/levelname.txt").length() > 0
					&& new File(worlds, world + "/level.dat").length() > 0));
		}
		// Deleting one file of the second world must make only that world's zip be copied again,
		// while the first is logged as already copied.
		File missing = new File(worlds, "SecondWorld/levelname.txt");
		missing.delete();
		Shell.fresh(Shell.URL);
		List<String> log = Shell.start();
		assertTrue(log.contains("FirstWorld.zip, 该zip已经拷贝"));
		assertTrue(log.contains("SecondWorld.zip, 开始 拷贝"));
		assertTrue(Shell.waitFor(() -> missing.length() > 0));
	}

	@Test
	public void firstStartUnpacksThePackagedGameAndLoadsItsDex() throws Exception {
		Application app = Shell.fresh(Shell.URL);
		List<String> log = Shell.start();
		// On first start version 1 is the packaged game: its update file must equal res.zip and
		// match the packaged md5.
		File update = Shell.versionFile(1, "update");
		assertEquals(1, ShellEnv.getCurrentVersion(app));
		assertEquals(Shell.md5(update), ShellEnv.getCurrentMd5(app));
		assertEquals(ShellEnv.getPackagedMd5(app), ShellEnv.getCurrentMd5(app));
		assertArrayEquals(Files.readAllBytes(update.toPath()), Files.readAllBytes(Shell.versionFile(1, "res.zip").toPath()));
		// The kyx_data asset starts with classes.dex, whose bytes must equal the dex extracted for
		// version 1.
		ZipInputStream zip = new ZipInputStream(app.getAssets().open("kyx_data"));
		assertEquals("classes.dex", zip.getNextEntry().getName());
		assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(Shell.versionFile(1, "classes.dex").toPath()));
		assertEquals(1, app.getSharedPreferences("kyx_shell", 0).getInt("extracted", 0));
		assertTrue(log.contains("dex loader built over " + Shell.versionFile(1, "classes.dex")));
	}

	@Test
	public void corruptUpdateIsUnpackedAgain() throws Exception {
		Application app = Shell.fresh(Shell.URL);
		// The preferences claim version 1 with the packaged md5, but the file holds other bytes,
		// so the md5 check must fail and the package be unpacked again.
		ShellEnv.saveVersion(1);
		ShellEnv.saveMd5(ShellEnv.getPackagedMd5(app));
		File update = Shell.versionFile(1, "update");
		update.getParentFile().mkdirs();
		Files.write(update.toPath(), "broken".getBytes());
		Shell.start();
		assertEquals(ShellEnv.getPackagedMd5(app), Shell.md5(update));
	}

	@Test
	public void newerVersionInUseIsKept() throws Exception {
		Application app = Shell.fresh(Shell.URL);
		File update = Shell.versionFile(2, "update");
		update.getParentFile().mkdirs();
		// Version 2 with its real md5 is newer than the packaged 1, so it must be kept and no
		// version 1 folder written.
		Files.copy(Shell.PACKAGE.toPath(), update.toPath());
		ShellEnv.saveVersion(2);
		ShellEnv.saveMd5(Shell.md5(update));
		Shell.start();
		assertEquals(2, ShellEnv.getCurrentVersion(app));
		assertFalse(Shell.versionFile(1, "update").exists());
		assertTrue(Shell.versionFile(2, "classes.dex").exists());
	}

	@Test
	public void versionMatchesOnlyTheShippedVersionCode() throws Exception {
		Application app = Shell.fresh(Shell.URL);
		assertTrue(UpdateManager.getInstance().isVersionMatched());
		// Changing the installed version code to 1 must make isVersionMatched false.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
		assertFalse(UpdateManager.getInstance().isVersionMatched());
	}
}
