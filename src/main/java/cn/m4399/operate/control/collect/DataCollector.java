package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.SdkLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Guard for client. The guard will monitor application's state and upload it to
 * server, besides, it keeps heartbeating.
 */
public class DataCollector {
    protected Context context;
    ScheduledExecutorService gameWatcherExecutor;
    /* Executors for repeat logical */
    ScheduledExecutorService heartbeatExecutor;
    AppStateReporter stateReporter;
    HeartbeatTask heartbeatTask;
    private GameStateBroadcastReceiver screenReceiver;

    public DataCollector(Context context) {
        this.context = context;
        stateReporter = new AppStateReporter(this.context);
        heartbeatTask = new HeartbeatTask(this.context);
    }

    /**
     * Start collecting data periodically and keep heartbeating.
     *
     * @param sdkInitJson The config json defined by sdk backgroud.
     */
    public void start(JSONObject sdkInitJson) {
        // Missing keys fall back to a 20 s heartbeat and a 5 s state check. Both values are
        // periods in seconds, and scheduleAtFixedRate throws IllegalArgumentException for zero or
        // negative periods.
        int heartbeatTime = sdkInitJson.optInt("heartbeat_time_interval", 20);
        int stateCheckTime = sdkInitJson.optInt("gamewatcher_time_interval", 5);
        SdkLog.v("hbInterval : " + heartbeatTime + ", scInterval: " + stateCheckTime);

        // Each executor only has one thread.
        gameWatcherExecutor = Executors.newScheduledThreadPool(1);
        // Separate single-thread executors keep a slow state upload from delaying heartbeats, and
        // the reverse. Fixed-rate runs of one task never overlap each other.
        heartbeatExecutor = Executors.newScheduledThreadPool(1);
        // An initial delay of 0 runs both tasks at once, so the first state check acts on whatever
        // lastState holds at start.
        heartbeatExecutor.scheduleAtFixedRate(heartbeatTask, 0, heartbeatTime,
                TimeUnit.SECONDS);
        gameWatcherExecutor.scheduleAtFixedRate(stateReporter, 0, stateCheckTime,
                TimeUnit.SECONDS);

        // The receiver is registered on the application context, so it outlives any activity and
        // has to be unregistered in destroy().
        registerScreenReceiver();
    }

    /**
     * Interrupts execution and release resources allocated by executors and
     * receivers.
     */
    public void destroy() {
        // destroy() may run before start() or more than once. The null checks, and catching the
        // IllegalArgumentException that unregistering an unknown receiver throws, keep it from
        // throwing.
        try {
            if (screenReceiver != null) {
                context.getApplicationContext().unregisterReceiver(screenReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Never care this exception.
            SdkLog.v("This broadcaster already unregisted.");
        } finally {
            // This is in finally so the executors are shut down even if unregistering fails.
            // shutdown() lets a running task finish but stops further runs.
            screenReceiver = null;

            if (heartbeatExecutor != null) {
                heartbeatExecutor.shutdown();
            }
            if (gameWatcherExecutor != null) {
                gameWatcherExecutor.shutdown();
            }
        }
    }

    /**
     * Monitor the state of user unlock keyguard or screen off.
     */
    private void registerScreenReceiver() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);

        screenReceiver = new GameStateBroadcastReceiver();
        if (screenReceiver != null) {
            context.getApplicationContext().registerReceiver(screenReceiver, screenStateFilter);
        }
    }

    /**
     * Monitor the screen's state.
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {
        /**
         * This only records the new state. The upload happens on the next scheduled
         * AppStateReporter run.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                stateReporter.updateState(AppStateReporter.ACTION_SCREEN_OFF);
                SdkLog.v("Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                stateReporter.updateState(AppStateReporter.ACTION_SCREEN_UNLOCK);
                SdkLog.v("Unlock keyguard...");
            }
        }
    }
}
