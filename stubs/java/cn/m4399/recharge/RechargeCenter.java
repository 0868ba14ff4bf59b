// Stand-in for the payment service's client, outside code that can't be had here: a billing stand-in that answers unpaid.
package cn.m4399.recharge;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

import cn.m4399.recharge.utils.common.SdkLog;

public class RechargeCenter {
    private static boolean paidForTest;

    private JSONObject config;
    private boolean supportExcess;

    public interface OnPayFinishedListener {
        void onPayFinished(boolean success, int resultCode, String result);
    }

    public RechargeCenter(Context context) {
    }

    /** Test hook only: makes the following pay() answers paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void init(JSONObject config) {
        this.config = config;
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public void pay(Context context, Map<String, String> params, OnPayFinishedListener listener) {
        SdkLog.v("RechargeCenter stand-in, pay: %s, excess: %s, config: %s", params, supportExcess, config);
        if (paidForTest) {
            listener.onPayFinished(true, 0, "paid");
        } else {
            listener.onPayFinished(false, 1, "unpaid");
        }
    }
}
