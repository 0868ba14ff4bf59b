// Stand-in for the payment library's logger, outside code that can't be had here.
package cn.m4399.recharge.utils.common;

import android.util.Log;

public class SdkLog {
    private static final String TAG = "OperateSdk";

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, format(format, args));
    }
}
