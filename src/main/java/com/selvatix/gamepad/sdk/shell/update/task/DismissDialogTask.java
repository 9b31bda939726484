/*
 * Hides the shared VersionUpdater progress dialog on the main thread; it does nothing if no dialog
 * exists or it is already hidden.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

class DismissDialogTask implements Runnable {

	DismissDialogTask(VersionUpdater versionUpdater) {
		this.owner = versionUpdater;
	}
	
	final VersionUpdater owner;
	
	@Override
	public void run() {
		// 不在提示下载
		if (null != owner.dialog && owner.dialog.isShowing())
		{
			owner.dialog.dismiss();
		}
	}

}
