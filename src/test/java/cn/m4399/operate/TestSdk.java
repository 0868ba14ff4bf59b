package cn.m4399.operate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.m4399.operate.control.AccountStore;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.recharge.RechargeCenter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.PlatformServer;

/** Test helper: a fresh SDK against the platform stand-in, with one game and one account. */
public final class TestSdk {
    public static final String GAME_KEY = "game-key-1";

    /** What the game's init listener heard. */
    public static class InitListener implements OperateCenter.OnInitGlobalListener {
        public Boolean isLogin;
        public User user;
        public final List<Integer> logoutCodes = new ArrayList<Integer>();

        @Override
        public void onInitFinished(boolean isLogin, User userInfo) {
            this.isLogin = isLogin;
            this.user = userInfo;
        }

        @Override
        public void onUserAccountLogout(boolean fromUser, int resultCode) {
            logoutCodes.add(resultCode);
        }
    }

    /** Forgets the SDK's singletons and starts the stand-in with game GAME_KEY and account alice/secret. */
    public static PlatformServer freshServer(JSONObject gameConfig) throws Exception {
        if (OperateCenter.getInstance().getConfig() != null) {
            OperateCenter.getInstance().destroy();
        }
        for (Class<?> type : new Class<?>[]{OperateCenter.class, SessionManager.class, AccountStore.class,
                UpdateManager.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(AccountCenter.class, "loggedIn", false);
        RechargeCenter.setPaidForTest(false);
        PlatformServer server = PlatformServer.start();
        server.reset();
        server.addGame(GAME_KEY, gameConfig);
        server.addAccount("alice", "secret", "1001", "Alice");
        return server;
    }

    public static JSONObject gameConfig() throws Exception {
        return new JSONObject().put("heartbeat_time_interval", 20).put("gamewatcher_time_interval", 5)
                .put("game_name", "Demo Game").put("game_union", "501").put("client_id", "c-1")
                .put("forums_id", "0").put("game_box_id", "-1").put("auto_update", false)
                .put("gamebox_url", "https://m.sdkapi.example/gamebox.html");
    }

    /** Opens a live session for the account on the stand-in and stores it as the SDK's last login. */
    public static void storeLogin(PlatformServer server, String username, String uid) {
        String[] session = server.openSession(username);
        RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putString("UID", uid)
                .putString("state", session[0]).putString("code", session[1]).putString("USER_NAME", username)
                .commit();
    }

    /**
     * Sets the config, runs init from a new activity and waits until the init listener heard and, for
     * GAME_KEY, the config reply was applied (so no reply is left to land in the next test).
     */
    public static Activity init(final String gameKey, InitListener listener) throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity)
                .setGameKey(gameKey).build());
        OperateCenter.getInstance().init(activity, listener);
        final InitListener heard = listener;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.isLogin != null
                        && (!GAME_KEY.equals(gameKey) || SessionManager.getInstance().getGameBoxUrl() != null);
            }
        });
        return activity;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
