/*
 * Checks the data collector that the SDK's init creates. It posts app-state actions to
 * collect.html and heartbeats to heartbeat.html, follows screen broadcasts, and stops its
 * executors and its receiver on destroy. A second test calls AppStateReporter.run() by hand under
 * faked process importances to show that an action is posted once per change. Process importance
 * is faked through Robolectric's ActivityManager shadow, and the static states that reporter and
 * heartbeat share are reset before each test.
 */
package cn.m4399.operate.control.collect;

import static cn.m4399.operate.control.collect.AppStateReporter.ACTION_APP_DID_BECOME_ACTIVE;
import static cn.m4399.operate.control.collect.AppStateReporter.ACTION_APP_DID_FINISH_LAUNCHING;
import static cn.m4399.operate.control.collect.AppStateReporter.ACTION_APP_WILL_RESIGN_ACTIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    private static final String COLLECT = "/openapi/collect.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() {
        // Both fields are static, so values left by an earlier test would change which action is
        // posted first; each test starts from the launch state.
        AppStateReporter.lastState = ACTION_APP_DID_FINISH_LAUNCHING;
        HeartbeatTask.currentState = ACTION_APP_DID_FINISH_LAUNCHING;
        // The app starts in the foreground by default; the second test changes this between runs.
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    private void setImportance(int importance) {
        // The shadow ActivityManager then lists only this process, under the app's own package
        // name, with the importance given.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private DataCollector startCollector(int heartbeat, int watcher) throws Exception {
        // The two intervals go into the game config the server returns, so each test picks how
        // often heartbeats and watcher runs happen.
        server = TestSdk.freshServer(TestSdk.gameConfig().put("heartbeat_time_interval", heartbeat)
                .put("gamewatcher_time_interval", watcher));
        TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        // OperateCenter keeps the collector in a private field that init fills in later, so the
        // test waits until it is non-null before reading it.
        Field field = OperateCenter.class.getDeclaredField("dataCollector");
        field.setAccessible(true);
        TestSdk.waitUntil(() -> field.get(OperateCenter.getInstance()) != null);
        return (DataCollector) field.get(OperateCenter.getInstance());
    }

    /**
     * One entry per collect.html request, in arrival order, which lets the tests compare exact
     * sequences.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Map<String, String> params : server.requests(COLLECT)) {
            actions.add(params.get("action"));
        }
        return actions;
    }

    @Test
    public void collectorReportsStatesAndHeartbeatsUntilDestroyed() throws Exception {
        DataCollector collector = startCollector(1, 1);
        // Both the launch action and a first heartbeat must arrive before any broadcast is sent,
        // so the action list starts from a known size of 1.
        TestSdk.waitUntil(() -> actions().contains(ACTION_APP_DID_FINISH_LAUNCHING)
                && !server.requests("/openapi/heartbeat.html").isEmpty());
        Map<String, String> heartbeat = server.requests("/openapi/heartbeat.html").get(0);
        // The device parameter must contain the game key, and every heartbeat must carry the
        // current state.
        assertTrue(heartbeat.get("device").contains(TestSdk.GAME_KEY) && heartbeat.containsKey("state"));
        // SCREEN_OFF should add WILL_RESIGN_ACTIVE as the second action, and USER_PRESENT should
        // add DID_BECOME_ACTIVE as the third, as the assertion below requires.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSdk.waitUntil(() -> actions().size() == 2);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSdk.waitUntil(() -> actions().size() == 3);
        assertEquals(List.of(ACTION_APP_DID_FINISH_LAUNCHING, ACTION_APP_WILL_RESIGN_ACTIVE,
                ACTION_APP_DID_BECOME_ACTIVE), actions());
        // Heartbeats pick up the state changed by the broadcast, so a later heartbeat must report
        // DID_BECOME_ACTIVE.
        TestSdk.waitUntil(() -> server.requests("/openapi/heartbeat.html").stream()
                .anyMatch(beat -> ACTION_APP_DID_BECOME_ACTIVE.equals(beat.get("state"))));

        OperateCenter.getInstance().destroy();
        // The shutdown is asserted right after destroy() returns, so destroy must shut both
        // executors down itself rather than leave it to a later task.
        assertTrue(collector.heartbeatExecutor.isShutdown() && collector.gameWatcherExecutor.isShutdown());
        // No registered receiver may still be the collector's GameStateBroadcastReceiver once
        // destroy has run.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof DataCollector.GameStateBroadcastReceiver);
        }
    }

    @Test
    public void reporterPostsEachChangeOnce() throws Exception {
        // Long intervals, then destroy and awaitTermination, ensure that no scheduled watcher run
        // adds actions while the reporter is driven by hand.
        DataCollector collector = startCollector(3600, 3600);
        OperateCenter.getInstance().destroy();
        assertTrue(collector.gameWatcherExecutor.awaitTermination(10, TimeUnit.SECONDS));
        // The actions the collector posted itself before destroy are skipped; only those after
        // `before` are compared.
        int before = actions().size();
        // The collector's own reports have changed lastState, so it is reset to make the first run
        // below start from the launch state again.
        AppStateReporter.lastState = ACTION_APP_DID_FINISH_LAUNCHING;
        AppStateReporter reporter = new AppStateReporter(app);
        reporter.run();
        reporter.run();
        setImportance(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        reporter.run();
        reporter.run();
        setImportance(RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        reporter.run();
        reporter.updateState(AppStateReporter.ACTION_SCREEN_OFF);
        reporter.run();
        reporter.run();
        setImportance(RunningAppProcessInfo.IMPORTANCE_SERVICE);
        reporter.updateState(AppStateReporter.ACTION_SCREEN_UNLOCK);
        reporter.run();
        // Importance SERVICE counts as inactive even after a screen unlock, so the state stays
        // WILL_RESIGN_ACTIVE and this run posts nothing.
        assertEquals(ACTION_APP_WILL_RESIGN_ACTIVE, HeartbeatTask.currentState);
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        reporter.run();
        reporter.run();
        // Trace of the 10 runs: launch posted, repeated; BACKGROUND posts resign, repeated;
        // VISIBLE posts active; screen off posts resign, repeated; SERVICE with unlock posts
        // nothing; FOREGROUND posts active, repeated. That gives 5 posts.
        assertEquals(List.of(ACTION_APP_DID_FINISH_LAUNCHING, ACTION_APP_WILL_RESIGN_ACTIVE, ACTION_APP_DID_BECOME_ACTIVE,
                ACTION_APP_WILL_RESIGN_ACTIVE, ACTION_APP_DID_BECOME_ACTIVE), actions().subList(before, actions().size()));
        assertEquals(ACTION_APP_DID_BECOME_ACTIVE, HeartbeatTask.currentState);
    }
}
