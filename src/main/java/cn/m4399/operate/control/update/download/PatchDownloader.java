/*
 * Downloads a binary patch and rebuilds the new APK from it. applyPatch runs BSpatch on a
 * background thread, with the installed APK as source and the download path stripped of ".patch"
 * as target, then sends MSG_DONE to the handler. If a local APK was already available it sends
 * MSG_DONE at once without patching. cleanUp additionally deletes both the patch and the rebuilt
 * file.
 */
package cn.m4399.operate.control.update.download;

import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.control.update.BSpatch;

import java.io.File;
import java.io.IOException;

public class PatchDownloader extends UpgradeDownloader {

	public PatchDownloader(Context context, String storageDir, String apkPath, String url, String md5, boolean localSrcAvailable) {
		super(context, storageDir, apkPath, url, md5, localSrcAvailable);
	}

	@Override
	public void applyPatch(final Handler handler, final String sourceApk) {
		if (localSrcAvailable) {
			handler.sendEmptyMessage(MSG_DONE);
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The output path is the patch path with ".patch" removed, the same path that
				// install opens.
				String patchFileName = patchPath.replace(".patch", "");
				File patchedFile = new File(patchFileName);
				if (patchedFile != null && patchedFile.exists()) {
					// Any earlier output is deleted and an empty file created before BSpatch
					// writes into it.
					patchedFile.delete();
				}

				try {
					patchedFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				new BSpatch().applyPatch(sourceApk, patchPath, patchFileName);
				handler.sendEmptyMessage(MSG_DONE);
			}
		}).start();
	}

	@Override
	public void cleanUp() {
		super.cleanUp();

		File patchFile = new File(patchPath);
		if (patchFile != null && patchFile.exists()) {
			patchFile.delete();
		}

		File targetFile = new File(patchPath.replace(".patch", ""));
		if (targetFile != null && targetFile.exists()) {
			targetFile.delete();
		}
	}
}
