/*
 * Posted to the main thread to show a download percentage from 0 to 100 as both dialog text and
 * bar; it is skipped when no dialog has been created yet.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

class ProgressTask implements Runnable {

	ProgressTask(VersionUpdater versionUpdater, int currentProgress) {
		this.owner = versionUpdater;
		this.progress = currentProgress;
	}
	
	final VersionUpdater owner;
	final int progress;
	
	@Override
	public void run() {
		if (null != owner.dialog)
		{
			owner.dialog.setMessage("正在更新："+progress+"%");
			owner.dialog.setMax(100);
			owner.dialog.setProgress(progress);
		}
	}

}
