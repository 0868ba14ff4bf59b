/*
 * Polls the app's lifecycle state on a fixed schedule and posts each change to a collection
 * endpoint. A scheduler calls run repeatedly. run reads the static lastState, which screen
 * broadcasts overwrite through updateState. From it, run either posts a one-off event or compares
 * it with a state built from the screenOff flag and the process importance. Every post first
 * copies the posted state into HeartbeatTask.currentState, then sends it with the device JSON as a
 * UTF-8 form, so an unchanged state is not posted again.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.utils.common.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Report the state of the application
 */
public class AppStateReporter implements Runnable {
    /**
     * These values also serve as values of lastState; the two screen values are only set through
     * updateState and are never posted themselves.
     */
    static final String ACTION_APP_DID_FINISH_LAUNCHING = "APP_DID_FINISH_LAUNCHING";
    static final String ACTION_APP_DID_BECOME_ACTIVE = "APP_DID_BECOME_ACTIVE";
    static final String ACTION_APP_WILL_RESIGN_ACTIVE = "APP_WILL_RESIGN_ACTIVE";
    static final String ACTION_SCREEN_OFF = "SCREEN_OFF";
    static final String ACTION_SCREEN_UNLOCK = "SCREEN_UNLOCK";

    /**
     * Report the state of the application per five seconds.
     */
    public static int defaultInterval = 5;
    /**
     * Static, so it is shared by every instance and written both by updateState and by run on the
     * scheduler thread; starting at the launch value makes the first run post the launch event.
     */
    static String lastState = AppStateReporter.ACTION_APP_DID_FINISH_LAUNCHING;
    /**
     * Record whether the screen is off.
     */
    private boolean screenOff;
    /**
     * Application context
     */
    private Context mContext;
    private ActivityManager activityManager;

    /**
     * Construct a new AppStateReporter.
     *
     * @param context getApplicationContext
     */
    public AppStateReporter(Context context) {
        mContext = context;
        activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Update the state of the application.
     *
     * @param currentState The newly updated state
     */
    public void updateState(String currentState) {
        // Only records the event; nothing is posted until the next scheduled run picks it up.
        lastState = currentState;
    }

    /**
     * Retrieve the current state of the application.
     *
     * @return Current application state.
     * @see ActivityManager.RunningAppProcessInfo#importance
     */
    private final String currentAppState() {
        // While the screen is off the app counts as inactive whatever its process importance, so
        // polling stays quiet until unlock.
        if (screenOff) {
            return ACTION_APP_WILL_RESIGN_ACTIVE;
        }

        // Stays 0 when no running process matches this package name, which falls through to the
        // default branch and reads as inactive.
        int importance = 0;
        for (RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.processName.equals(mContext.getPackageName())) {
                importance = appProcess.importance;
                break;
            }
        }

        // Foreground, perceptible and visible count as active; every other importance, listed or
        // not, counts as inactive.
        switch (importance) {
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE: {
                return ACTION_APP_DID_BECOME_ACTIVE;
            }

            case RunningAppProcessInfo.IMPORTANCE_SERVICE:
            case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
            case RunningAppProcessInfo.IMPORTANCE_EMPTY: {
                return ACTION_APP_WILL_RESIGN_ACTIVE;
            }

            default:
                return ACTION_APP_WILL_RESIGN_ACTIVE;
        }
    }

    @Override
    public void run() {
        // Example after a foreground launch: the first run posts the launch and sets lastState to
        // active; later runs see foreground importance, compute active, match and post nothing;
        // after pressing home the importance turns background, inactive differs, so inactive is
        // posted once.
        if (lastState.equals(ACTION_APP_DID_FINISH_LAUNCHING)) {
            // Launch the application
            reportLaunch();
        } else if (lastState.equals(ACTION_SCREEN_OFF)) {
            // Screen off
            screenOff = true;
            reportScreenOff();
        } else if (lastState.equals(ACTION_SCREEN_UNLOCK)) {
            // Screen on. Report becoming active only if the application
            // is in the foreground.
            screenOff = false;
            // On unlock in the background nothing is posted; lastState becomes inactive so the
            // next poll takes the comparison branch instead of rerunning the unlock branch.
            if (currentAppState().equals(ACTION_APP_DID_BECOME_ACTIVE)) {
                reportScreenUnlock();
            } else {
                lastState = ACTION_APP_WILL_RESIGN_ACTIVE;
            }
        } else {
            // Foreground, background, and so on.
            String newState = currentAppState();
            /**
             * Only responds state changed between previous with now.
             */
            if (!lastState.equals(newState)) {
                postState(newState);
                lastState = newState;
            }
        }
    }

    private void reportLaunch() {
        // lastState is set to active rather than kept at the launch value, so the next run falls
        // into the comparison branch and the launch is posted only once.
        postState(AppStateReporter.ACTION_APP_DID_FINISH_LAUNCHING);
        // Communicate stats only once when launch the application.
        lastState = ACTION_APP_DID_BECOME_ACTIVE;
    }

    private void reportScreenOff() {
        postState(AppStateReporter.ACTION_APP_WILL_RESIGN_ACTIVE);
        lastState = AppStateReporter.ACTION_APP_WILL_RESIGN_ACTIVE;
    }

    private void reportScreenUnlock() {
        postState(AppStateReporter.ACTION_APP_DID_BECOME_ACTIVE);
        lastState = AppStateReporter.ACTION_APP_DID_BECOME_ACTIVE;
    }

    private void saveState(String currentAppState) {
        // Shares the latest posted state with the heartbeat through a static field.
        HeartbeatTask.currentState = currentAppState;
    }

    private void postState(String currentAppState) {
        saveState(currentAppState);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // A new client is built for each post, and its connection manager is shut down in finally,
        // so no connection outlives one call.
        HttpPost httpPost = new HttpPost("https://api.example/openapi/collect.html");

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("action", currentAppState));
            params.add(new BasicNameValuePair("device", SessionManager.getInstance()
                    .getDeviceJson()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse rp = httpClient.execute(httpPost);
            // Only a 200 reply is read and logged; other statuses are dropped and any exception is
            // printed without retry, and callers still update lastState, so a lost post is not
            // resent.
            if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String response = EntityUtils.toString(rp.getEntity());

                // Callers update lastState after this returns, so the log shows the old state
                // before the arrow and the posted one after it.
                SdkLog.v(lastState + "====>" + currentAppState + ": "
                        + response + " at " + System.currentTimeMillis());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
