/*
 * Checks the update server from a worker thread. It builds a keyed query from the configured URL
 * and the device's MAC address, then reads the JSON answer. Version, url, md5 and the download
 * mode go to the owning VersionUpdater. If something fails before a background download is chosen,
 * the thread restarts the update chain so the chain still reaches its end.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.FileStreams;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;
import com.selvatix.gamepad.sdk.shell.util.ShellLog;
import com.selvatix.gamepad.sdk.shell.update.UpdateManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UpdateCheckThread extends Thread {

	UpdateCheckThread(VersionUpdater versionUpdater) {
		this.owner = versionUpdater;
	}

	final VersionUpdater owner;

	@Override
	public void run() {
		// once the download goes on in the background, the chain has already gone on
		boolean background = false;
		try {
			String url = ShellEnv.getSettings(ShellGlobal.mContext).getString("kyx_update_url");
			// The id is the MAC address; appendMd5Key adds the key that the tests show the server
			// derives from the URL's host and path.
			String query = url + "?id=" + VersionUpdater.appendMd5Key(url, owner.getMacAddress());
			HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("kyx_update check refused: " + conn.getResponseCode());
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			FileStreams.transfer(conn.getInputStream(), answer);
			JSONObject json = new JSONObject(answer.toString("UTF-8"));
			ShellLog.log("kyx_update answer:" + json);
			boolean needsDownload = json.optBoolean("needsDownload");
			background = !needsDownload;
			owner.updateIfNewer(ShellGlobal.mContext, json.getInt("version"), json.optString("url"),
					json.optString("md5"), needsDownload);
		} catch (Throwable t) {
			ShellLog.logException(t);
			// When the answer asked for a background download, an error from updateIfNewer is only
			// logged, so the chain does not start a second time.
			if (!background) {
				UpdateManager.getInstance().startUpdate();
			}
		}
	}
}
