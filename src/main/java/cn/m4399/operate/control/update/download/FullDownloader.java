package cn.m4399.operate.control.update.download;

import android.content.Context;
import android.os.Handler;

/**
 * Downloads the whole new apk: once it is there, nothing is left to patch.
 */
public class FullDownloader extends UpgradeDownloader {

	public FullDownloader(Context context, String storageDir, String apkPath, String url, String md5, boolean localSrcAvailable) {
		super(context, storageDir, apkPath, url, md5, localSrcAvailable);
	}

	@Override
	public void applyPatch(Handler handler, String sourceApk) {
		handler.sendEmptyMessage(MSG_DONE);
	}
}
