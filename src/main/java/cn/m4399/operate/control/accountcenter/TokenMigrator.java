/*
 * Reads a token left by an older SDK from its SharedPreferences and sends the last 32 characters
 * to the migrate endpoint. On a code 100 reply, it stores the returned user as the session and
 * marks the login. migrateOldToken drives the flow, and the exchange reply is handled
 * asynchronously. The old preferences are cleared right after the request is started, not after
 * its reply. Any read error simply skips the upload.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.info.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Migrates the 'access_token' of an older SDK. The old token is stored
 * base64-encoded in the SharedPreferences named "yj_sdk_config"; its last 32
 * characters are uploaded to the server to exchange for a new token. Afterwards
 * the old stored data is cleared.
 */
public class TokenMigrator {

    /**
     * Set from the application context in the OperateCenter config.
     */
    final private Context context;

    public TokenMigrator(Context context) {
        this.context = OperateCenter.getInstance().getConfig().getAppContext();
    }

    public void migrateOldToken() {
        String accessToken = null;
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = context.getSharedPreferences("yj_sdk_config",
                    Context.MODE_PRIVATE);
            // A missing entry gives null, and the getBytes call below then throws into the catch,
            // so nothing is uploaded.
            String encodedToken = sharedPreferences.getString("userinfo", null);
            byte[] decoded = Base64.decode(encodedToken.getBytes(), Base64.URL_SAFE);

            String tokenText = new String(decoded);
            // Keeps the last 32 characters; for example, a 40-character decoded text yields
            // characters 8 to 39. Text shorter than 32 characters makes substring throw, which the
            // catch turns into no upload.
            accessToken = tokenText.substring(tokenText.length() - 32,
                    tokenText.length());
        } catch (Exception e) {
            // Every read or decode failure ends here, leaving accessToken null.
            SdkLog.wtf("Unable to read old sdk token");
        }

        // Upload to the sever to exchange for a new access_token.
        if (accessToken != null) {
            exchangeToken(accessToken);
        }

        // Just remove it. When fail to migrate, do nothing.
        if (sharedPreferences != null) {
            // Runs whenever the preferences were opened, even if decoding failed, and before the
            // exchange reply arrives, so the old token is read at most once.
            sharedPreferences.edit().clear().commit();
        }
    }

    private void exchangeToken(String accessToken) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", SessionManager.getInstance().getDeviceJson());
        params.put("accessToken", accessToken);

        SdkLog.v("exchangeToken");

        client.post("https://m.sdkapi.example/openapi/oauth-migrate.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Only code 100 leads to saving; other codes and failures are only logged.
                        // Nothing retries, since the old data has already been cleared.
                        if (response != null && response.optString("code").equals("100")) {
                            saveMigratedUser(response.optJSONObject("result"));
                        } else {
                            SdkLog.v("onSuccess: [ statusCode=" + statusCode
                                    + ", response=" + response + "]");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        SdkLog.v("onSuccess: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        SdkLog.v("onSuccess: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                    }
                });
    }

    private void saveMigratedUser(JSONObject result) {
        // Both state and uid must be non-empty, or the reply is ignored. The new UserInfo keeps
        // the server value of the current session.
        if (!StringUtils.isEmpty(result.optString("state")) &&
                !StringUtils.isEmpty(result.optString("uid"))) {
            UserInfo user = new UserInfo(result,
                    SessionManager.getInstance().getUserInfo().getServer());
            saveUser(user);
            AccountCenter.updateLoginState(true);
        }
    }

    /**
     * Replaces the session user; the caller updates the login state afterwards.
     */
    private void saveUser(UserInfo userInfo) {
        SessionManager.getInstance().setUserInfo(userInfo);
    }
}
