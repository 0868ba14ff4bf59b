/*
 * Holds the SDK's one shared instance and forwards each job to a helper. init must come first: it
 * loads resources, sets up the session store and creates the account and recharge helpers. Before
 * init, login, getCurrentAccount, setServer, recharge, setSupportExcess and shouldQuitGame throw
 * NullPointerException on a null helper. init then starts the initializer, whose callbacks
 * configure recharge, start data collection, run an automatic update check and report the login
 * state to the game. destroy stops the collector, if there is one, and the update manager.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.accountcenter.LogoutHelper;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.initilize.OpeInitilizer;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.core.CallbackHolder;
import cn.m4399.operate.ui.widget.suspensionglobe.SuspensionGlobeManager;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * The SDK's entry: the game sets its config, calls init, and then each job from here.
 */
public class OperateCenter {
    private static OperateCenter instance;

    private OperateCenterConfig config;
    private AccountCenter accountCenter;
    private RechargeHelper rechargeHelper;
    private DataCollector dataCollector;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OperateCenter getInstance() {
        if (instance == null) {
            instance = new OperateCenter();
        }
        return instance;
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    public void init(final Context context, final OnInitGlobalListener listener) {
        FtnnRes.init(context);
        // The session store gets the application context, so it is not tied to the activity passed
        // in.
        SessionManager.getInstance().init(context.getApplicationContext());
        accountCenter = new AccountCenter(context);
        rechargeHelper = new RechargeHelper(context);
        UpdateManager.getInstance().init(context);
        CallbackHolder.getInstance().setAccountListener(listener);
        // The floating globe needs an activity; when given a plain Context, init skips it.
        if (context instanceof Activity) {
            SuspensionGlobeManager.getInstance().attach((Activity) context);
        }

        // The callbacks use rechargeHelper, which already exists because it was created above,
        // before this call.
        new OpeInitilizer(context).initilize(new OpeInitilizer.OnSdkInitFinishedListener() {
            @Override
            public void onConfigInited(JSONObject jsonObject) {
                rechargeHelper.init(jsonObject);
                // A new collector is made each time config arrives; a later one replaces the
                // field, and destroy stops only the latest.
                dataCollector = new DataCollector(context.getApplicationContext());
                dataCollector.start(jsonObject);
                UpdateManager.getInstance().autoCheckUpdate();
            }

            @Override
            public void onLoginStateInited(boolean isLogin, User account) {
                // The game learns the login state here, through its listener, not from init's
                // return.
                listener.onInitFinished(isLogin, account);
            }
        });
    }

    public void login(Activity activity, OnLoginFinishedListener listener) {
        accountCenter.login(activity, listener);
    }

    public void logout() {
        LogoutHelper.logout(true, false);
    }

    public boolean isLogin() {
        return AccountCenter.isLogin();
    }

    public User getCurrentAccount() {
        return accountCenter.getCurrentAccount();
    }

    public void setServer(String server) {
        accountCenter.setServer(server);
    }

    public void recharge(Activity activity, int money, String orderNo, String subject,
                         OnRechargeFinishedListener listener) {
        rechargeHelper.recharge(activity, money, orderNo, subject, listener);
    }

    public void setSupportExcess(boolean support) {
        rechargeHelper.setSupportExcess(support);
    }

    public void checkUpdate(OnCheckFinishedListener listener) {
        UpdateManager.getInstance().checkUpdate(listener);
    }

    public void downloadUpdate(OnDownloadListener listener) {
        UpdateManager.getInstance().downloadUpdate(listener);
    }

    public void installUpdate() {
        UpdateManager.getInstance().installUpdate();
    }

    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        accountCenter.showQuitDialog(activity, listener);
    }

    public void destroy() {
        // dataCollector is set only after config arrives, so a destroy before that skips it.
        if (dataCollector != null) {
            dataCollector.destroy();
        }
        UpdateManager.getInstance().destroy();
    }

    public interface OnInitGlobalListener {
        void onInitFinished(boolean isLogin, User userInfo);

        void onUserAccountLogout(boolean fromUser, int resultCode);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int resultCode, User user);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }

    public interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo result);
    }

    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloadProgress(long written, long total);

        void onDownloadSuccess();

        void onDownloadFail(int statusCode, String responseString);
    }
}
