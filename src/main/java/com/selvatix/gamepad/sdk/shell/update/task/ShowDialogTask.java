/*
 * Runs on the main thread and creates the shared VersionUpdater progress dialog on first use,
 * starting at 0% and not closing on outside touches, then shows it if hidden; ProgressTask and
 * DismissDialogTask later reuse that same instance.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

import android.app.ProgressDialog;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

class ShowDialogTask implements Runnable {

	ShowDialogTask(VersionUpdater versionUpdater) {
		this.owner = versionUpdater;
	}
	
	final VersionUpdater owner;
	
	@Override
	public void run() {
		if (null == owner.dialog)
		{
			owner.dialog = new ProgressDialog(ShellGlobal.mContext);
			owner.dialog.setMessage("正在更新：0%");
			owner.dialog.setTitle("更新");
			owner.dialog.setIndeterminate(false);
			owner.dialog.setCanceledOnTouchOutside(false);
		}
		
		if (null != owner.dialog && !owner.dialog.isShowing())
		{
			owner.dialog.show();
		}
	}

}
