/*
 * Decides whether the current session's user is still logged in and reports the outcome through a
 * ValidateCallback. validate first checks the uid and state held by SessionManager. It answers at
 * once when they are missing in silent mode or when OperateCenter already reports a login;
 * otherwise it posts the session's state, code, device and stored account names to the oauth
 * endpoint. revalidate always posts. The reply goes through handleServerResponse or handleError,
 * ending in notifySuccess, which saves the merged user info and marks the login, or in an
 * invalidated callback. The silent, context, showProgress and callback fields are overwritten by
 * each call and read later, when the asynchronous reply arrives.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.AccountStore;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.info.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountValidator {

    /**
     * Each path below ends in one of these two methods. invalidated carries the server result
     * code, -1, -2 or an HTTP status, and for codes 99 and 98 it also carries the login and backup
     * URLs.
     */
    public interface ValidateCallback {
        // Validating passed
        void validated(User user);

        // Validating failed
        void invalidated(int resultCode, String loginUrl, String backupUrl);
    }

    /**
     * When true, a failed server check may fall back to the stored session (see handleError)
     * instead of reporting failure.
     */
    private boolean silent;
    private Context context;
    /**
     * Read in onStart to decide whether a progress dialog appears. validate sets it; revalidate
     * keeps the last value, which is false on a fresh instance.
     */
    boolean showProgress;
    private FtnnProgressDialog progressDialog;
    // The callback to be called when validating finished.
    private ValidateCallback callback = new ValidateCallback() {
        @Override
        public void validated(User user) {
        }

        @Override
        public void invalidated(int resultCode, String loginUrl, String backupUrl) {
        }
    };

    public void validate(Context context, boolean isSilent,
                         ValidateCallback callback) {
        this.context = context;
        silent = isSilent;
        if (callback != null) {
            this.callback = callback;
        }

        UserInfo userInfo = SessionManager.getInstance().getUserInfo();
        // A missing uid or state means there is no session to check. Silent calls fail with -1 and
        // an empty backup URL. Interactive calls still ask the server, with a progress dialog, and
        // the server can return a login URL.
        if (StringUtils.isEmpty(userInfo.getUid())
                || StringUtils.isEmpty(userInfo.getState())) {
            // Need to login
            if (isSilent) {
                // Haven't logged in ever, can't auto login.
                this.callback.invalidated(-1, null, "");
            } else {
                showProgress = true;
                validateOnServer();
            }
        } else {
            // With both values present, an active login is accepted locally without a network
            // call. Otherwise the stored state is checked on the server without a dialog.
            if (OperateCenter.getInstance().isLogin()) {
                // currently logged in
                this.callback.validated(userInfo.toUser());
            } else {
                // Validate on server
                showProgress = false;
                validateOnServer();
            }
        }
    }

    public void revalidate(Context context, boolean isSilent,
                           ValidateCallback callback) {
        this.context = context;
        silent = isSilent;
        if (callback != null) {
            this.callback = callback;
        }

        // Skips the local checks in validate and always asks the server. showProgress is not
        // touched here.
        validateOnServer();
    }

    private void validateOnServer() {
        // Init params
        AsyncHttpClient client = new AsyncHttpClient();
        UserInfo userInfo = SessionManager.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("device", SessionManager.getInstance().getDeviceJson());
        params.put("state", userInfo.getState());
        params.put("code", userInfo.getCode());
        params.put("usernames", AccountStore.getInstance().getAccountsText());
        // suid is added only for games whose configuration enables the Gz client.
        if (SessionManager.getInstance().getGameInfo().isGzClientConfigured()) {
            // Only sent when the game configuration asks for it.
            params.put("suid", SessionManager.getInstance().resolveSuid());
        }
        // Control some features
        params.put("topbar", "true");

        SdkLog.v("validateOnServer: {" + silent + ", " + "https://m.sdkapi.example/openapi/oauth.html"
                + "}");

        client.post("https://m.sdkapi.example/openapi/oauth.html", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (showProgress) {
                            // Uses the context saved by validate or revalidate. onFinish dismisses
                            // the dialog after either success or failure.
                            progressDialog = FtnnProgressDialog.show(context,
                                    FtnnRes.RStringStr("m4399_ope_fetching_login_url"));
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        SdkLog.v("validateOnServer, onSuccess: [ statusCode="
                                + statusCode + "]");

                        // A successful reply without a JSON body is handled as error -2.
                        if (response == null) {
                            handleError(-2);
                            return;
                        }

                        handleServerResponse(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        SdkLog.v("validateOnServer, onFailure: [ statusCode="
                                + statusCode + ", response=" + errorResponse + "]");

                        handleError(statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        SdkLog.v("validateOnServer, onFailure: [ statusCode="
                                + statusCode + ", responseString=" + responseString
                                + "]");

                        handleError(statusCode);
                    }
                });
    }

    private void handleServerResponse(JSONObject response) {
        // A missing or non-numeric code becomes 0, and so ends in handleError(0).
        int code = StringUtils.str2Int(response.optString("code"), 0);
        JSONObject result = response.optJSONObject("result");

        // Success needs both code 100 and a result object; code 100 with no result falls through
        // to handleError(100). Fields absent from the result keep the old state and code, while
        // nick and bindedphone become empty strings and suid defaults to empty.
        if (100 == code && result != null) {
            // Edits the object returned by copy(); the session receives it only in notifySuccess.
            UserInfo userInfo = SessionManager.getInstance().getUserInfo().copy();
            userInfo.setState(result.isNull("state") ? userInfo.getState() : result.optString("state"));
            userInfo.setCode(result.isNull("code") ? userInfo.getCode() : result.optString("code"));
            userInfo.setNick(result.isNull("nick") ? "" : result.optString("nick"));
            userInfo.setUid(result.optString("uid"));
            userInfo.setGzUid(result.optString("suid", ""));
            userInfo.setBindedPhone(result.isNull("bindedphone") ? "" : result.optString("bindedphone"));
            userInfo.setName(result.optString("username"));
            userInfo.setAvatar(result.optString("avatar_middle"));
            userInfo.setAccessToken(result.optString("access_token"));
            notifySuccess(userInfo);
        } else if (99 == code || 98 == code) {
            // For 99 and 98, the top-level result string is passed as the login URL and backup as
            // the fallback URL, after the session is logged out.
            notifyFailure(code, response.optString("result"), response.optString("backup"));
        } else {
            SdkLog.v("Unexpected validation reply: " + response);
            handleError(code);
        }
    }

    private void notifySuccess(UserInfo userInfo) {
        // Updates the login flag and stores the user before calling back, so the callback runs
        // after both updates.
        AccountCenter.updateLoginState(true);
        SessionManager.getInstance().setUserInfo(userInfo);
        callback.validated(new User(userInfo.getUid(), userInfo.getGzUid(),
                userInfo.getName(), userInfo.getNick(), userInfo.getState()));
    }

    private void notifyFailure(int code, String loginUrl, String backupUrl) {
        SdkLog.d("Validate user info failed...");
        // Clears the login flag and calls AccountCenter.logout() before the callback, so both have
        // run when the caller reacts.
        AccountCenter.updateLoginState(false);
        AccountCenter.logout();
        callback.invalidated(code, loginUrl, backupUrl);
    }

    private void handleError(int statusCode) {
        // Silent mode with a stored state and code reports validated with the cached user; for
        // example, a timeout during auto-login still succeeds. Without them, or in interactive
        // mode, the error code is reported with no URLs. Only the interactive path clears the
        // login flag.
        if (silent) {
            UserInfo userInfo = SessionManager.getInstance().getUserInfo();
            if (!StringUtils.isEmpty(userInfo.getState())
                    && !StringUtils.isEmpty(userInfo.getCode())) {
                // Failed to validate, but user info is ok, so login silently.
                notifySuccess(userInfo);
            } else {
                callback.invalidated(statusCode, null, null);
            }
        } else {
            AccountCenter.updateLoginState(false);
            callback.invalidated(statusCode, null, null);
        }
    }

}
