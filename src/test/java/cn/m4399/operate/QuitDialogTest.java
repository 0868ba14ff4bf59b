/*
 * Robolectric tests of the quit prompt that OperateCenter.shouldQuitGame shows, one test per game
 * configuration served by PlatformServer. Each test resets the SDK through TestSdk, runs init and
 * waits on the main looper until the session holds the game info it needs. It then opens the
 * prompt, finds a button by the text of a string resource and clicks it. Every listener answer is
 * appended to quits in call order, and started activities are read back from the application
 * shadow.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.GameBoxDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class QuitDialogTest {
    /**
     * Intent action the third test registers an activity for, so the package manager can resolve
     * it.
     */
    private static final String FORUMS_ACTION = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    /**
     * Answers the quit listener gave, in call order; clicking stay and then quit on two prompts
     * gives [false, true].
     */
    private final List<Boolean> quits = new ArrayList<Boolean>();

    /**
     * Serves forums_id "12" and game_box_id "34", and stores alice's login before init runs when
     * asked to. It then waits until the session reports forums enabled, so the prompt is built
     * from this config.
     */
    private Activity initWithForum(boolean loggedIn) throws Exception {
        PlatformServer server = TestSdk.freshServer(TestSdk.gameConfig().put("forums_id", "12").put("game_box_id", "34"));
        if (loggedIn) {
            TestSdk.storeLogin(server, "alice", "1001");
        }
        Activity activity = TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        TestSdk.waitUntil(() -> SessionManager.getInstance().getGameInfo().isForumsEnabled());
        return activity;
    }

    /**
     * Returns the latest dialog Robolectric recorded, so shouldQuitGame must have shown the prompt
     * by the time it returns.
     */
    private Dialog showQuitDialog(Activity activity) {
        OperateCenter.getInstance().shouldQuitGame(activity, quits::add);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Breadth-first walk from the decor view: the list grows while it is read, each ViewGroup
     * appends its children, and the first Button whose text equals the resolved string wins.
     * Reaching the end fails the test.
     */
    private static Button button(Dialog dialog, String name) {
        List<View> views = new ArrayList<View>();
        views.add(dialog.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof Button && FtnnRes.RStringStr(name).equals(((Button) view).getText().toString())) {
                return (Button) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        throw new AssertionError("no button " + name);
    }

    /**
     * Pops the next recorded activity start, or null when none is left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void withoutForumPlainDialogAsksStayOrQuit() throws Exception {
        // Default gameConfig, with forums_id "0" and game_box_id "-1".
        TestSdk.freshServer(TestSdk.gameConfig());
        Activity activity = TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        // The served game name shows that the config reply has been applied before the prompt is
        // requested.
        TestSdk.waitUntil(() -> "Demo Game".equals(SessionManager.getInstance().getGameInfo().getName()));
        Dialog dialog = showQuitDialog(activity);
        // A plain BaseDialog, not the GameBoxDialog variant used when forums are enabled.
        assertTrue(dialog instanceof BaseDialog && !(dialog instanceof GameBoxDialog) && dialog.isShowing());
        button(dialog, "m4399_ope_stay_at_game").performClick();
        assertFalse(dialog.isShowing());
        button(showQuitDialog(activity), "m4399_ope_update_quit_game").performClick();
        assertEquals(List.of(false, true), quits);
    }

    /**
     * Forums on, no login, no activity for the forums action: the download button opens
     * CustomWebActivity on the served gamebox_url.
     */
    @Test
    public void forumWithoutGameBoxOffersTheDownloadPage() throws Exception {
        Activity activity = initWithForum(false);
        Dialog dialog = showQuitDialog(activity);
        assertTrue(dialog instanceof GameBoxDialog);
        button(dialog, "m4399_ope_to_download").performClick();
        Intent intent = nextStarted();
        assertEquals(CustomWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://m.sdkapi.example/gamebox.html", intent.getStringExtra("custom.web.url"));
        button(showQuitDialog(activity), "m4399_ope_pop_quit_game").performClick();
        // null shows that quit launched nothing after the download page start was consumed.
        assertNull(nextStarted());
        assertEquals(List.of(false, true), quits);
    }

    @Test
    public void forumWithGameBoxOpensTheForumInTheBox() throws Exception {
        Activity activity = initWithForum(true);
        // Without this activity and its intent filter the forums action does not resolve, which is
        // the setup of the previous test.
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.ForumActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(box);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(box, new IntentFilter(FORUMS_ACTION));
        Dialog dialog = showQuitDialog(activity);
        assertTrue(dialog instanceof GameBoxDialog);
        button(dialog, "m4399_ope_pop_go_gamecircle").performClick();
        Intent intent = nextStarted();
        SessionManager session = SessionManager.getInstance();
        assertEquals(FORUMS_ACTION, intent.getAction());
        // The forum and box ids arrive as ints parsed from the config strings "12" and "34".
        assertEquals(12, intent.getIntExtra("forums_id", 0));
        assertEquals(34, intent.getIntExtra("game_id", 0));
        assertEquals("c-1", intent.getStringExtra("client_id"));
        assertEquals("1001", intent.getStringExtra("uid"));
        // Checked for non-empty first, so the equality below cannot pass with two empty tokens.
        assertFalse(intent.getStringExtra("access_token").isEmpty());
        assertEquals(session.getUserInfo().getAccessToken(), intent.getStringExtra("access_token"));
        assertEquals(session.getDeviceInfo().getId(), intent.getStringExtra("device_id"));
        assertEquals(List.of(false), quits);
    }
}
