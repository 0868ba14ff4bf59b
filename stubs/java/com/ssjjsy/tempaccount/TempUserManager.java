// Stand-in for another party's temporary-account sign-in service, outside code that can't be had here; this device has no temporary account, so getTempUser answers onSucceed(null).
package com.ssjjsy.tempaccount;

import android.content.Context;
import android.util.Log;

public class TempUserManager {
    private static String gameKey;
    private static boolean logEnabled;

    public static void init(String key) {
        gameKey = key;
    }

    public static void openLog(boolean enabled) {
        logEnabled = enabled;
    }

    public static void getTempUser(Context context, long timeout, OnGetTempUserCallBack callBack) {
        if (logEnabled) {
            Log.v("TempUserManager", "getTempUser for game " + gameKey + ": no temp user on this device");
        }
        callBack.onSucceed(null);
    }
}
