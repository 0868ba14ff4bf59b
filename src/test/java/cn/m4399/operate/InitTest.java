/*
 * Robolectric tests of SDK initialisation, each starting from a fresh fake platform server seeded
 * with a game config. They check which login the init callback reports and where the posted device
 * UDID comes from. They also check that a late UDID is ignored and how the server config and the
 * apk's zip-comment channel reach the session and recharge settings. Further tests cover old-token
 * migration, an unknown game key, and the dialogs shown in debug mode. Helpers wait for a request
 * and parse its device JSON, wait for a log line, or collect a dialog's visible text.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.control.collect.AppStateReporter;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.recharge.RechargeSettings;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.GameCenterService;
import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    /**
     * Action of the service intent used for the UDID lookup; tests either register a service for
     * it or declare it unbindable so the lookup gets no answer.
     */
    private static final String UDID_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Blocks until the server has recorded a request on the path, then parses the first request's
     * "device" form field as JSON; later requests on the same path are not looked at.
     */
    private static JSONObject postedDevice(PlatformServer server, String path) throws Exception {
        TestSdk.waitUntil(() -> !server.requests(path).isEmpty());
        return new JSONObject(server.requests(path).get(0).get("device"));
    }

    /**
     * Waits until the "OperateSdk" log tag has a message starting with the prefix, which lets a
     * test know a background step has finished or failed before it asserts on the effects.
     */
    private static void logged(String prefix) throws Exception {
        TestSdk.waitUntil(() -> ShadowLog.getLogsForTag("OperateSdk").stream()
                .anyMatch(log -> log.msg.startsWith(prefix)));
    }

    /**
     * Depth-first join of every TextView's text under the view, one per line, so a dialog's title,
     * message and buttons can be searched with contains.
     */
    private static String texts(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /**
     * The shadow's mutable package info lets a test change the manifest data (permissions, apk
     * path, meta-data) before init reads it.
     */
    private PackageInfo packageInfo() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void initTellsTheGameTheStoredLoginOrNone() throws Exception {
        // First run with nothing stored: the callback reports no login with an empty uid, and no
        // dialog is shown. The second run stores a login for alice/1001 first and expects it
        // reported at once.
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.InitListener listener = new TestSdk.InitListener();
        TestSdk.init(TestSdk.GAME_KEY, listener);
        assertFalse(listener.isLogin);
        assertEquals("", listener.user.getUid());
        assertNull(ShadowDialog.getLatestDialog());

        server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.storeLogin(server, "alice", "1001");
        listener = new TestSdk.InitListener();
        TestSdk.init(TestSdk.GAME_KEY, listener);
        assertTrue(listener.isLogin);
        assertEquals("1001", listener.user.getUid());
        assertEquals("alice", listener.user.getName());
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void udidFromGameCenterServiceElseFallbackOrKept() throws Exception {
        // Each pair is {service answer, expected stored udid}. The answer "1000-55" is not kept:
        // "" is posted and the stored udid stays null. "udid-77" is posted and stored. With the
        // service unbindable, the udid stored by the previous case is reused. After it is removed
        // from the "device" prefs, "" results. The cases depend on this order, because the third
        // expects the prefs to survive freshServer.
        String[][] cases = {{"1000-55", null}, {"udid-77", "udid-77"}, {null, "udid-77"}, {null, ""}};
        for (String[] udid : cases) {
            PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
            if (udid[0] != null) {
                GameCenterService.register(app, udid[0]);
            } else {
                shadowOf(app).declareActionUnbindable(UDID_ACTION);
            }
            if ("".equals(udid[1])) {
                app.getSharedPreferences("device", 0).edit().remove("udid").commit();
            }
            TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
            String posted = postedDevice(server, "/openapi/config.html").getString("UDID");
            // The first argument is the assertion message, naming the failing case; a null
            // expectation means "" must have been posted.
            assertEquals(udid[0], udid[1] == null ? "" : udid[1], posted);
            assertEquals(udid[1], SessionManager.getInstance().getDeviceInfo().getUdid());
        }
    }

    @Test
    public void aUdidAnsweredAfterTheTimeoutDoesNotInitAgain() throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        // A one-element array lets the anonymous binder pass the registered callback out to the
        // test.
        ISdkTaskCallback[] callback = new ISdkTaskCallback[1];
        // The stub binder only records the callback and never answers requestUdid, so init has to
        // go on without a UDID.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UDID_ACTION).setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "ChannelService"), new ITaskBinder.Stub() {
                    @Override
                    public void registerCallback(ISdkTaskCallback cb) {
                        callback[0] = cb;
                    }

                    @Override
                    public void unregisterCallback(ISdkTaskCallback cb) {
                    }

                    @Override
                    public void requestUdid() {
                    }
                });
        List<Boolean> inits = new ArrayList<Boolean>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity)
                .setGameKey(TestSdk.GAME_KEY).build());
        OperateCenter.getInstance().init(activity, new TestSdk.InitListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                inits.add(isLogin);
            }
        });
        // Advances 1.5 s of main-looper time with no answer; by then init must have reported
        // exactly once, not logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList(false), inits);
        // A UDID arriving after that must neither trigger a second init callback nor replace the
        // empty udid.
        callback[0].onGetUdId("udid-late");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(false), inits);
        assertEquals("", SessionManager.getInstance().getDeviceInfo().getUdid());
        // Once the config has been applied (game box url set), exactly one config request must
        // have been sent.
        TestSdk.waitUntil(() -> SessionManager.getInstance().getGameBoxUrl() != null);
        assertEquals(1, server.requests("/openapi/config.html").size());
    }

    @Test
    public void configAppliedChannelReadFromApkAndOnConfigInitedStartsTheParts() throws Exception {
        // Every field put here is checked in the joined string below; the name, game union and
        // client id are not set here, so they come from TestSdk.gameConfig().
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig().put("forums_id", "12")
                .put("game_box_id", "34").put("switch_game_detail", 1).put("switch_game_gift", 0)
                .put("switch_game_strategy", 1).put("switch_game_promote", 0).put("bind_enabled", true)
                .put("auto_update", true).put("assistant_enabled", true).put("guangzhou_client_key", "gk")
                .put("guangzhou_client_id", "gi"));
        // Writes a one-entry zip whose archive comment is "ch-42" and points the app's sourceDir
        // at it; together with the FTNN_FLAG_ENABLE_CHANNEL meta-data, the config request must
        // post that comment as CANAL_IDENTIFIER.
        File apk = new File(app.getCacheDir(), "game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment("ch-42");
        }
        packageInfo().applicationInfo.sourceDir = apk.getPath();
        packageInfo().applicationInfo.metaData = new Bundle();
        packageInfo().applicationInfo.metaData.putBoolean("FTNN_FLAG_ENABLE_CHANNEL", true);
        // Recharge settings exist before init, so the last assertions can read the game name and
        // union that the config applied to them.
        new RechargeSettings.Builder().create();
        TestSdk.setStatic(AppStateReporter.class, "lastState", "APP_DID_FINISH_LAUNCHING");
        TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        assertEquals("ch-42", postedDevice(server, "/openapi/config.html").getString("CANAL_IDENTIFIER"));
        // Each of these later requests must carry the game key in its device JSON.
        for (String path : new String[]{"/openapi/collect.html", "/openapi/heartbeat.html",
                "/openapi/check-upgrade.html"}) {
            assertEquals(TestSdk.GAME_KEY, postedDevice(server, path).getString("GAME_KEY"));
        }
        // Waits for the upgrade check to log completion before reading the game info.
        logged("Check update context finished");
        GameInfo game = SessionManager.getInstance().getGameInfo();
        // One joined string compares the fields in this order: name, union, forums id, client id,
        // game box id, the four switches, then bind, auto update, assistant, and whether the
        // client key and id are configured.
        assertEquals("Demo Game|501|12|c-1|34|1|0|1|0|true|true|true|true", game.getName() + "|"
                + game.getGameUnion() + "|" + game.getForumsId() + "|" + game.getClientId() + "|"
                + game.getGameBoxId() + "|" + game.getSwitchGameDetail() + "|" + game.getSwitchGameGift() + "|"
                + game.getSwitchGameStrategy() + "|" + game.getSwitchGamePromote() + "|" + game.isBindEnabled()
                + "|" + game.isAutoupdateEnabled() + "|" + game.isAssistantEnabled() + "|"
                + game.isGzClientConfigured());
        assertEquals("https://m.sdkapi.example/gamebox.html", SessionManager.getInstance().getGameBoxUrl());
        assertEquals("Demo Game", RechargeSettings.current().getGameName());
        assertEquals("501", RechargeSettings.current().getGameUnion());
    }

    @Test
    public void oldTokenIsMigratedAndTheOldPrefsCleared() throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        // Old-format login: url-safe Base64 of "uid=1001&token=…" saved under "userinfo" in the
        // yj_sdk_config prefs, with the server told that the token belongs to alice.
        String token = "0123456789abcdef0123456789abcdef";
        server.setOldToken("alice", token);
        String stored = Base64.getUrlEncoder().encodeToString(("uid=1001&token=" + token).getBytes());
        app.getSharedPreferences("yj_sdk_config", 0).edit().putString("userinfo", stored).commit();
        TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        // The migration is awaited rather than assumed to have finished when init returns.
        TestSdk.waitUntil(() -> "1001".equals(SessionManager.getInstance().getUserInfo().getUid()));
        assertEquals("alice", SessionManager.getInstance().getUserInfo().getName());
        assertTrue(OperateCenter.getInstance().isLogin());
        // The old prefs file must be emptied entirely, not just the userinfo key.
        assertTrue(app.getSharedPreferences("yj_sdk_config", 0).getAll().isEmpty());
    }

    @Test
    public void unknownGameKeyGetsNoConfigAndIsNotLoggedIn() throws Exception {
        // A stored login exists, yet with an unknown key the config pre-init fails. The callback
        // then reports no login, and neither the recharge settings nor the session receive config
        // values.
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.storeLogin(server, "alice", "1001");
        new RechargeSettings.Builder().create();
        TestSdk.InitListener listener = new TestSdk.InitListener();
        TestSdk.init("no-such-game", listener);
        assertFalse(listener.isLogin);
        assertEquals("", listener.user.getUid());
        logged("Failed to pre-init sdk config");
        assertNull(RechargeSettings.current().getGameName());
        assertNull(SessionManager.getInstance().getGameBoxUrl());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void debugModeAndMissingPermissionArePrompted() throws Exception {
        TestSdk.freshServer(TestSdk.gameConfig());
        // assertTrue confirms READ_SMS was requested before it is removed, so init then finds it
        // missing.
        List<String> permissions = new ArrayList<String>(List.of(packageInfo().requestedPermissions));
        assertTrue(permissions.remove("android.permission.READ_SMS"));
        packageInfo().requestedPermissions = permissions.toArray(new String[0]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity)
                .setGameKey(TestSdk.GAME_KEY).setDebugEnabled(true).build());
        TestSdk.InitListener listener = new TestSdk.InitListener();
        OperateCenter.getInstance().init(activity, listener);
        // isLogin becomes non-null once the init callback has run.
        TestSdk.waitUntil(() -> listener.isLogin != null);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Exactly two dialogs, in this order: the debug-mode notice first, then the prompt naming
        // the missing permission.
        assertEquals(2, dialogs.size());
        assertTrue(texts(dialogs.get(0).getWindow().getDecorView()).contains("debug mode"));
        String missing = texts(dialogs.get(1).getWindow().getDecorView());
        assertTrue(missing, missing.contains("android.permission.READ_SMS"));
        // Waits for the config to be applied before the test ends.
        TestSdk.waitUntil(() -> SessionManager.getInstance().getGameBoxUrl() != null);
    }
}
