/*
 * Runs the login flow. An AccountValidator first checks for an existing account; on success the
 * stored listener hears code 16 and the login flag is set. When validation fails with a URL
 * containing authorize.do, the page is probed with a HEAD request and LoginActivity opens on the
 * main or backup address. The web page's result comes back through the static onLoginFinished,
 * which LoginUrlHandler calls. That method stores the user in the session, caches the account name
 * and notifies the same listener, which is held statically so that this static entry point reaches
 * the one set by login.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.AccountStore;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.ui.activity.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import org.apache.http.Header;

/**
 * 针对用户进行的登陆操作
 */
public class LoginManager {

    /** 用于验证帐号的工具对象 */
    private AccountValidator mLoginValidator = new AccountValidator();
    /** 用于记录登陆的监听 */
    private static OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {

        // No-op default, so callbacks never reach a null listener before login supplies one.
        @Override
        public void onLoginFinished(boolean success, int resultCode,
                                    User user) {

            // do nothing
        }
    };

    /**
     * 用于进行登陆的操作
     *
     * @param context 传入的上下文对象
     */
    public void login(final Context context, OperateCenter.OnLoginFinishedListener listener) {
        // A null listener keeps the one stored earlier, which may belong to a previous login call.
        if (listener != null) {
            loginListener = listener;
        }
        // Passed to the validator as its auto-validate flag.
        boolean autoValidate = false;
        this.mLoginValidator.validate(context, autoValidate,

                new AccountValidator.ValidateCallback() {

                    // On a valid account the caller is told of success with code 16 before the
                    // login flag and globe are updated.
                    @Override
                    public void validated(User user) {

                        // 设置当前用户信息
                        loginListener.onLoginFinished(true, 16, user);
                        AccountCenter.updateLoginState(true);
                    }

                    @Override
                    public void invalidated(int reason, String loginUrl,
                                            String backupUrl) {
                        // Chosen by substring: a URL containing authorize.do opens the login page;
                        // one containing the text false gives code 19 with a null user; any other
                        // URL, or none, gives code 25 with an empty User.
                        if (loginUrl != null) {
                            if (loginUrl.contains("authorize.do")) {
                                openLoginPage(context, loginUrl, backupUrl);
                            } else if (loginUrl.contains("false")) {
                                loginListener.onLoginFinished(false, 19, null);
                            } else {
                                loginListener.onLoginFinished(false, 25, new User());
                            }
                        } else {
                            loginListener.onLoginFinished(false, 25, new User());
                        }
                    }
                }
        );
    }

    /**
     * 打开游戏的登陆界面 备注：登陆界面分为登陆广告页和登陆普通页
     *
     * @param context   上下文对象
     * @param loginUrl  登录页地址
     * @param backupUrl 备用登录页地址
     */
    private void openLoginPage(final Context context, final String loginUrl,
                               final String backupUrl) {
        SdkLog.v("loginUrl=%s\n, backup=%s", loginUrl, backupUrl);

        // The progress dialog stays up until the HEAD probe finishes, whether it succeeds or
        // fails.
        final FtnnProgressDialog pd = FtnnProgressDialog.show(
                context, FtnnRes.RStringStr("m4399_ope_loading_page"));

        AsyncHttpClient client = new AsyncHttpClient();
        // Only the header response matters: success opens LoginActivity on the main URL, while any
        // failure, including a non-2xx status, opens it with the backup URL in both extras.
        client.head(loginUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                SdkLog.v("oauth2Login: " + loginUrl);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("login_url", loginUrl);
                intent.putExtra("backup_url", backupUrl);
                context.startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                SdkLog.v("oauth2Login: " + loginUrl);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("login_url", backupUrl);
                intent.putExtra("backup_url", backupUrl);
                context.startActivity(intent);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (pd != null) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * 处理登陆完成的结果
     */
    public static void onLoginFinished(boolean succeed, int resultCode,
                                       UserInfo userInfo) {
        // On success the session user is replaced, the name is cached and the globe is shown
        // before the listener is told, and userInfo must be non-null; on failure userInfo is
        // ignored and an empty User is passed with the given code.
        if (succeed) {
            SessionManager.getInstance().setUserInfo(userInfo);

            // 缓存回放的帐号
            AccountStore.getInstance().addAccount(userInfo.getName());

            // 更新UI
            AccountCenter.updateLoginState(true);

            // 设置当前用户信息
            loginListener.onLoginFinished(succeed, 16,
                    new User(userInfo.getUid(), userInfo.getGzUid(), userInfo
                            .getName(), userInfo.getNick(), userInfo.getState()
                    )
            );
        } else {
            // 登录失败
            loginListener.onLoginFinished(false, resultCode, new User());
        }
    }
}
