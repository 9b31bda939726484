package com.selvatix.gamepad.sdk.shell.update;

import java.util.concurrent.Executor;

public class UpdateComponent {

	/** Runs the task on the executor, or on a new thread when it is null. */
	protected void runTask(Runnable task, Executor executor) {
		if (null == executor) {
			new Thread(task).start();
		} else {
			executor.execute(task);
		}
	}
}
