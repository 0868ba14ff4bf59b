/*
 * Drives each SDK job from an Activity and records every callback's text in answers, so the runner
 * can tell when an answer has arrived. onCreate must run first: it sets the config on the shared
 * OperateCenter and then calls init, which creates the helpers that login, recharge and the quit
 * dialog use. Each public job passes a listener whose only effect is print, so answers grows by
 * one line per callback. The back key asks the SDK whether to quit, and only a yes destroys the
 * SDK and closes the activity.
 */
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A minimal game: it starts the SDK when it is created and calls each job the way a game would,
 * printing what the SDK gives back.
 */
public class DemoGameActivity extends Activity {
    public static final String GAME_KEY = "demo-game-key";

    /**
     * The process-wide singleton, so its config and helpers are shared with every other user of
     * OperateCenter and outlive this activity.
     */
    private final OperateCenter center = OperateCenter.getInstance();
    /** What the SDK gave back so far, one line a call. */
    public final List<String> answers = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config is set before init so it is already in place when init and every later job
        // run.
        center.setConfig(new OperateCenterConfig.Builder(this).setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).build());
        // init stores this listener in CallbackHolder, so onUserAccountLogout can still fire long
        // after init has finished.
        center.init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                print("init: logged in " + isLogin + ", " + userInfo);
            }

            @Override
            public void onUserAccountLogout(boolean fromUser, int resultCode) {
                print("logout: " + resultCode);
            }
        });
    }

    public void login() {
        center.login(this, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int resultCode, User user) {
                print("login: success " + success + ", code " + resultCode + ", " + user);
            }
        });
    }

    public void buyGems() {
        // The amount 6 and order number order0001 are sent exactly as written, so each call sends
        // the same order number.
        center.recharge(this, 6, "order0001", "60 gems", new OperateCenter.OnRechargeFinishedListener() {
            @Override
            public void onRechargeFinished(boolean success, int resultCode, String msg) {
                print("recharge: success " + success + ", code " + resultCode + ", " + msg);
            }
        });
    }

    public void checkUpdate() {
        center.checkUpdate(new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo result) {
                print("update check: " + result);
            }
        });
    }

    @Override
    public void onBackPressed() {
        center.shouldQuitGame(this, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean shouldQuit) {
                print("quit: " + shouldQuit);
                // destroy comes before finish so the data collector and update manager stop along
                // with the game; on a no answer the game keeps running.
                if (shouldQuit) {
                    center.destroy();
                    finish();
                }
            }
        });
    }

    /**
     * Every callback ends here, so answers.size() is the count of answers received, which is what
     * the runner waits on.
     */
    void print(String line) {
        answers.add(line);
        System.out.println("[demo game] " + line);
    }
}
