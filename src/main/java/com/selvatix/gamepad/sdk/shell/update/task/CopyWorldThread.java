/*
 * Unzips one world archive from the app's assets into the minecraftWorlds folder under external
 * storage, on its own thread; an IOException is only printed, so the starter gets no signal of
 * failure.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

import android.os.Environment;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.AssetUnzipper;

import java.io.File;
import java.io.IOException;

class CopyWorldThread extends Thread {

	public CopyWorldThread(WorldCopier worldCopier, String zipPath) {
		super();
		this.owner = worldCopier;
		this.zipPath = zipPath;
	}

	final WorldCopier owner;
	
	private String zipPath;
	
	@Override
	public void run() {
		// This is the same folder that WorldCopier.isWorldCopied checks against.
		String desMapPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "games"
				+ File.separator + "com.mojang" + File.separator + "minecraftWorlds";

		try {
			AssetUnzipper.unzip(ShellGlobal.mContext, zipPath, desMapPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
