/*
 * Bridges the login web page to the SDK. The page's JavaScript hands a JSON response to
 * parseLoginResponse. A code of "100" builds a UserInfo from the result object; any other code
 * passes the page's error description, when present, to a LoginErrorListener. Both outcomes end in
 * LoginManager.onLoginFinished, which updates the session and notifies the login listener.
 */
package cn.m4399.operate.control.accountcenter;

import android.webkit.JavascriptInterface;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.recharge.utils.common.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码登陆的广告页面与登录的js回调处理方法
 */
public class LoginUrlHandler {

    /** 自定义的错误的观察者的接口类型实例 */
    private LoginErrorListener mListener = null;

    /**
     * 设置自定义的错误的监听的接口
     *
     * @param listener
     *            自定义的错误的监听的接口
     */
    public void setListener(LoginErrorListener listener) {
        this.mListener = listener;
    }

    /**
     * 解析登陆与获取access_token
     *
     * @param response
     *            参数
     */
    @JavascriptInterface
    public void parseLoginResponse(String response) {
        SdkLog.v("parseLoginResponse: " + response);

        // A null or unparseable response returns without reporting anything, so the login listener
        // is not called for it.
        if (null != response) {
            JSONObject jobj = null;
            try {
                jobj = new JSONObject(response);
            } catch (JSONException e) {
                return;
            }

            if (null != jobj) {
                // optString returns an empty string when code is missing, which falls into the
                // failure branch; a numeric 100 also matches through its string form.
                if (jobj.optString("code").equals("100")) {
                    // The server is copied from the current session user, so a value set through
                    // setServer carries over into the new login.
                    UserInfo user = new UserInfo(jobj.optJSONObject("result"),
                            SessionManager.getInstance().getUserInfo()
                                    .getServer());
                    user.setAccountType(jobj.optJSONObject("result").optString(
                            "account_type"));
                    onLoginFinished(true, 16, user);
                } else {
                    // The error listener is called only when both keys exist, but failure code 17
                    // is reported for every code other than 100.
                    if (jobj.has("error") && jobj.has("error_description")) {
                        try {
                            String errorDescription = jobj
                                    .getString("error_description");
                            mListener.onLoginError(errorDescription);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // 登录返回，有error（error_description）
                    onLoginFinished(false, 17, null);
                }
            }
        }
    }

    /**
     * 登录完成
     *
     * @param result
     *            登录结果
     * @param resultCode
     *            结果码
     * @param user
     *            登录成功的用户信息
     */
    private void onLoginFinished(boolean result, int resultCode, UserInfo user) {
        LoginManager.onLoginFinished(result, resultCode, user);
    }

    /**
     * 自定义的错误提示界面
     *
     */
    public interface LoginErrorListener {

        /**
         * 错误抛出
         *
         * @param description
         *            错误
         */
        public void onLoginError(String description);
    }

}
