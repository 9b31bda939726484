/*
 * Copies bundled world archives from the mc_map asset folder into the external minecraftWorlds
 * folder, starting one CopyWorldThread for each archive not yet fully present. The threads are not
 * awaited: execute hands control back to UpdateManager right away, so copying overlaps later
 * steps. A failure to list the assets is only logged.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

import android.os.Environment;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.ShellLog;
import com.selvatix.gamepad.sdk.shell.update.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WorldCopier implements UpdateStrategy {

	@Override
	public void execute() {
		copyWorldsFromAssets();
		UpdateManager.getInstance().startUpdate();
	}

	private void copyWorldsFromAssets() {
		try {
			String[] worlds = ShellGlobal.mContext.getAssets().list("mc_map");
			if (null != worlds && worlds.length > 0) {
				for (String fileName : worlds) {
					if (!isWorldCopied("mc_map" + File.separator + fileName)) {
						ShellLog.log(fileName + ", 开始 拷贝");
						CopyWorldThread thread = new CopyWorldThread(this, "mc_map" + File.separator + fileName);
						thread.start();
					} else {
						ShellLog.log(fileName + ", 该zip已经拷贝");
					}
				}
			}
		} catch (IOException e) {
			ShellLog.logWarning(e.getMessage());
		}
	}

	/**
	 * Returns true only if the destination folder exists and every entry name in the archive
	 * already exists there; the first missing entry, or any read error, gives false. Example:
	 * entries world/ and world/level.dat with level.dat absent return false, while an empty
	 * archive in an existing folder returns true.
	 */
	@SuppressWarnings("resource")
	private boolean isWorldCopied(String assetPath) {
		boolean copied = false;
		String desMapPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "games"
				+ File.separator + "com.mojang" + File.separator + "minecraftWorlds";
		File desMapDir = new File(desMapPath);
		if (desMapDir.exists()) {
			try {
				InputStream is = ShellGlobal.mContext.getAssets().open(assetPath);
				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry entry = zis.getNextEntry();
				while (null != entry) {
					File desMapFile = new File(desMapPath + File.separator + entry.getName());
					if (!desMapFile.exists()) {
						zis.close();
						return copied;
					}

					entry = zis.getNextEntry();
				}


				zis.close();
				copied = true;
			} catch (IOException e) {
				ShellLog.logWarning(e.getMessage());
			}
		}

		return copied;
	}

}
