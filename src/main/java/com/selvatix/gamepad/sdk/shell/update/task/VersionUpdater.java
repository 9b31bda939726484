/*
 * Checks for a newer resource package at most once every four hours, using a timestamp file; when
 * a check is due it starts UpdateCheckThread, otherwise it hands control back to UpdateManager.
 * updateIfNewer and downloadVersion either reuse a local package whose MD5 matches, or stream the
 * URL to a temp file, rename it into the version folder and save the version and checksum.
 * Progress uses a dialog field that three main-thread tasks share, and static helpers build an
 * MD5-signed device parameter.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;
import com.selvatix.gamepad.sdk.shell.util.ShellLog;
import com.selvatix.gamepad.sdk.shell.update.UpdateManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;

public class VersionUpdater implements UpdateStrategy {

	@Override
	public void execute() {

		boolean checked = needsCheck();
    	ShellLog.log( "kyx_update check:" + checked );
        if( checked == true ) {

        	// The time is recorded before the check starts, so a check that fails still waits the
        	// full interval before the next try.
        	recordCheckTime();
        	UpdateCheckThread thread = new UpdateCheckThread(this);
        	thread.start();

		} else {
			UpdateManager.getInstance().startUpdate();
		}

	}
	
	/**
	 * Returns true when the marker file is missing or unreadable, or when its stored time is more
	 * than 14,400,000 ms (four hours) old. Example: stored 1,000 and now 14,401,001 give
	 * 14,400,001, so true; a clock moved backwards gives a negative interval and false.
	 */
	private boolean needsCheck() {
        String checkFile = ShellEnv.getVersionRoot() + "/checkupdate";
        
        File marker = new File( checkFile );
        if( marker == null || marker.exists() == false ) {
        	return true;
        }

    	DataInputStream dis = null;
        try {
            dis = new DataInputStream( new FileInputStream( marker ) );
            long lastTime = dis.readLong();
            long now = System.currentTimeMillis();
            
            long interval = now - lastTime;
            if ( interval > 4 * 60 * 60 * 1000 ) {
            	return true;
            }
            return false;
        }
        catch (Throwable t) {
        	t.printStackTrace();
        }
        finally {
            if( dis != null ) {
            	try {
					dis.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
            }
        }
        return true;
    }
	
	private void recordCheckTime() {
    	DataOutputStream dos = null;
        try {
        	String checkFile = ShellEnv.getVersionRoot() + "/checkupdate";
            File marker = new File( checkFile );
            
            File markerDir = marker.getParentFile();
            if( markerDir.exists() == false ) markerDir.mkdirs();
            
            dos = new DataOutputStream( new FileOutputStream( marker ) );
            // Written with writeLong so that needsCheck can read it back with readLong; the two
            // formats must stay matched.
            dos.writeLong( System.currentTimeMillis() );
        }
        catch (Throwable t) {
        	t.printStackTrace();
        }
        finally {
            if( dos != null ) {
            	try {
					dos.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
            }
        }
    }

	
	ProgressDialog dialog;
	
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHex(byte[] data) {
		StringBuilder r = new StringBuilder(data.length * 2);
		for (int i=0; i < data.length; i++) {
			// Masking before the shift keeps the sign of negative bytes out of the index. Example:
			// byte 0xF1 gives 'f' then '1'.
			r.append(HEX_DIGITS[(data[i] & 0xf0) >>> 4]);
			r.append(HEX_DIGITS[data[i] & 0x0f]);
		}
		return r.toString();
	}
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the given charset, or an empty string
	 * if encoding or hashing throws.
	 */
	public static String md5Hex(String str, String charset) {
		String s = "";
		try {
			byte bstr[] = str.getBytes(charset);
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(bstr);
			byte[] bts = mdTemp.digest();
			s = toHex(bts);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return s;
	}
	
	/**
	 * Returns deviceId followed by &key= and MD5(MD5(host + path) + deviceId), leaving out the
	 * scheme, port and query. If the URL does not parse, deviceId comes back unchanged.
	 */
	public static String appendMd5Key(String url, String deviceId) {
		try {
			URI uri = new URI(url);

			StringBuilder sb = new StringBuilder();
			sb.append(uri.getHost());
			sb.append(uri.getPath());
			String md5Str = md5Hex(sb.toString(), "UTF-8");
			String md5Key = md5Hex(md5Str + deviceId, "UTF-8");

			StringBuilder builder = new StringBuilder();
			builder.append(deviceId);
			builder.append("&key=");
			builder.append(md5Key);
			deviceId = builder.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return deviceId;
	}
	
	/**
	 * Returns an empty string if any lookup throws; otherwise the WifiInfo value is passed through
	 * as is.
	 */
	final String getMacAddress() {
		String macAddress = "";
		try {
			WifiManager wifiManager = (WifiManager) ShellGlobal.mContext.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return macAddress;
    }
	
	public void updateIfNewer(Context context, int version, String url, String checksum, boolean needsDownload) {
		// Only a strictly higher remote version with a non-empty URL is downloaded. Example:
		// remote 12 against saved 11 downloads, while 11 against 11 moves straight to the next
		// step.
		if (version > ShellEnv.getCurrentVersion(context)) {
	    	ShellLog.log( "kyx_update version low" );
			if (!TextUtils.isEmpty(url)) {
				downloadVersion(version, url, checksum, needsDownload);
			} else {
				UpdateManager.getInstance().startUpdate();
			}
		} else {
			UpdateManager.getInstance().startUpdate();
		}
	}
	
	/**
	 * 下载新版本
	 * 1. 检查本地是否有，有的话检查checksum
	 * 2. 下载
	 */
	private void downloadVersion(int version, String url, String checksum, boolean needsDownload) {
		InputStream is = null;
		OutputStream os = null;
		String versionDir;
		File versionFile;
		File tempFile;
		
		try {
			versionDir = ShellEnv.getVersionRoot() + "/" + version + "/update";
			versionFile = new File(versionDir);
			if (versionFile.exists()) {
				ShellLog.log( "kyx_update version file exists" );
				boolean md5MatchOld = ShellEnv.checkMd5(versionDir, checksum);
		    	ShellLog.log( "kyx_update check md5:" + md5MatchOld );
				if (md5MatchOld) {
			    	ShellLog.log( "kyx_update local have" );
					ShellEnv.saveVersion(version);
					ShellEnv.saveMd5(checksum);
					UpdateManager.getInstance().startUpdate();
					return;
				}
			}
			
			// 展示一个进度条
			if (!needsDownload) {
				UpdateManager.getInstance().startUpdate();
			} else {
				showProgress();
			}

	    	ShellLog.log( "kyx_update download" );
			final int BUFFER_SIZE = 1024;
			String tempFilePath = ShellEnv.getVersionRoot() + "/" + version + "/updatetemp";
			HttpURLConnection conn = (HttpURLConnection)(new URL(url).openConnection());
			/* 显示下载的百分比 */
			long contentSize = conn.getContentLength();
			tempFile = new File(tempFilePath);
			File dir = tempFile.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
	        is = conn.getInputStream();
	        os = new FileOutputStream(tempFile);
			byte data[] = new byte[BUFFER_SIZE];
			double val = 0;
			long written = 0;
			int rsize = 0;
			while ((rsize = is.read(data)) != -1) {
				os.write(data, 0, rsize);
				// getContentLength gives -1 when the size is unknown, so progress is reported only
				// for a known size. Example: 1,024 of 2,048 bytes gives 50.
				if (needsDownload && contentSize > 0) {
					written += rsize;
					val = ((double)written / contentSize);
					updateProgress((int)(val * 100));
				}
			}
			
			if (needsDownload) {
				dismissProgress();
			}
		} catch (Throwable e) {
			if (needsDownload) {
				dismissProgress();
			}
			// The dialog is closed and the original throwable is rethrown, so the rename and
			// version save below are skipped; the streams still close in finally.
			throw rethrow(e);
		} finally{
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The temp file sits next to the final update file and is renamed into place before the
		// version and checksum are saved.
		if (tempFile != null && tempFile.exists()) {
			tempFile.renameTo(versionFile);
			ShellEnv.saveVersion(version);
			ShellEnv.saveMd5(checksum);
		}
		
		if (needsDownload) {
			UpdateManager.getInstance().startUpdate();
		}
	}
	
	// 原样抛出异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The return type lets callers write throw rethrow(e), so the compiler sees that path end.
		// The cast is erased at runtime, so checked exceptions pass through undeclared.
		throw (T) t;
	}
	
	private void showProgress() {
		// Dialog work is posted to the main thread, and each call builds a new task object.
		ShellGlobal.runOnMainThread(new ShowDialogTask(this));
		
	}
	
	private void updateProgress(int currentProgress) {
		ShellGlobal.runOnMainThread(new ProgressTask(this, currentProgress));
	}
	
	private void dismissProgress() {
		ShellGlobal.runOnMainThread(new DismissDialogTask(this));
	}
	
	
	
}
