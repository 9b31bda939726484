/*
 * One step of the update chain: each run takes the next strategy from the manager's queue and
 * executes it, or reports the end to the callback once the queue is empty.
 */
package com.selvatix.gamepad.sdk.shell.update;

import com.selvatix.gamepad.sdk.shell.util.ShellLog;
import com.selvatix.gamepad.sdk.shell.update.task.UpdateStrategy;

class UpdateTask implements Runnable {

	UpdateTask(UpdateManager updateManager) {
		this.owner = updateManager;
	}

	final UpdateManager owner;

	@Override
	public void run() {
		UpdateStrategy handler = owner.handlers.poll();
		if (null != handler) {
			ShellLog.log("run " + handler.getClass().getSimpleName());
			handler.execute();
		} else if (null != owner.callback) {
			owner.callback.onUpdateFinished();
		}
	}
}
