package com.selvatix.gamepad.sdk.shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start here: runs the app's start Activity under Robolectric and prints the shell's log (README). */
@RunWith(RobolectricTestRunner.class)
public class StartShell {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Shell.start();
	}
}
