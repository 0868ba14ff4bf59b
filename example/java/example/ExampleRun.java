/*
 * Plays one full session of the demo game in a single test. It seeds the platform server with the
 * game and one account, registers the game center service, and gives the package a minimal apk
 * file. It then creates the game, which starts init, and walks through login, recharge, update
 * check and quit in order. After each step it waits for the game's answers list to grow by one.
 * Waiting pumps the main looper, so callbacks posted to the main thread get delivered.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.GameCenterService;
import stubs.PlatformServer;

/**
 * Runs the demo game under Robolectric, the Android host here, against the stand-ins from stubs/: the
 * platform server and the game center service. The player's part (typing on the login page) is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        server.reset();
        server.addGame(DemoGameActivity.GAME_KEY, new JSONObject().put("game_name", "Demo Game")
                .put("game_union", "501").put("heartbeat_time_interval", 20).put("gamewatcher_time_interval", 5));
        server.addAccount("player1", "pass1", "2001", "Player One");
        Application app = RuntimeEnvironment.getApplication();
        GameCenterService.register(app, "udid-demo-0001");
        // An apk holding one empty classes.dex entry is set as the package's sourceDir, so any
        // code that opens the app's own apk finds a real zip file.
        File apk = new File(app.getCacheDir(), "demo-game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();

        // setup() runs onCreate, which sets the config and calls init, so the first answer
        // expected is init's.
        final DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        waitForAnswers(game, 1);

        game.login();
        // login opens the login page through startActivity; the test polls for that intent because
        // it may appear only after queued work has run.
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent page = shadowOf(game).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, page).setup().get();
        // The WebView is the content view's first child because LoginActivity sets it as its whole
        // content.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // The object registered under "android" is the page's bridge, so calling it directly plays
        // the part of the page's script.
        LoginUrlHandler handler = (LoginUrlHandler) shadowOf(web).getJavascriptInterface("android");
        // Posts the player's credentials to the intent's login_url and hands the raw reply to the
        // handler, as the page would; the second answer is then login's callback.
        handler.parseLoginResponse(post(page.getStringExtra("login_url"), "username=player1&password=pass1"));
        waitForAnswers(game, 2);

        game.buyGems();
        waitForAnswers(game, 3);

        game.checkUpdate();
        waitForAnswers(game, 4);

        // The test ends after printing the quit dialog's visible texts; no button is pressed.
        game.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        System.out.println("[demo game] quit dialog shown: " + texts(quit.getWindow().getDecorView(),
                new ArrayList<String>()));
    }

    /** The login page's form post, as the page's script would send it. */
    private static String post(String url, String form) throws Exception {
        // setDoOutput makes the connection send a body, so the form goes out as a POST in UTF-8
        // bytes. The Scanner's delimiter \A matches only the start of input, so next() returns the
        // whole reply as one token, and an empty reply throws NoSuchElementException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Walks the tree depth first in child order. A hidden TextView is skipped, but a ViewGroup's
     * children are visited whatever the group's own visibility. Buttons are TextViews, so visible
     * button labels are collected too.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void waitForAnswers(final DemoGameActivity game, final int count) throws Exception {
        // Uses size >= count rather than an exact match, so an extra callback such as a logout
        // does not stall the wait.
        waitUntil(() -> game.answers.size() >= count);
    }

    /**
     * Polls every 10 ms for up to 20000 ms, idling the main looper between checks so queued
     * main-thread work runs. done is checked once more after the deadline, so a success in the
     * last interval still passes.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done.call()) {
            throw new AssertionError("the SDK gave no answer in time");
        }
    }
}
