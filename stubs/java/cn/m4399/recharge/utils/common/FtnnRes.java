// Stand-in for the payment library's resource lookup by name, outside code that can't be had here.
package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Looks resources up by name in the app's package. init is called by OperateCenter.init.
 */
public class FtnnRes {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String RStringStr(String name) {
        return appContext.getString(RString(name));
    }

    public static int RString(String name) {
        return appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());
    }

    public static int RDrawable(String name) {
        return appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
    }
}
