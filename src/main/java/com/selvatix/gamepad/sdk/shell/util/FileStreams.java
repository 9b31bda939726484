package com.selvatix.gamepad.sdk.shell.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStreams {

	/** Opens the file for writing, making its parent folders. */
	public static OutputStream openOutput(String path) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if (null != dir) {
			dir.mkdirs();
		}
		return new FileOutputStream(file);
	}

	/** Copies all bytes, then closes both streams. */
	public static void transfer(InputStream is, OutputStream os) throws IOException {
		try {
			StreamCopier.copy(is, os);
		} finally {
			try {
				is.close();
			} finally {
				os.close();
			}
		}
	}
}
