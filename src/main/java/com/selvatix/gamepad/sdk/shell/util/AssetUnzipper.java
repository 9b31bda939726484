/*
 * Extracts a zip from the app's assets into a folder. It recreates directory entries and writes
 * each file entry through FileStreams, which makes any missing parent folders.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetUnzipper {

	/** Unpacks a zip of the app's assets into destDir, keeping the entries' paths. */
	public static void unzip(Context context, String assetPath, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(context.getAssets().open(assetPath));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String path = destDir + File.separator + entry.getName();
				if (entry.isDirectory()) {
					new File(path).mkdirs();
					continue;
				}
				OutputStream os = FileStreams.openOutput(path);
				try {
					// Copies only the current entry: the zip stream ends at each entry's end and
					// stays open for the next getNextEntry.
					StreamCopier.copy(zis, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
