/*
 * Checks the chain's order on start with no server: the world copier, version updater and resource
 * updater each log their run before the one finished callback, which reports version 1.
 */
package com.selvatix.gamepad.sdk.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {

	/** The server is down here: the chain runs all three handlers and then calls back once. */
	@Test
	public void startRunsTheChainThenCallsBackOnce() throws Exception {
		Shell.fresh(Shell.URL);
		List<String> log = Shell.start();
		int world = log.indexOf("run WorldCopier");
		int version = log.indexOf("run VersionUpdater");
		int resource = log.indexOf("run ResourceUpdater");
		int done = log.indexOf("update finished, version in use: 1");
		// Passing the log as the message shows the whole log when the order is wrong.
		assertTrue(log.toString(), 0 <= world && world < version && version < resource && resource < done);
		assertEquals(1, Shell.count(log, "update finished"));
	}
}
