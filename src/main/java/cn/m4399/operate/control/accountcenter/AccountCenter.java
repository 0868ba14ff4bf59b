/*
 * Exposes the SDK's account actions to callers. Login is handed to a LoginManager, cached account
 * names go through the shared AccountStore, and the current user is read from the SessionManager
 * singleton. A static login flag can be changed only through updateLoginState. Each change posts a
 * message to a main-looper handler that shows or hides the floating globe, so login and logout
 * from any thread end up toggling it on the UI thread. showQuitDialog picks one of three quit
 * dialogs, depending on whether the game has forums enabled and whether some installed app answers
 * the forum-details intent action. It reports the player's choice to the most recently stored quit
 * listener.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.AccountStore;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.GameBoxDialog;
import cn.m4399.operate.ui.widget.suspensionglobe.SuspensionGlobeManager;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.List;

/**
 * 账号管理中心，
 */
public class AccountCenter {
    /** 用户操作 */
    private LoginManager loginManager;
    /** 获取session对象 */
    private SessionManager session;
    /** 记录是否已经登录了游戏 */
    private static boolean loggedIn = false;
    /** ui线程对象，显示隐藏小悬浮球 */
    private static Handler uiHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {

                // Runs on the main looper whichever thread sent the message, so the globe is
                // always shown or hidden on the UI thread.
                @Override
                public boolean handleMessage(Message msg) {
                    // Message 0 shows the globe and 1 hides it; in this class only
                    // updateLoginState sends them, and any other value is ignored.
                    switch (msg.what) {
                        case 0:
                            SuspensionGlobeManager.getInstance().showGlobe();
                            break;
                        case 1:
                            SuspensionGlobeManager.getInstance().hideGlobe();
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the Handler's own handleMessage run as well, which does
                    // nothing for a plain Handler like this one.
                    return false;
                }
            }
    );
    /** 账号缓存 */
    private AccountStore accountCache;

    /**
     * Each instance gets its own LoginManager but shares the session and account store singletons;
     * init(context) is run on the store every time an AccountCenter is constructed.
     */
    public AccountCenter(Context context) {
        this.session = SessionManager.getInstance();
        this.loginManager = new LoginManager();
        this.accountCache = AccountStore.getInstance().init(context);
    }

    /**
     * 账号登陆
     *
     * @param context  上下文对象
     * @param listener 登陆完成的监听，碎片和通知登陆完成
     */
    public void login(Context context, OperateCenter.OnLoginFinishedListener listener) {
        // The outcome arrives later through the listener, possibly after a login page in another
        // activity; a null listener keeps whichever listener LoginManager stored before.
        this.loginManager.login(context, listener);
    }

    /**
     * 设置是否显示小球
     *
     * @param visible true表示显示小球，false表示隐藏小球
     */
    public void setGlobeVisible(boolean visible) {
        // Delegates entirely to LogoutHelper with false as the first argument; the visibility flag
        // is only passed through.
        LogoutHelper.logout(false, visible);
    }

    /** 退出游戏的监听 */
    private OperateCenter.OnQuitGameListener quitListener = null;

    /**
     * 展示退出窗口
     *
     * @param context  上下文对象
     * @param listener 退出游戏的监听
     */
    public void showQuitDialog(final Context context,
                               OperateCenter.OnQuitGameListener listener) {
        // Kept in a field because the button and dismiss callbacks below read quitListener only
        // when they fire, so calling this method again redirects dialogs already on screen to the
        // new listener.
        this.quitListener = listener;
        // 判断是否安装了游戏盒
        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        // An empty result means no installed activity declares a filter for the forum-details
        // action, and that is treated as the other app being absent.
        List<ResolveInfo> appList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS
                );
        final boolean hasGamebox = appList.size() != 0;
        final boolean hasForum = SessionManager.getInstance().getGameInfo()
                .isForumsEnabled();

        // Forums being disabled takes priority: even with the app installed, only this plain
        // stay-or-quit dialog is shown.
        if (!hasForum) { // 没有论坛信息，降级处理
            // The stay-at-game phrase is wrapped in a font tag so it renders in color, followed by
            // a comma and the stay message; String.format is given no arguments here.
            Spanned contentText = Html.fromHtml(String.format("<font color='#74C956'>"
                    + FtnnRes.RStringStr("m4399_ope_stay_at_game") + "</font>,"
                    + FtnnRes.RStringStr("m4399_ope_stay_msg")
            ));

            BaseDialog.Builder builder = new BaseDialog.Builder(context)
                    .setTitle(FtnnRes
                            .RStringStr("m4399_ope_update_quit_game_title"))
                    .setMessage(contentText)
                    .setNegativeButton(FtnnRes
                                    .RStringStr("m4399_ope_update_quit_game"),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // The negative button reports true, meaning the player quits;
                                    // the positive button below reports false.
                                    quitListener.onQuitGame(true);
                                }
                            }
                    );
            builder.setPositiveButton(FtnnRes.RStringStr("m4399_ope_stay_at_game"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AccountCenter.this.quitListener.onQuitGame(false);
                        }
                    }
            );
            builder.build().show();
            // Returning here keeps the game-box dialogs below from also being shown.
            return;
        }

        if (!hasGamebox) { // 有论坛信息，但是没有安装游戏盒子
            // Forums enabled but no app for the forum action: the left button offers the download
            // and the right button quits.
            GameBoxDialog.show(

                    context,

                    FtnnRes.RStringStr("m4399_ope_pop_title_download_gbox"),

                    true,

                    FtnnRes.RDrawable("m4399_ope_dialog_without_gamebox"),

                    FtnnRes.RStringStr("m4399_ope_pop_quit_without_gamebox_msg"
                    ),

                    FtnnRes.RStringStr("m4399_ope_to_download"),

                    FtnnRes.RStringStr("m4399_ope_pop_quit_game"),
                    new GameBoxDialog.Callback() {
                        @Override
                        public void onButtonClicked(boolean isLeft) {
                            // The left button maps to false and the right to true, so choosing the
                            // download keeps the game running while the download page opens.
                            quitListener.onQuitGame(!isLeft);
                            if (isLeft) {
                                // 跳转到下载地址
                                Context appContext = OperateCenter.getInstance()
                                        .getConfig().getAppContext();
                                // Uses the application context with FLAG_ACTIVITY_NEW_TASK, which
                                // Android requires when starting an activity from a context that
                                // is not an activity.
                                Intent intent = new Intent(appContext,
                                        CustomWebActivity.class
                                );
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The page address is the session's game-box URL, passed under the
                                // custom.web.url extra.
                                intent.putExtra("custom.web.url", SessionManager.getInstance().getGameBoxUrl());
                                appContext.startActivity(intent);
                            }
                        }
                    }, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal of the dialog reports false, the same as choosing to
                            // stay.
                            quitListener.onQuitGame(false);
                        }
                    }
            );
        } else if (hasGamebox) { // 有论坛信息，并且安装了游戏盒子
            // The remaining case, with forums enabled and the app installed: the left button goes
            // to the game circle and the right button quits.
            GameBoxDialog.show(

                    context,

                    FtnnRes.RStringStr("m4399_ope_pop_title"),

                    true,

                    FtnnRes.RDrawable("m4399_ope_dialog_with_gamebox"),

                    FtnnRes.RStringStr("m4399_ope_pop_quit_with_gamebox_msg"),

                    FtnnRes.RStringStr("m4399_ope_pop_go_gamecircle"),

                    FtnnRes.RStringStr("m4399_ope_pop_quit_game"),
                    new GameBoxDialog.Callback() {
                        @Override
                        public void onButtonClicked(boolean isLeft) {
                            quitListener.onQuitGame(!isLeft);
                            if (isLeft) {
                                // Uses the same action as the installed check above, so an
                                // activity that made hasGamebox true is the one launched.
                                Intent intent = new Intent(
                                        "com.m4399.gamecenter.action.FORUMS_DETAILS");
                                SessionManager session = SessionManager
                                        .getInstance();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Forum and game-box ids are held as strings and converted with
                                // str2Int, with 0 passed as the default.
                                intent.putExtra(
                                        "forums_id", StringUtils.str2Int(session.getGameInfo().getForumsId(), 0
                                        )
                                );
                                intent.putExtra("game_id", StringUtils
                                        .str2Int(session.getGameInfo().getGameBoxId(), 0
                                        )
                                );
                                intent.putExtra("client_id", session.getGameInfo().getClientId(
                                        )
                                );
                                // The uid, access token and device id of the current session go
                                // along with the client id, so the other app receives the
                                // logged-in player's details.
                                intent.putExtra("uid", session.getUserInfo()
                                        .getUid());
                                intent.putExtra("access_token", session
                                        .getUserInfo().getAccessToken());
                                intent.putExtra("device_id", SessionManager
                                        .getInstance().getDeviceInfo().getId()
                                );
                                // Started from the caller's context, which therefore has to still
                                // be usable when the button is clicked.
                                context.startActivity(intent);
                            }
                        }
                    }, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            quitListener.onQuitGame(false);
                        }
                    }
            );
        }
    }

    /**
     * 返回是否登陆
     *
     * @return true表示登陆了
     */
    public static boolean isLogin() {
        // Reflects only what updateLoginState last recorded; it is not checked against the
        // session.
        return loggedIn;
    }

    /**
     * 更新登录的状态
     *
     * @param login 是否登陆的状态
     */
    static void updateLoginState(boolean login) {
        // Example: true while already logged in still sends message 0, so the globe is shown
        // again; false while loggedIn is true sends 1 and clears the flag; false while already
        // false sends nothing.
        if (login) {
            loggedIn = login;
            uiHandler.sendEmptyMessage(0);
        } else {
            // Compared before the assignment below; doing the assignment first would make this
            // test always false, and the globe would never be hidden.
            if (login != loggedIn) {
                uiHandler.sendEmptyMessage(1);
            }
            loggedIn = login;
        }
    }

    /**
     * 设置服务器信息
     *
     * @param server 传入的参数
     */
    public void setServer(String server) {
        // Writes to the session's user info, which RechargeHelper reads when it builds its
        // settings and pay parameters.
        this.session.getUserInfo().setServer(server);
    }

    /**
     * 从缓存中删除帐号
     *
     * @param account 删除的帐号信息
     */
    public boolean removeCacheAccount(String account) {
        // Uses the store instance kept at construction and returns whatever the store reports.
        return accountCache.removeAccount(account);
    }

    /**
     * 获取缓存中的帐号
     */
    public String[] getCacheAccounts() {
        // Reads from the AccountStore singleton directly rather than through the accountCache
        // field.
        return AccountStore.getInstance().getAccounts();
    }

    /**
     * 注销
     */
    public static void logout() {
        // The session is cleared first and then the flag is updated, which hides the globe only if
        // the user was logged in.
        SessionManager.getInstance().clearUser();
        AccountCenter.updateLoginState(false);
    }

    public User getCurrentAccount() {
        // A new User is built on each call, so it is a snapshot of the session now and does not
        // follow later session changes.
        UserInfo user = this.session.getUserInfo();
        return new User(user.getUid(), user.getGzUid(), user.getName(),
                user.getNick(), user.getState());
    }

}
