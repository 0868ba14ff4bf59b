/*
 * Receives a JSON string from a web page's JavaScript during a password change and passes any
 * error description to the registered ErrorListener, calling both of its methods with the same
 * text.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面功能类
 */
public class AccountJsHandler {

    private ErrorListener listener;

    /**
     * 修改密码时接收网页通过js传回的数据
     *
     * @param response 网页传回的JSON字符串
     */
    @JavascriptInterface
    @SuppressLint("DefaultLocale")
    public void checkResponse(String response) {
        // The whole response is lowercased before parsing, so keys match only in lowercase and the
        // description given to listeners is lowercase too; text that does not parse is silently
        // ignored.
        if (null != response) {
            response = response.toLowerCase();
            JSONObject jobj = null;
            try {
                jobj = new JSONObject(response);
            } catch (JSONException e) {
                // 解析失败时jobj保持为null
            }
            try {
                if (null != jobj) {
                    // Both keys must be present, so a response with only error does nothing;
                    // onErrorDescription is called before onAccountError.
                    if (jobj.has("error") && jobj.has("error_description")) {
                        String errorDescription = jobj
                                .getString("error_description");
                        listener.onErrorDescription(errorDescription);
                        listener.onAccountError(errorDescription);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置回调类
     *
     * @param listener 错误回调
     */
    public void setListener(ErrorListener listener) {
        // A listener is needed before any error response arrives, since checkResponse calls it
        // directly.
        this.listener = listener;
    }


    /**
     * 回调的接口类
     */
    public interface ErrorListener {
        public void onAccountError(String errorMsg);
        //处理修改密码错误处理
        public void onErrorDescription(String errorDescription);
    }


}
