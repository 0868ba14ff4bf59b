/*
 * Builds a table from integer result codes to localized messages once, when the class is first
 * used, looking each message up by resource name through FtnnRes. Codes are grouped by operation
 * (login, logout, update, payment) plus one network error, and SparseArray.get returns null for
 * any code not listed.
 */
package cn.m4399.operate.control;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class ResultMessages {
    public static SparseArray<String> messages;
    static {
        // The strings are resolved in this static block, so they reflect the resources in effect
        // when the class is first loaded.
        messages = new SparseArray<String>();
        // -2, the no-network message, is the only negative code.
        messages.put(-2, FtnnRes.RStringStr("m4399_ope_no_network"));
        messages.put(16, FtnnRes.RStringStr("m4399_ope_login_success"));
        messages.put(25, FtnnRes
                .RStringStr("m4399_ope_login_failed_error_known"));
        messages.put(17, FtnnRes
                .RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
        messages
                .put(19, FtnnRes.RStringStr("m4399_ope_login_error_key"));
        messages.put(20,
                FtnnRes.RStringStr("m4399_ope_login_already_login"));
        messages.put(21,
                FtnnRes.RStringStr("m4399_ope_checking_error_not_inited"));

        messages.put(18, FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));

        messages.put(32, FtnnRes.RStringStr("m4399_ope_logout_success"));
        messages.put(33,
                FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
        // Code 2 sits with the logout messages even though it lies outside the 32 to 35 range used
        // by the others.
        messages.put(2,
                FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
        messages.put(35,
                FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));

        messages.put(48, FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
        messages.put(49,
                FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
        messages.put(50,
                FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
        messages.put(51,
                FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
        messages.put(52,
                FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
        messages.put(53,
                FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
        messages.put(54,
                FtnnRes.RStringStr("m4399_ope_update_result_download_error"));

        messages.put(66,
                FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
        messages.put(69,
                FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
    }
}
