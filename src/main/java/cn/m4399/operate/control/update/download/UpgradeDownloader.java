/*
 * Base for upgrade downloaders. create picks PatchDownloader or FullDownloader from the upgrade
 * info, passing the local APK path, the matching MD5 and URL, and whether a local APK is already
 * ready. download writes the MD5 to a .upgrade_meta file in the storage directory, creates the
 * target file and fetches the URL into it with a range-resuming handler, forwarding start,
 * progress, success and failure to the listener. After a subclass finishes applyPatch, install
 * opens the package installer on the target path with ".patch" removed. cancelDownload drops the
 * listener, so late callbacks are ignored.
 */
package cn.m4399.operate.control.update.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import cn.m4399.operate.OperateCenter.OnDownloadListener;
import cn.m4399.operate.info.GameUpgradeInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public abstract class UpgradeDownloader {
	/**
	 * The message code subclasses send to the handler from applyPatch once the APK is ready;
	 * UpdateManager compares msg.what against it.
	 */
	public static int MSG_DONE = 0;

	protected Context mContext;
	protected String patchPath;
	protected String url;
	protected String versionMeta;
	protected boolean localSrcAvailable;
	protected String storageDir;
	private AsyncHttpClient httpClient;
	protected OnDownloadListener listener;

	public static UpgradeDownloader create(Context context, GameUpgradeInfo upgrade) {
		boolean shouldSkip = upgrade.isLocalApkReady();
		
		String apkPath = upgrade.getLocalApkPath();
		boolean isPatch = upgrade.isPatchUpgrade();
		if (isPatch) {
			String md5 = upgrade.getPatchMd5();
			String url = upgrade.getPatchPath();
			return new PatchDownloader(context, upgrade.getSaveDir(), apkPath, url, md5, shouldSkip);
		} else {
			String md5 = upgrade.getMd5();
			String url = upgrade.getDownloadUrl();
			return new FullDownloader(context, upgrade.getSaveDir(), apkPath, url, md5, shouldSkip);
		}
	}

	public UpgradeDownloader(Context context, String storageDir, String apkPath, String url, String md5,
			boolean localSrcAvailable) {
		this.mContext = context;
		// patchPath holds the local APK path from the upgrade info: it is the download target, and
		// with ".patch" removed it is the install path.
		this.patchPath = apkPath;
		this.url = url;
		this.storageDir = storageDir;
		this.versionMeta = md5;
		this.localSrcAvailable = localSrcAvailable;
		httpClient = new AsyncHttpClient();
	}

	public boolean haveLocalSrc() {
		return localSrcAvailable;
	}

	private boolean createPatchFile() {
		writeMeta();

		File patchFile = new File(patchPath);
		if (patchFile != null) {
			try {
				// createNewFile returns false when the file already exists; download ignores the
				// result, so a partly downloaded file stays in place for the range handler to
				// continue.
				return patchFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	public void download(OnDownloadListener listener) {
		createPatchFile();

		this.listener = listener;
		final File patchFile = new File(patchPath);
		SdkLog.d("doDownload, " + this.url);
		RangeFileAsyncHttpResponseHandler downloadHandler = new RangeFileAsyncHttpResponseHandler(patchFile) {
			@Override
			public void onStart() {
				super.onStart();
				SdkLog.v("doDownload, onStart...");
				if (UpgradeDownloader.this.listener != null) {
					UpgradeDownloader.this.listener.onDownloadStart();
				}
			}

			@Override
			public void onProgress(long written, long total) {
				super.onProgress(written, total);
				SdkLog.v("doDownload, onProgress, written:total = " + written + ": " + total);
				if (UpgradeDownloader.this.listener != null) {
					UpgradeDownloader.this.listener.onDownloadProgress(written, total);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
				SdkLog.v("doDownload, dowload onFailure: " + error.getMessage());
				if (UpgradeDownloader.this.listener != null) {
					UpgradeDownloader.this.listener.onDownloadFail(statusCode, error.getLocalizedMessage());
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				SdkLog.d("doDownload, download patch(apk) onSuccess " + statusCode);
				if (UpgradeDownloader.this.listener != null) {
					// 200 completes a full download, 206 a resumed one, and 416 is treated as
					// success because the requested range lies past the end of a file that is
					// already complete; any other code is reported as a failure.
					if (statusCode == HttpStatus.SC_OK
							|| statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE
							|| statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
						UpgradeDownloader.this.listener.onDownloadSuccess();
					} else {
						SdkLog.v("doDownload, abnormal circumstance in download progress : {" + statusCode
								+ "}");
						UpgradeDownloader.this.listener.onDownloadFail(statusCode, null);
					}
				}
			}
		};
		httpClient.get(mContext, url, downloadHandler);
	}

	public void cancelDownload() {
		// Cancels every request tied to this context; true allows a running request to be
		// interrupted.
		httpClient.cancelRequests(mContext, true);
		listener = null;
	}

	public abstract void applyPatch(Handler handler, String sourceApk);

	public void install() {
		installApk(patchPath.replace(".patch", ""));
	}

	public void cleanUp() {
		deleteMeta();
	}

	public int installApk(String apkPath) {
		File file = new File(apkPath);

		// Returns 0 after launching the installer and -1 when the path is not an existing regular
		// file.
		if (file != null && file.exists() && file.isFile()) {
			makeReadable(apkPath);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return 0;
		}
		return -1;
	}

	private void makeReadable(String file) {
		File destFile = new File(file);
		// The file is made world-readable so the package installer, a separate app, can open it;
		// newer API levels use File setters and older ones fall back to chmod.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			destFile.setReadable(true, false);
			destFile.setExecutable(true, false);
		} else {
			try {
				Runtime.getRuntime().exec("chmod 777 " + file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 下载前，先写入元信息
	private void writeMeta() {
		// The meta file records the expected MD5 of the download and is removed again by cleanUp.
		FtnnIOUtils.writeFile(new File(this.storageDir + "/" + ".upgrade_meta"), versionMeta);
	}

	// 删除元信息
	private void deleteMeta() {
		File meta = new File(this.storageDir + "/" + ".upgrade_meta");
		if (meta != null && meta.exists()) {
			meta.delete();
		}
	}
}
