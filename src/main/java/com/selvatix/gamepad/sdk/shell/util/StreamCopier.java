/*
 * Copies an input stream to its end in 8 KB chunks. Neither stream is closed, so callers own both.
 */
package com.selvatix.gamepad.sdk.shell.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {

	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}
}
