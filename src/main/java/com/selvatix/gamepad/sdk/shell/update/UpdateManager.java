/*
 * Keeps one shared manager that registers three update steps in order (world copy, version check,
 * resource load) and starts an UpdateTask through runTask on each startUpdate call; each step
 * calls startUpdate again when it finishes. It also holds an updating flag that ResourceUpdater
 * passes on when loading dex.
 */
package com.selvatix.gamepad.sdk.shell.update;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;
import com.selvatix.gamepad.sdk.shell.update.task.ResourceUpdater;
import com.selvatix.gamepad.sdk.shell.update.task.UpdateStrategy;
import com.selvatix.gamepad.sdk.shell.update.task.VersionUpdater;
import com.selvatix.gamepad.sdk.shell.update.task.WorldCopier;

import java.util.LinkedList;

public class UpdateManager extends UpdateComponent {
	
	private static UpdateManager instance = new UpdateManager();
	private UpdateManager() {
		handlers.add(new WorldCopier());
		handlers.add(new VersionUpdater());
		handlers.add(new ResourceUpdater());
	}
	
	public static UpdateManager getInstance() {
		return instance;
	}
	
	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * constructor adds to it, even though it is declared below.
	 */
	LinkedList<UpdateStrategy> handlers = new LinkedList<UpdateStrategy>();
	
	UpdateCallback callback;
	/**
	 * Storing a callback also starts an update at once, so each call starts another run.
	 */
	public void setCallback( UpdateCallback callback ) {
		this.callback = callback;
		
		startUpdate();
	}
	
    public void startUpdate() {
    	runTask( new UpdateTask(this), null );
	}

	public boolean isVersionMatched() {
		boolean versionMatched = 60224021 == ShellEnv.getAppVersionCode(ShellGlobal.mContext);
		return versionMatched;
	}

    private boolean updating;

    public boolean getUpdating() {
		return updating;
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

}
