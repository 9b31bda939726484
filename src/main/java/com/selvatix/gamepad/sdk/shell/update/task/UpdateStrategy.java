/*
 * One update step, run through execute with no arguments and no result.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

public interface UpdateStrategy {
	
	public void execute();
}
