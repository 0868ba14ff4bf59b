// Stand-in for the payment library's date formatting, outside code that can't be had here.
package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FtnnTimeUtils {

    /** Seconds since the epoch as yyyy-MM-dd. */
    public static String formatDate(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
    }
}
