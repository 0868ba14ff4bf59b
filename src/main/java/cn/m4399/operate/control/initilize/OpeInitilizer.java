/*
 * Runs the SDK's startup sequence: find a device udid, fill in the game channel, then fetch
 * config, migrate the old token and check login, reporting results to a listener. When the session
 * has no udid yet, initilize binds a game center service and waits. The service's callback, a bind
 * failure or a 1.5-second timeout each arrive as a message on mHandler, and the first of these
 * settles the udid and continues with getGameChannel. getGameChannel then calls initBase, which
 * starts the config fetch and account check and shows the debug and permission dialogs. isInited
 * turns true once the login check answers.
 */
package cn.m4399.operate.control.initilize;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;
import android.view.ViewGroup.LayoutParams;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.ConfigFetcher;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.util.Md5Helper;
import cn.m4399.operate.control.accountcenter.AccountValidator;
import cn.m4399.operate.control.accountcenter.TokenMigrator;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

public class OpeInitilizer {

    /**
     * Udid used when the game center's udid is unavailable.
     */
    private static final String UDID = "";

    /**
     * Message codes for mHandler; the three outcomes of the udid lookup all end in the same
     * continuation.
     */
    private final int SETUP_SERVICE_SUCCESS = 0;
    private final int SETUP_SERVICE_FAILED = 1;
    private final int SETUP_SERVICE_TIMEOUT = 2;
    /**
     * Intent action for the game center service; initilize also pins the intent to that app's
     * package so the action resolves only there.
     */
    private static final String UDID_SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";

    private Context mActContext;

    private ConfigFetcher mSdkConfigProvider;
    private TokenMigrator mTokenExchanger;
    private AccountValidator mLoginValidator;

    /**
     * Set once the service connects; the callback uses it to unregister itself after the udid
     * arrives.
     */
    ITaskBinder mChannelService;
    ChannelServiceConnection mConnection;

    private OnSdkInitFinishedListener mOnInitFinishedListener;

    /**
     * Read and written only inside the handler, so the three message paths run on one thread and
     * cannot race on it.
     */
    private boolean mReadUdidFinished;
    /**
     * Becomes true only in the login-check callbacks, so a config fetch result never changes it.
     */
    private boolean mAccountInitd;

    /**
     * The Handler is tied to the looper of the thread that constructs this object, so every udid
     * outcome, including the binder-thread callback, is processed there in arrival order.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Success, failure and timeout all end the same way: set the udid, mark the read
            // finished, unbind and continue with getGameChannel(). Only the first outcome counts.
            if (mReadUdidFinished) {
                // A late timeout after a success, or a late udid after a timeout, is dropped here;
                // a late udid is then never applied.
                return false;
            }
            if (msg.what == SETUP_SERVICE_SUCCESS) {
                String channelId = (String) msg.obj;
                // Example: an empty udid stores the fallback; a value starting with "1000" is
                // neither stored nor replaced, so the device udid keeps the value it had, which
                // was null when the bind began; any other value becomes the udid.
                if (StringUtils.isEmpty(channelId)) {
                    SessionManager.getInstance().getDeviceInfo().setUdid(UDID);
                } else if (!channelId.startsWith("1000")) {
                    SessionManager.getInstance().getDeviceInfo().setUdid(channelId);
                }

                mReadUdidFinished = true;
                // Unbinding before continuing releases the service as soon as the udid is settled.
                unbindService();

                getGameChannel();
            } else if (msg.what == SETUP_SERVICE_FAILED) {
                SessionManager.getInstance().getDeviceInfo().setUdid(UDID);

                mReadUdidFinished = true;
                unbindService();

                getGameChannel();
            } else if (msg.what == SETUP_SERVICE_TIMEOUT) {
                // Fires only when the bind call succeeded but no udid was handled within 1.5
                // seconds.
                SdkLog.v("Read udid timeout...?: "
                        + SessionManager.getInstance().getDeviceInfo().getUdid());
                if (!mReadUdidFinished) {
                    SessionManager.getInstance().getDeviceInfo().setUdid(UDID);

                    mReadUdidFinished = true;
                    unbindService();

                    getGameChannel();
                }
            }

            return false;
        }

        // Unbinding errors are only logged, so a connection that was already released does not
        // stop initialization.
        private void unbindService() {
            try {
                if (mConnection != null) {
                    mActContext.unbindService(mConnection);
                }
            } catch (Exception e) {
                SdkLog.v("Unbind udid service: %s", e.getMessage());
            }

        }
    });

    public OpeInitilizer(Context ctx) {
        mActContext = ctx;

        mTokenExchanger = new TokenMigrator(mActContext);
        mLoginValidator = new AccountValidator();
        mSdkConfigProvider = new ConfigFetcher(ctx);

        mAccountInitd = false;
    }

    /**
     * Do some pre-initialize project.
     * 1. Try to read installed game center's udid. <br/>
     * 2. Fetch sdk config and migrate the old token.
     * 3. Check login status.
     *
     * @param listener Callback.
     */
    public void initilize(OnSdkInitFinishedListener listener) {
        mOnInitFinishedListener = listener;

        // A udid already in the session skips the service and continues on this call; otherwise
        // getGameChannel runs later from the handler.
        if (SessionManager.getInstance().getDeviceInfo().getUdid() != null) {
            getGameChannel();
        } else {
            mConnection = new ChannelServiceConnection();

            Intent intent = new Intent(UDID_SERVICE_ACTION);
            intent.setPackage("com.m4399.gamecenter");

            // When bindService returns false the failure is posted rather than handled inline, so
            // initilize returns before the rest of the startup runs.
            if (!mActContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
                SdkLog.wtf("Unable to start game center channel service...");
            } else {
                // The timeout starts only after a successful bind call; if the udid is handled
                // first, the guard in the handler drops the timeout.
                mHandler.sendEmptyMessageDelayed(SETUP_SERVICE_TIMEOUT, 1500);
            }
        }
    }

    private void getGameChannel() {
        SdkLog.v("GameCenter Channel Id: "
                + SessionManager.getInstance().getDeviceInfo().getUdid());

        // Retrieve the channel.
        GameInfo game = SessionManager.getInstance().getGameInfo();
        // An existing channel wins; only an empty one is replaced with the value read from the
        // apk, which may itself be empty.
        if (StringUtils.isEmpty(game.getChannel())) {
            game.setChannel(readGameChannel());
        }

        // Reached only after the udid step has settled, whichever way it did.
        initBase();
    }

    private void initBase() {
        // The listener hears about the config only on success; on failure onConfigInited is never
        // called and only a log line is written.
        mSdkConfigProvider.fetch(true, new ConfigFetcher.FetchCallback() {

            @Override
            public void onSuccess(JSONObject resp) {
                mOnInitFinishedListener.onConfigInited(resp);
            }

            @Override
            public void onFailure() {
                SdkLog.i("Failed to pre-init sdk config...");
            }
        });

        mTokenExchanger.migrateOldToken();

        // Check the login state of the account and notify the listener.
        mLoginValidator.validate(mActContext, true, new AccountValidator.ValidateCallback() {

            @Override
            public void validated(User account) {
                // Both outcomes mark the account step done; an invalid login passes false with a
                // fresh User rather than null.
                mAccountInitd = true;
                mOnInitFinishedListener.onLoginStateInited(true, account);
            }

            @Override
            public void invalidated(int code, String loginUrl, String backupUrl) {
                mAccountInitd = true;
                mOnInitFinishedListener.onLoginStateInited(false, new User());
            }
        });

        promptDebugState();
        promptPermission();
    }

    public interface OnSdkInitFinishedListener {
        public void onConfigInited(JSONObject jsonObject);

        public void onLoginStateInited(boolean isLogin, User account);
    }

    /**
     * Reports only whether the login check has answered, not whether the config fetch succeeded.
     */
    public boolean isInited() {
        return mAccountInitd;
    }

    private void promptDebugState() {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // No dialog without a config or with debug mode off.
        if (config == null || !config.isDebugEnabled()) {
            return;
        }

        BaseDialog.Builder dialog = new BaseDialog.Builder(mActContext);
        dialog.setTitle(
                FtnnRes.RStringStr("m4399_ope_prompt_sdk_version") + "2.7.0.3")
                .setMessage(FtnnRes.RStringStr("m4399_ope_prompt_debug_mode"))
                .setSize(new Pair<Integer, Integer>(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT))
                .setPositiveButton(FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        dialog.build().show();
    }

    /**
     * Prompt permissions a developer must declare.
     */
    private void promptPermission() {
        PackageInfo pinfo = null;
        try {
            String packageName = mActContext.getPackageName();
            pinfo = mActContext.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.wtf(e.getMessage());
        }

        String[] permissionsToCheck = new String[]{
                "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.READ_SMS",
        };
        // indicator[k] becomes true when permissionsToCheck[k] is among the declared permissions;
        // all entries start false.
        boolean[] indicator = new boolean[permissionsToCheck.length];
        String[] permissions = (pinfo != null && pinfo.requestedPermissions != null)
                ? pinfo.requestedPermissions : new String[0];
        // Example: a manifest declaring only READ_SMS gives indicator {false, true}, so the dialog
        // names RECEIVE_BOOT_COMPLETED.
        for (int i = 0; i < permissions.length; i++) {
            for (int k = 0; k < permissionsToCheck.length; k++) {
                if (permissionsToCheck[k].equals(permissions[i])) {
                    indicator[k] = true;
                }
            }
        }

        for (int i = 0; i < indicator.length; i++) {
            if (!indicator[i]) {
                BaseDialog.Builder dialog = new BaseDialog.Builder(mActContext);
                // The missing permission name is passed as the format argument of the string
                // resource.
                String msg = mActContext.getString(FtnnRes.RString("m4399_opre_prompt_permision_miss"),
                        permissionsToCheck[i]);
                dialog.setTitle(
                        FtnnRes.RStringStr("m4399_ope_prompt_sdk_version") + "2.7.0.3")
                        .setMessage(msg)
                        .setSize(new Pair<Integer, Integer>(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT))
                        .setPositiveButton(FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                dialog.build().show();

                // Only the first missing permission gets a dialog; any others are not reported in
                // this run.
                break;
            }
        }
    }

    /**
     * Read the channel written into the apk.
     *
     * @return the apk channel
     */
    private String readGameChannel() {
        String channel = "";
        ApplicationInfo appInfo = SystemUtils.getAppInfo(mActContext);
        // The apk file is read only when app info is available and the manifest flag enables
        // multi-channel; otherwise the initial empty channel is returned.
        if (appInfo != null && enableMultiChannel()) {
            channel = Md5Helper.readChannelFromApk(appInfo.sourceDir);
        }
        return channel;
    }

    private boolean enableMultiChannel() {
        boolean enable = false;
        try {
            ApplicationInfo appInfo = mActContext.getPackageManager()
                    .getApplicationInfo(mActContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // Bundle.getBoolean returns false when the key is absent, so multi-channel stays
                // off unless the manifest sets the flag to true.
                enable = appInfo.metaData.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            enable = false;
            SdkLog.v("Multi-channel distribution disabled!");
        }

        SdkLog.d("Enabled multi channel distribution ? " + enable);
        return enable;
    }

    private class ChannelServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is registered before the udid is requested so the answer has a receiver
            // when it comes back.
            mChannelService = ITaskBinder.Stub.asInterface(service);

            try {
                mChannelService.registerCallback(sdkCallback);
                mChannelService.requestUdid();
            } catch (Exception e) {
                e.printStackTrace();

                SdkLog.wtf("Game center has no such service...");
                // A remote error during setup falls back the same way as a failed bind.
                mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Calls from the remote service arrive on a binder thread, so this only posts the udid to
         * mHandler and leaves every state change to the handler's thread.
         */
        private ISdkTaskCallback sdkCallback = new ISdkTaskCallback.Stub() {

            @Override
            public void onGetUdId(String udid) throws RemoteException {
                SdkLog.v("onGetUdId: " + udid);
                mHandler.obtainMessage(SETUP_SERVICE_SUCCESS, udid).sendToTarget();

                // Unregisters after posting, so later udid callbacks from the service no longer
                // reach this object.
                mChannelService.unregisterCallback(sdkCallback);
            }
        };
    }
}
