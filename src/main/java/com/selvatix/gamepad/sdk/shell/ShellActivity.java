/*
 * Start activity of the shell: it publishes itself as the shared context and registers the
 * callback that logs the version in use once the update chain says it is finished.
 */
package com.selvatix.gamepad.sdk.shell;

import android.app.Activity;
import android.os.Bundle;

import com.selvatix.gamepad.sdk.shell.update.UpdateCallback;
import com.selvatix.gamepad.sdk.shell.update.UpdateManager;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;
import com.selvatix.gamepad.sdk.shell.util.ShellLog;

public class ShellActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShellGlobal.mContext = this;
		UpdateManager.getInstance().setCallback(new UpdateCallback() {
			@Override
			public void onUpdateFinished() {
				ShellLog.log("update finished, version in use: " + ShellEnv.getCurrentVersion(ShellActivity.this));
			}
		});
	}
}
