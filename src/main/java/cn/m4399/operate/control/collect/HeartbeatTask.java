/*
 * A Runnable that, each time it runs, posts the latest app state and the device json to the
 * heartbeat endpoint and logs what the request returns. It reads currentState at run time, so each
 * run sends the state that is current when that run starts.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;

/**
 * Posts a heartbeat with the app's latest state and the device json.
 */
public class HeartbeatTask implements Runnable {
    /**
     * The latest state that AppStateReporter posted.
     */
    static String currentState = AppStateReporter.ACTION_APP_DID_FINISH_LAUNCHING;

    protected Context context;

    public HeartbeatTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Until another state is written, this sends ACTION_APP_DID_FINISH_LAUNCHING.
        params.put("state", currentState);
        params.put("device", SessionManager.getInstance().getDeviceJson());
        SdkLog.v("heartbeat: " + HttpStack.newHttpStack().performRequest(
                "https://api.example/openapi/heartbeat.html", params));
    }
}
