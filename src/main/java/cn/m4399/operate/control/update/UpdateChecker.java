/*
 * Runs an upgrade check off the caller's thread: startCheck spawns a thread that locates the
 * installed APK, hashes it, picks a storage directory and then posts device info, version code and
 * the hash to the upgrade endpoint. The steps feed one another in order: loadAppInfo sets apkPath,
 * prepareApkFile turns it into apkMd5, and prepareStorage sets storageDir, which requestUpgrade
 * hands to a successful result. Every outcome is delivered as a CheckApkResult through the
 * supplied Handler, so the callback runs on that Handler's thread rather than on the check thread.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.info.CheckApkResult;
import cn.m4399.operate.util.Md5Helper;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class UpdateChecker {

	protected Context mContext;
	private final Executor executor;
	private final HttpStack httpStack;
	private String apkMd5;
	private UpdateCallback callback;
	private String storageDir;
	private String apkPath;

	public interface UpdateCallback {
		void onResult(CheckApkResult result);
	}

	public UpdateChecker(Context ctx, final UpdateCallback callback,
			final Handler handler) {
		mContext = ctx;
		this.callback = callback;
		httpStack = HttpStack.newHttpStack();
		// Wraps the Handler so that notifyResult posts each callback to the Handler's thread
		// instead of running it on CheckThread.
		executor = new Executor() {

			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	public void startCheck() {
		new CheckThread().start();
	}

	private class CheckThread extends Thread {

		@Override
		public void run() {
			super.run();
			doCheck();
		}
	}

	private void doCheck() {
		// 检查本地apk
		if (!(loadAppInfo(mContext) && prepareApkFile() && prepareStorage())) {
			notifyResult(new CheckApkResult(3, "m4399_ope_check_storage_error"));
			return;
		}
		requestUpgrade();
	}

	/**
	 * 加载application信息。主要获取apk的源路径
	 * 
	 * @param context
	 *            上下文
	 * @return 是否获得application信息。
	 */
	private boolean loadAppInfo(Context context) {
		boolean isFound = false;
		ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
		if (appInfo != null) {
			apkPath = appInfo.sourceDir;
			isFound = true;
		}
		return isFound;
	}

	/**
	 * 准备本地apk，主要是读文件信息，计算文件的MD5。
	 */
	private boolean prepareApkFile() {
		if (StringUtils.isEmpty(apkPath)) {
			return false;
		}
		File apkFile = new File(apkPath);
		// Only an existing, readable file is hashed; a missing path or unreadable file makes the
		// whole check fail with code 3.
		if (apkFile != null && apkFile.exists() && apkFile.canRead()) {
			apkMd5 = Md5Helper.fileMd5(apkFile);
			return true;
		}
		return false;
	}

	/**
	 * 准备存储路径。做相关的检查
	 */
	private boolean prepareStorage() {
		// Prefers a gameSDK folder on external storage and falls back to the app's cache
		// directory; storageDir later becomes the save location inside the result.
		if (FtnnIOUtils.checkExternalStorage()) {
			String rootSdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			storageDir = rootSdcard + "/" + "gameSDK";
		} else {
			storageDir = mContext.getCacheDir().getAbsolutePath();
		}

		File storageDirFile = new File(storageDir);
		// An existing directory is accepted as is; File.mkdir creates only the last path segment,
		// so it returns false when the parent is missing, and that fails the check.
		if (storageDirFile != null && !storageDirFile.exists()) {
			if (storageDirFile.mkdir()) {
				SdkLog.v("Check Storage finished, patch or new apk storage at " + storageDir);
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	private void requestUpgrade() {
		SessionManager sessionMgr = SessionManager.getInstance();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device", sessionMgr.getDeviceJson());
		params.put("versioncode", String.valueOf(sessionMgr.getGameInfo().getVersionCode()));
		params.put("md5File", apkMd5);
		// performRequest returns the parsed response directly, so the call runs synchronously on
		// CheckThread; a null response is reported as network error code 17.
		JSONObject resultJson = httpStack.performRequest("https://api.sdk.example/openapi/check-upgrade.html", params);
		SdkLog.v("check update context, params: " + params + ", result: " + resultJson);
		if (resultJson == null) {
			notifyResult(new CheckApkResult(17, "m4399_ope_update_result_network_error"));
		} else {
			notifyResult(new CheckApkResult(storageDir, resultJson));
		}
	}

	private void notifyResult(final CheckApkResult result) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	/**
	 * 得到及apk的绝对路径
	 */
	public String getApkPath() {
		return this.apkPath;
	}
	
	public static boolean isAutoUpdateEnabled() {
		SessionManager ssMgr = SessionManager.getInstance();
		return ssMgr.getGameInfo().isAutoupdateEnabled();
	}
}
