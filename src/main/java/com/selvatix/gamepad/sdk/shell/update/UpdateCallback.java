/*
 * Hook that the update chain calls when its queue of steps is empty.
 */
package com.selvatix.gamepad.sdk.shell.update;

public interface UpdateCallback {

	void onUpdateFinished();
}
