/*
 * Robolectric tests of login, logout and the recent-account list, run against a fake platform
 * server. Login either opens LoginActivity with a login URL and a backup URL, or answers at once
 * from a stored session. The tests check the codes reaching OnLoginFinishedListener and the init
 * listener's logout list for each case. pageAnswers takes the page script's place by posting the
 * login form over HTTPS and handing the reply to the page's "android" JavaScript interface. Globes
 * are counted as children of the game activity's content view.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.control.AccountStore;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.LoginActivity;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Records the last login answer; success is a Boolean, so null means no answer yet, which
     * tests poll for.
     */
    static class Heard implements OperateCenter.OnLoginFinishedListener {
        Boolean success;
        int code;
        User user;

        @Override
        public void onLoginFinished(boolean success, int resultCode, User user) {
            this.success = success;
            this.code = resultCode;
            this.user = user;
        }
    }

    @Test
    public void loginPageSignsInShowsTheGlobeAndLogoutEndsTheSession() throws Exception {
        TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.InitListener init = new TestSdk.InitListener();
        Activity game = TestSdk.init(TestSdk.GAME_KEY, init);
        assertFalse(init.isLogin);
        Heard heard = new Heard();
        LoginActivity page = openLoginPage(game, heard);
        // A correct password gives code 16 with success. The user is also saved as the newest
        // recent account, and the page finishes.
        pageAnswers(page, "username=alice&password=secret");
        assertTrue(heard.success);
        assertEquals(16, heard.code);
        assertEquals("alice", heard.user.getName());
        assertEquals("1001", OperateCenter.getInstance().getCurrentAccount().getUid());
        assertEquals("alice", AccountStore.getInstance().getAccounts()[0]);
        assertTrue(OperateCenter.getInstance().isLogin());
        assertTrue(page.isFinishing());
        // The globe is attached by queued main-looper work, so the looper is drained before
        // counting.
        ShadowLooper.idleMainLooper();
        assertEquals(1, globes(game));

        // Logout answers asynchronously with 32, clears the current account's uid and removes the
        // globe.
        OperateCenter.getInstance().logout();
        TestSdk.waitUntil(() -> !init.logoutCodes.isEmpty());
        assertEquals(Arrays.asList(32), init.logoutCodes);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
        assertEquals(0, globes(game));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndPageFallsBackToBackup() throws Exception {
        TestSdk.freshServer(TestSdk.gameConfig());
        Activity game = TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        Heard heard = new Heard();
        LoginActivity page = openLoginPage(game, heard);
        // A wrong password shows the server's message as a toast and answers 17; the page stays
        // open.
        pageAnswers(page, "username=alice&password=wrong");
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(heard.success);
        assertEquals(17, heard.code);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertFalse(page.isFinishing());

        // A load error reported to the page's WebViewClient makes it load the backup URL from its
        // intent.
        WebView webView = webView(page);
        String backup = page.getIntent().getStringExtra("backup_url");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", "");
        assertEquals(backup, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownGameKeyAnswers19AndTheServerIsSentInTheDeviceJson() throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        // The server serial set after init must still appear in the device JSON of the last oauth
        // request.
        Activity game = TestSdk.init("no-such-key", new TestSdk.InitListener());
        OperateCenter.getInstance().setServer("s-7");
        Heard heard = new Heard();
        OperateCenter.getInstance().login(game, heard);
        TestSdk.waitUntil(() -> heard.success != null);
        assertFalse(heard.success);
        // An unknown key fails with 19 without starting any page.
        assertEquals(19, heard.code);
        assertNull(shadowOf(game).getNextStartedActivity());
        List<Map<String, String>> sent = server.requests("/openapi/oauth.html");
        JSONObject device = new JSONObject(sent.get(sent.size() - 1).get("device"));
        assertEquals("s-7", device.getString("SERVER_SERIAL"));
        assertEquals("no-such-key", device.getString("GAME_KEY"));
    }

    @Test
    public void storedLoginIsValidAtOnceAndLogoutTellsAnEndedSessionAndNoLogin() throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.storeLogin(server, "alice", "1001");
        TestSdk.InitListener init = new TestSdk.InitListener();
        Activity game = TestSdk.init(TestSdk.GAME_KEY, init);
        assertTrue(init.isLogin);
        // Counts validations made during init, to show that login then sends no further one.
        int validations = server.requests("/openapi/oauth.html").size();
        Heard heard = new Heard();
        OperateCenter.getInstance().login(game, heard);
        // A login validated during init makes login answer synchronously, before any waiting, with
        // 16 and no page started.
        assertTrue(heard.success);
        assertEquals(16, heard.code);
        assertEquals("alice", heard.user.getName());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(validations, server.requests("/openapi/oauth.html").size());
        ShadowLooper.idleMainLooper();
        assertEquals(1, globes(game));

        // Ends the session on the server first, so the next logout reports 33; the second logout,
        // with nobody logged in, reports 2.
        post("https://m.sdkapi.example/openapi/oauth-out.html",
                "state=" + OperateCenter.getInstance().getCurrentAccount().getState());
        OperateCenter.getInstance().logout();
        TestSdk.waitUntil(() -> !init.logoutCodes.isEmpty());
        OperateCenter.getInstance().logout();
        assertEquals(Arrays.asList(33, 2), init.logoutCodes);
        assertEquals(0, globes(game));
    }

    @Test
    public void logoutWithoutTheServerTellsNetworkFailure() throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.storeLogin(server, "alice", "1001");
        TestSdk.InitListener init = new TestSdk.InitListener();
        TestSdk.init(TestSdk.GAME_KEY, init);
        // With the server stopped, logout reports -2 and the local login is still cleared.
        server.stop();
        OperateCenter.getInstance().logout();
        TestSdk.waitUntil(() -> !init.logoutCodes.isEmpty());
        assertEquals(Arrays.asList(-2), init.logoutCodes);
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void unexpectedLogoutAndValidationRepliesStillAnswer() throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.storeLogin(server, "alice", "1001");
        TestSdk.InitListener init = new TestSdk.InitListener();
        Activity game = TestSdk.init(TestSdk.GAME_KEY, init);
        // An unexpected code from the logout endpoint is answered with 35.
        server.setReply("/openapi/oauth-out.html", new JSONObject().put("code", "97"));
        OperateCenter.getInstance().logout();
        TestSdk.waitUntil(() -> !init.logoutCodes.isEmpty());
        assertEquals(Arrays.asList(35), init.logoutCodes);
        // An unexpected code from the validation endpoint makes login fail with 25.
        server.setReply("/openapi/oauth.html", new JSONObject().put("code", "100"));
        Heard heard = new Heard();
        OperateCenter.getInstance().login(game, heard);
        TestSdk.waitUntil(() -> heard.success != null);
        assertFalse(heard.success);
        assertEquals(25, heard.code);
    }

    @Test
    public void recentAccountsKeepFiveNewestFirstAndRemove() throws Exception {
        TestSdk.freshServer(TestSdk.gameConfig());
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(RuntimeEnvironment.getApplication())
                .setGameKey(TestSdk.GAME_KEY).build());
        AccountCenter center = new AccountCenter(RuntimeEnvironment.getApplication());
        // Before any account is stored the list is null, not an empty array.
        assertNull(center.getCacheAccounts());
        // Seven adds of six names, newest first: c,f,e,d,c,b,a becomes c,f,e,d,b,a once the older
        // c is dropped, then c,f,e,d,b once trimmed to five.
        for (String name : new String[]{"a", "b", "c", "d", "e", "f", "c"}) {
            AccountStore.getInstance().addAccount(name);
        }
        assertArrayEquals(new String[]{"c", "f", "e", "d", "b"}, center.getCacheAccounts());
        // Removal returns true only for a name that is present.
        assertTrue(center.removeCacheAccount("e"));
        assertFalse(center.removeCacheAccount("x"));
        assertArrayEquals(new String[]{"c", "f", "d", "b"}, center.getCacheAccounts());
    }

    @Test
    public void customWebPageShowsItsAccountErrors() {
        String url = "https://m.sdkapi.example/gamebox.html";
        Activity activity = Robolectric.buildActivity(CustomWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomWebActivity.class)
                        .putExtra("custom.web.url", url)).setup().get();
        WebView webView = webView(activity);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        ((AccountJsHandler) shadowOf(webView).getJavascriptInterface("android"))
                .checkResponse("{\"error\":\"bad\",\"error_description\":\"Old password is wrong\"}");
        // The toast shows error_description starting with a lowercase letter ("Old…" becomes
        // "old…").
        assertEquals("old password is wrong", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts login and waits for the game activity to start another one. It checks that the backup
     * URL is the login URL plus "&backup=1", then builds LoginActivity from that intent and checks
     * that its web view loaded the login URL.
     */
    private static LoginActivity openLoginPage(Activity game, Heard heard) throws Exception {
        OperateCenter.getInstance().login(game, heard);
        TestSdk.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        String loginUrl = intent.getStringExtra("login_url");
        assertTrue(loginUrl, loginUrl.startsWith("https://m.sdkapi.example/openapi/authorize.do?game_key="));
        assertEquals(loginUrl + "&backup=1", intent.getStringExtra("backup_url"));
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(loginUrl, shadowOf(webView(page)).getLastLoadedUrl());
        return page;
    }

    /** Plays the login page's script: posts the form and hands the reply to the page's "android" interface. */
    private static void pageAnswers(LoginActivity page, String form) throws Exception {
        // The form is posted to the same login URL the page loaded, and the server's reply is
        // passed on unchanged.
        String reply = post(page.getIntent().getStringExtra("login_url"), form);
        ((LoginUrlHandler) shadowOf(webView(page)).getJavascriptInterface("android")).parseLoginResponse(reply);
    }

    /**
     * A plain form POST over HttpsURLConnection that returns the response body decoded as UTF-8.
     */
    private static String post(String url, String form) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The page's web view is taken to be the first child of the content frame.
     */
    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Every child of the content view is counted as a globe; the assertions expecting 0 after
     * logout show the game activity adds nothing else there.
     */
    private static int globes(Activity game) {
        return ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount();
    }
}
