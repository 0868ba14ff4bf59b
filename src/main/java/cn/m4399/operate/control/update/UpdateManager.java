/*
 * Process-wide singleton that drives the upgrade flow on top of UpdateChecker and
 * UpgradeDownloader. checkUpdate starts a check; on result code 1 it keeps the GameUpgradeInfo and
 * builds a downloader, which downloadUpdate, installUpdate and the dialogs then use.
 * autoCheckUpdate routes the result to checkListener, which shows a prompt; confirming starts a
 * download whose listener shows progress, offers retries through a RetryCounter and, on success,
 * hands patching to the downloader, which reports back on mHandler to verify the APK and open the
 * install dialog. init must set the context first, since dialogs, toasts and the downloader all
 * use it.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter.OnCheckFinishedListener;
import cn.m4399.operate.OperateCenter.OnDownloadListener;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.download.UpgradeDownloader;
import cn.m4399.operate.info.CheckApkResult;
import cn.m4399.operate.info.GameUpgradeInfo;
import cn.m4399.common.BaseDialog;
import cn.m4399.operate.ui.widget.DownloadProgressDialog;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.operate.ui.widget.UpgradeErrorDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

public class UpdateManager {
	private static UpdateManager instance = null;

	private RetryCounter retryCounter;
	private UpdateChecker checker;
	private DownloadProgressDialog progressDialog;
	private UpgradeDialog promptDialog;
	private UpgradeDownloader downloader;
	private boolean downloadStarted;
	private boolean checkFinished = false;
	private GameUpgradeInfo upgradeInfo;

	protected Context mContext;

	private UpdateManager() {
		this.downloadStarted = false;
		this.retryCounter = new RetryCounter();
	}

	/**
	 * Locking on the class makes concurrent first calls share one instance.
	 */
	public static UpdateManager getInstance() {
		synchronized (UpdateManager.class) {
			if (instance == null) {
				instance = new UpdateManager();
			}
			return instance;
		}
	}

	public void init(Context context) {
		mContext = context;
	}

	/**
	 * Clears only the static reference; the next getInstance builds a fresh manager with a new
	 * RetryCounter, while callers holding the old one keep using it.
	 */
	public void destroy() {
		if (instance != null) {
			instance = null;
		}
	}

	public void checkUpdate(final OnCheckFinishedListener listener) {
		UpdateChecker.UpdateCallback callback = new UpdateChecker.UpdateCallback() {

			@Override
			public void onResult(CheckApkResult result) {
				SdkLog.d("Check update context finished, " + result);
				// Only code 1 builds a downloader; other codes keep any upgradeInfo and downloader
				// from an earlier check, yet checkFinished is set for every result.
				if (result.getResultCode() == 1) {
					upgradeInfo = result.getUpgrade();
					downloader = UpgradeDownloader.create(mContext, upgradeInfo);
				}
				listener.onCheckResponse(result.toUpgradeInfo());
				checkFinished = true;
			}
		};

		// A main-looper Handler makes the callback and listener run on the main thread, where the
		// dialogs are created.
		checker = new UpdateChecker(mContext, callback, new Handler(Looper.getMainLooper()));
		checker.startCheck();
	}

	/**
	 * 如果开启了自动检查与更新，则进行检查
	 */
	public void autoCheckUpdate() {
		boolean updateEnabled = UpdateChecker.isAutoUpdateEnabled();
		SdkLog.i("Auto check and update APK enabled? : " + updateEnabled);
		if (updateEnabled) {
			checkUpdate(checkListener);
		}
	}

	private OnCheckFinishedListener checkListener = new OnCheckFinishedListener() {

		@Override
		public void onCheckResponse(UpgradeInfo result) {
			int resultCode = result.getResultCode();

			// Code 1 prompts, code 0 is only logged, and any other code shows an error dialog only
			// while the context is an Activity that is not finishing.
			if (resultCode == 1) {
				showUpdateDialog();
			} else if (resultCode == 0) {
				SdkLog.i(result.getResultMsg());
			} else {
				// 排除activity出错
				if (mContext != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
					UpgradeErrorDialog errorDialog = new UpgradeErrorDialog(mContext, resultCode, result.getResultMsg());
					errorDialog.show();
				}
			}
		}
	};

	private synchronized void showUpdateDialog() {
		promptDialog = new UpgradeDialog(mContext);
		promptDialog.setUpgradeInfo(upgradeInfo);
		promptDialog.setOnConfirmClickListener(new BaseDialog.OnConfirmClickListener() {

			@Override
			public void onConfirmClick() {
				promptDialog.dismiss();
				startDownload();
			}
		});

		// A forced upgrade gets no cancel listener, so the prompt offers only the confirm path
		// into startDownload.
		if (upgradeInfo.isCompel()) {
			promptDialog.showForceUpgrade();
		} else {
			promptDialog.setOnCancelClickListener(new BaseDialog.OnCancelClickListener() {

				@Override
				public void onCancelClick() {
					promptDialog.dismiss();
				}
			});
			promptDialog.showNormalUpgrade();
		}
	}

	public void downloadUpdate(OnDownloadListener listener) {
		// Needs a finished check that produced a downloader; otherwise it logs and returns without
		// touching downloadStarted.
		if (!(checkFinished && downloader != null)) {
			SdkLog.i("Have you checked if new version available or have local available source?");
			return;
		}

		boolean hasLocalResource = downloader.haveLocalSrc();
		// When the upgrade info says a local APK is ready, the download is skipped and the
		// installer and install dialog are opened straight away.
		if (checkFinished && hasLocalResource) {
			downloader.install();
			showInstallDialog();
		} else {
			downloader.download(listener);
		}
		downloadStarted = true;
	}

	private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// MSG_DONE arrives after applyPatch; an APK that fails verification is toasted, its
			// meta and files are deleted, and the auto check runs again.
			if (msg.what == UpgradeDownloader.MSG_DONE) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				upgradeInfo.verifyLocalApk();
				if (!upgradeInfo.isLocalApkReady()) {
					Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_install_abnormal_apk"), Toast.LENGTH_LONG).show();
					cleanUp();
					autoCheckUpdate();
				} else {
					showInstallDialog();
					downloader.install();
				}
			}
			return false;
		}
	});

	private OnDownloadListener downloadListener = new OnDownloadListener() {

		@Override
		public void onDownloadStart() {
			progressDialog = new DownloadProgressDialog(mContext);
			progressDialog.setOnCancelClickListener(new BaseDialog.OnCancelClickListener() {

				@Override
				public void onCancelClick() {
					SdkLog.d("cancel request download ");
					cancelDownload();
					progressDialog.stopProgress();
					// For a forced upgrade, cancelling the download re-shows the forced prompt
					// instead of leaving the flow.
					if (upgradeInfo.isCompel()) {
						promptDialog.show();
					}
				}
			});
			progressDialog.setUpgradeInfo(upgradeInfo);
			if (upgradeInfo.isCompel()) {
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
			progressDialog.startProgress();
		}

		@Override
		public void onDownloadProgress(long written, long total) {
			// Only the written byte count is passed on; total is not used here.
			progressDialog.updateProgress(written);
		}

		@Override
		public void onDownloadSuccess() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.completeProgress();
				progressDialog.setCancelEnabled(false);
			}
			// The installed APK path from the checker is the patch source; the downloader signals
			// completion by sending MSG_DONE to mHandler.
			downloader.applyPatch(mHandler, checker.getApkPath());
		}

		@Override
		public void onDownloadFail(int statusCode, String responseString) {
			Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_network_error_when_downloading"), Toast.LENGTH_SHORT)
					.show();
			// With the default limit of 20, failures 1 to 20 each record a retry and re-arm the
			// retry button; the 21st sees retryCount 20, gives up, dismisses both dialogs and
			// deletes the files. The counter is never reset during the manager's life.
			if (retryCounter.canRetry()) {
				retryCounter.recordRetry();
				progressDialog.setOnRetryClickListener(new DownloadProgressDialog.OnRetryClickListener() {

					@Override
					public void onRetryClick() {
						// Cancelling first stops the old request and clears the downloader's
						// listener, so callbacks from the old request are dropped before the new
						// one starts.
						cancelDownload();
						progressDialog.stopProgress();
						startDownload();
					}
				});
			} else {
				Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_retry_too_many_times"), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				promptDialog.dismiss();
				cleanUp();
			}
		}
	};

	private void startDownload() {
		downloadUpdate(downloadListener);
	}

	private void cancelDownload() {
		downloader.cancelDownload();
	}

	public void installUpdate() {
		if (!checkFinished) {
			SdkLog.d("You have not check apk upgrade information...");
		}
		// These checks only log; install is still attempted whenever a downloader exists.
		if ((downloader == null || !downloader.haveLocalSrc()) && !downloadStarted) {
			SdkLog.d("You have no downloaded source or local source to install...");
		}

		if (downloader != null) {
			downloader.install();
		}
	}

	private void cleanUp() {
		if (downloader != null) {
			downloader.cleanUp();
		}
	}

	/**
	 * Replaces any current prompt with a dialog whose confirm button calls installUpdate, so the
	 * user can reopen the installer.
	 */
	private void showInstallDialog() {
		if (promptDialog != null) {
			promptDialog.dismiss();
			promptDialog = null;
		}

		promptDialog = new UpgradeDialog(mContext);
		promptDialog.setUpgradeInfo(upgradeInfo);

		if (upgradeInfo.isCompel()) {
			promptDialog.showForceUpgrade();
		} else {
			promptDialog.setOnCancelClickListener(new BaseDialog.OnCancelClickListener() {
				@Override
				public void onCancelClick() {
					promptDialog.dismiss();
				}
			});
			promptDialog.showNormalUpgrade();
		}

		promptDialog.setOnConfirmClickListener(new BaseDialog.OnConfirmClickListener() {

			@Override
			public void onConfirmClick() {
				installUpdate();
			}
		});
	}

}
