/*
 * Ends the current session by logging out locally first, then posting the session state to the
 * logout endpoint and mapping the server's answer to a result code for the account listener.
 * handleNotLoggedIn decides whether a request is needed at all. The silent flag only suppresses
 * the listener call for the server outcome.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.core.CallbackHolder;
import cn.m4399.operate.control.SessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutHelper {

    public static void logout(final boolean fromUser, final boolean silent) {
        final SessionManager sessionManager = SessionManager.getInstance();
        // Captured before handleNotLoggedIn runs AccountCenter.logout(), so the request carries
        // the state held on entry.
        final String state = sessionManager.getUserInfo().getState();

        // With no stored state, the listener is told code 2 and no request is sent; this happens
        // even when silent is true.
        if (handleNotLoggedIn(fromUser))
            return;

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", sessionManager.getDeviceJson());
        params.put("state", state);

        SdkLog.v("logout");

        client.post("https://m.sdkapi.example/openapi/oauth-out.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("onSuccess: [ statusCode=" + statusCode + ", response="
                        + response + "]");

                if (response != null) {
                    String code = response.optString("code");
                    String result = response.optString("result");

                    // Codes reported to the listener: code 100 with result "true" gives 32, and
                    // 100 with any other result gives 33. Code 95 gives 2, the same as not logged
                    // in. Any other code, or a null body, gives 35, and a network failure gives
                    // -2.
                    if ("100".equals(code)) {

                        if (result.equals("true")) {
                            // Log out successfully.
                            notifyLogoutResult(32);
                        } else {
                            notifyLogoutResult(33);
                        }

                    } else if ("95".equals(code)) {
                        // Already offline.
                        notifyLogoutResult(2);
                    } else {
                        notifyLogoutResult(35);
                    }

                } else {
                    // Invalid result format.
                    notifyLogoutResult(35);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("onFailure: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");

                // Failed when request api server.
                notifyLogoutResult(-2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");

                // Failed when request api server.
                notifyLogoutResult(-2);
            }

            // fromUser is passed through unchanged. When silent is true the server outcome is
            // dropped, but the local logout has already happened.
            private void notifyLogoutResult(int code) {
                if (!silent) {
                    CallbackHolder.getInstance().getAccountListener().onUserAccountLogout(fromUser, code);
                }
            }
        });
    }

    private static boolean handleNotLoggedIn(boolean fromUser) {
        SessionManager sessionManager = SessionManager.getInstance();
        // Only the state is checked as the login marker; the uid is not consulted.
        if (StringUtils.isEmpty(sessionManager.getUserInfo().getState())) {

            // Not log in.
            SdkLog.v("logout, not logging: "
                    + sessionManager.getUserInfo());
            CallbackHolder.getInstance().getAccountListener()
                    .onUserAccountLogout(fromUser, 2);
            return true;
        } else {
            // Exit even though network is error
            AccountCenter.logout();
            // Runs before the request is sent, so the local session ends even if the network call
            // later fails.
            AccountCenter.updateLoginState(false);
            return false;
        }
    }

}
