/*
 * Makes sure a valid resource package is on disk, derives a resource zip and classes.dex from it,
 * and loads that dex. prepare chooses between the saved update file and the copy packaged in
 * assets by version and MD5. It re-extracts only when the zip or dex is missing, then loads the
 * dex with the manager's updating flag. execute runs prepare and then hands control back to
 * UpdateManager.
 */
package com.selvatix.gamepad.sdk.shell.update.task;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;
import com.selvatix.gamepad.sdk.shell.util.DexLoader;
import com.selvatix.gamepad.sdk.shell.util.FileStreams;
import com.selvatix.gamepad.sdk.shell.util.ShellEnv;
import com.selvatix.gamepad.sdk.shell.util.ShellLog;
import com.selvatix.gamepad.sdk.shell.util.StreamCopier;
import com.selvatix.gamepad.sdk.shell.update.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

public class ResourceUpdater implements UpdateStrategy{

	private int version;
	private String md5;
	private String resPath;


	public void prepare() {
		version = ShellEnv.getCurrentVersion(ShellGlobal.mContext);
        md5 = ShellEnv.getCurrentMd5(ShellGlobal.mContext);
        resPath = ShellEnv.getUpdateRoot() + "/update";

    	ShellLog.log( "version=" + version + ", md5=" + md5 + ", resPath=" + resPath );

        // The saved update file is kept only if it exists, is at least as new as the packaged one,
        // and matches its MD5. Example: packaged 5 and saved 7 with a matching file keeps it,
        // while packaged 8 and saved 7 copies from assets.
        if( new File( resPath ).exists() && ShellEnv.getPackagedVersion( ShellGlobal.mContext ) <= version ) {
        	if( !ShellEnv.checkMd5( resPath, md5 ) ) {
        		unpackFromAssets();
        	}
        }else {
        	unpackFromAssets();
        }

        // Extraction runs only when the zip or dex is absent, and an existing pair is reused as
        // is. copyUpdateFile must come before extractDex because the dex is read from the copied
        // zip.
        if( resourcesPresent() == false ) {
        	ShellLog.log( "分解resc和dex" );
        	copyUpdateFile();
        	extractDex();
        	ShellEnv.markExtracted();
        }
        loadDex();

	}
	
	/**
     * 加载dex
     */
	private void loadDex() {
    	ShellLog.log( "加载dex" );
        // 加载dex
        String dexPath = ShellEnv.getDexPath( ShellGlobal.mContext );
        String dexRoot = ShellEnv.getDexDir( ShellGlobal.mContext );

        new File(dexRoot).mkdirs();
        boolean updating = UpdateManager.getInstance().getUpdating();
        DexLoader.loadDex(ShellGlobal.mContext, dexPath, dexRoot, updating);
    }

    /**
     * Returns true only when both the resource zip and the dex file exist; their contents are not
     * checked.
     */
    private boolean resourcesPresent() {
        String desPath = ShellEnv.getResZipPath( ShellGlobal.mContext );
        String dexPath = ShellEnv.getDexPath( ShellGlobal.mContext );

        File desFile = new File( desPath );
        File dexFile = new File( dexPath );
        if( desFile.exists() == false ) return false;
        if( dexFile.exists() == false ) return false;

        return true;
    }


    /**
     * 从资源包解出classes.dex
     */
    private void extractDex() {
    	// Copies the classes.dex entry of the resource zip to the dex path in 1 KB chunks. Any
    	// failure is wrapped in a RuntimeException, which stops prepare before the extracted mark
    	// and the dex load.
    	InputStream is = null;
        OutputStream os = null;
        ZipFile zf = null;
        try {
        	String desPath = ShellEnv.getResZipPath( ShellGlobal.mContext );
			String dexPath = ShellEnv.getDexPath(ShellGlobal.mContext);
			zf = new ZipFile(new File(desPath));
			is = zf.getInputStream(zf.getEntry("classes.dex"));
			os = FileStreams.openOutput(dexPath);
			byte[] buffer = new byte[1024];
			int wc;
			while ((wc = is.read(buffer)) != -1) {
				os.write(buffer, 0, wc);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally{
			if(null != os)
				try {
					os.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			if(null != is)
				try {
					is.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			if(null != zf)
				try {
					zf.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
    }

    /**
     * 复制update文件
     */
    private void copyUpdateFile() {
    	// Copies the package at resPath byte for byte to the resource zip path; failures are
    	// rethrown wrapped, as in extractDex.
    	InputStream is = null;
        OutputStream os = null;
        try {
        	is = new FileInputStream(resPath);
        	String desPath = ShellEnv.getResZipPath( ShellGlobal.mContext );
        	os = FileStreams.openOutput(desPath);
            StreamCopier.copy(is, os);
		}catch(Throwable e) {
			throw new RuntimeException(e);
		}finally{
			if (null != os) {
				try {
					os.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (null != is) {
				try {
					is.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
    }

    /**
     * 从assets拷贝资源包
     */
    private void unpackFromAssets() {
    	try {
    		InputStream is;
    		OutputStream os;

    		// The fields are set before the copy starts, so later steps use the packaged path and
    		// version even when the copy fails and is only logged.
    		version = ShellEnv.getPackagedVersion(ShellGlobal.mContext);
			resPath = ShellEnv.getVersionRoot() + "/" + version + "/update";
			md5 = ShellEnv.getPackagedMd5(ShellGlobal.mContext);

    		is = ShellGlobal.mContext.getAssets().open("kyx_data");
    		os = FileStreams.openOutput( resPath );
    		FileStreams.transfer(is, os);
    		ShellEnv.saveVersion(version);
    		ShellEnv.saveMd5(md5);
    	}
    	catch (Exception e) {
    		ShellLog.logException(e);
		}
    }

	@Override
	public void execute() {
		ShellLog.log( getClass().getSimpleName() );

		// An exception from prepare leaves this method before startUpdate, so the next step is not
		// started.
		prepare();

		UpdateManager.getInstance().startUpdate();
	}

}
