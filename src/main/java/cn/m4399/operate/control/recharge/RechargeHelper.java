/*
 * Validates a payment request and carries it through two server steps. recharge stores the amount,
 * order mark, subject and listener in fields and rejects a bad amount with 67 or a bad mark with
 * 68. If init has not yet received a config, it fetches the SDK config first. submitRecharge posts
 * the order with a signature built from the same fields; a code 100 reply yields a token that
 * payWithToken hands, with user details, to RechargeCenter.pay. Config failure (66), network
 * failure (-2) and server codes are reported through the stored listener.
 */
package cn.m4399.operate.control.recharge;

import android.content.Context;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.ConfigFetcher;
import cn.m4399.operate.control.ResultMessages;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 充值操作。内部对外提供一个<br />
 * {@link #recharge(Context, int, String, String, OperateCenter.OnRechargeFinishedListener)}<br />
 * 接口来让外部去做充值的操作。
 */
public class RechargeHelper {

    /**
     * 获取游戏接入信息，获取SDK配置等信息
     */
    private final SessionManager session;
    /**
     * 是否支持多充
     */
    private boolean supportExcess;
    /**
     * 充值的回调接口
     */
    private OperateCenter.OnRechargeFinishedListener rechargeListener = new OperateCenter.OnRechargeFinishedListener() {
        // No-op default, so checks and callbacks can report through rechargeListener before a
        // caller supplies one.
        @Override
        public void onRechargeFinished(final boolean succeed, int code, String msg) {
            // do nothing
        }
    };
    /**
     * 充值金额
     */
    private int payMoney;
    /**
     * 订单编号
     */
    private String mark;

    /**
     * 商品名称
     */
    private String subject;

    /**
     * 充值中心对象
     */
    private RechargeCenter rechargeCenter;

    /**
     * 是否进行过了初始化
     */
    private boolean initialized;

    /**
     * 构造方法
     *
     * @param context 当前界面的上下文信息
     */
    public RechargeHelper(Context context) {
        // The RechargeCenter is created here, but initialized stays false until init receives a
        // config.
        this.session = SessionManager.getInstance();
        this.rechargeCenter = new RechargeCenter(context);
    }

    /**
     * 设置是否需要多充
     *
     * @param support 布尔值，true表示需要多充，false表示不需要多充
     */
    public void setSupportExcess(boolean support) {
        // Read when an order is submitted: it is copied into the RechargeCenter and sent as jelock
        // 1 or 0.
        this.supportExcess = support;
    }

    /**
     * 初始化SDKcenter对象，调用其中提供的方法去进行充值的操作
     *
     * @param config 初始化使用的参数信息
     */
    public void init(JSONObject config) {
        // The settings are rebuilt on each call from the session's game info and user server and
        // from the operate config's debug and orientation values.
        SessionManager session = SessionManager.getInstance();
        String server = session.getUserInfo().getServer();
        OperateCenterConfig operateConfig = OperateCenter.getInstance()
                .getConfig();

        // 构建充值中心的参数并且进行初始化操作
        new RechargeSettings.Builder()
                .setDebugEnabled(operateConfig.isDebugEnabled())
                .setGameName(session.getGameInfo().getName())
                .setGameUnion(session.getGameInfo().getGameUnion())
                .setOrientation(operateConfig.getOrientation())
                .setSupportExcess(this.supportExcess).setServer(server).create();

        // A null config leaves initialized false, so the next recharge fetches the config again.
        if (config != null) {
            this.rechargeCenter.init(config);
            this.initialized = true;
        }
    }

    /**
     * 充值
     *
     * @param context  上下文信息
     * @param money    充值金额
     * @param orderNo  订单编号
     * @param subject  商品名称
     * @param listener 回调监听
     */
    public void recharge(Context context, int money, String orderNo,
                         String subject, OperateCenter.OnRechargeFinishedListener listener) {
        // These fields are overwritten on every call and read later by the async callbacks, so
        // overlapping recharge calls share one set of values.
        this.payMoney = money;
        this.mark = orderNo;
        this.subject = subject;
        // A null listener keeps the one stored earlier.
        if (listener != null) {
            this.rechargeListener = listener;
        }

        // money错误 || order_no错误
        if (!checkAmount() || !checkMark()) {
            return;
        }

        // 是否进行过了初始化
        if (!initialized) {
            // 没有初始化时先获取配置再充值
            fetchConfigAndRecharge(context);
        } else {
            // 如果已经进行过了初始化直接充值操作
            submitRecharge(context);
        }
    }

    /**
     * 检查传入的金额是否符合规则
     *
     * @return true, 符合规则；false，不符合规则（错误码67）
     */
    private boolean checkAmount() {
        boolean result = true;
        // Valid amounts are 1 to 50000 inclusive; for example 0 or 50001 fail with code 67.
        if (this.payMoney < 1 || this.payMoney > 50000) {
            result = false;
            this.rechargeListener.onRechargeFinished(false,
                    67,
                    FtnnRes.RStringStr("m4399_ope_pay_failed_je_error"));
        }
        return result;
    }

    /**
     * 检查传入的商户订单是否符合规则
     *
     * @return true, 符合规则；false，不符合规则（错误码68）
     */
    private boolean checkMark() {
        boolean result = true;
        // The mark must be non-null because its length is read directly; an empty mark skips the
        // character check and passes.
        int length = this.mark.length();
        if (length > 32) {
            result = false;
            this.rechargeListener.onRechargeFinished(false,
                    68,
                    FtnnRes.RStringStr("m4399_ope_pay_failed_mark_length_error"));
        } else if (length > 0) {
            // Allowed characters are ASCII letters, digits, underscore, vertical bar and hyphen;
            // for example A1_b-2 passes, while A1#2 fails with a message ending in '#'.
            String orderNoPattern = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-";
            for (int i = 0; i < length; i++) {
                if (orderNoPattern.indexOf(this.mark.charAt(i)) == -1) {
                    result = false;
                    this.rechargeListener
                            .onRechargeFinished(
                                    false,
                                    68,
                                    FtnnRes.RStringStr("m4399_ope_pay_failed_mark_char_error")
                                            + "'" + this.mark.charAt(i) + "'");
                    // Stops at the first bad character, so only one failure is reported.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 获取充值所需要的信息，然后进行充值的操作
     *
     * @param context 上下文对象
     */
    private void fetchConfigAndRecharge(final Context context) {
        // 获取配置信息
        ConfigFetcher configFetcher = new ConfigFetcher(
                context.getApplicationContext());
        // On success the config goes through init before submitting, so initialized becomes true
        // and later calls skip this fetch.
        configFetcher.fetch(false,
                new ConfigFetcher.FetchCallback() {
                    @Override
                    public void onSuccess(JSONObject config) {
                        init(config);
                        submitRecharge(context);
                    }

                    @Override
                    public void onFailure() {
                        rechargeListener.onRechargeFinished(
                                false,
                                66,
                                getErrorMessage(66));
                    }
                });
    }

    /**
     * 提交充值
     *
     * @param context 上下文对象
     */
    private void submitRecharge(final Context context) {
        // Copied into the RechargeCenter at submit time, so a setSupportExcess call made after
        // construction still takes effect.
        this.rechargeCenter.setSupportExcess(this.supportExcess);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", this.session.getDeviceJson());
        params.put("state", this.session.getUserInfo().getState());
        params.put("mark", this.mark);
        // The pay type 77 is also the second part of the string signed in buildSign, so the two
        // must change together.
        params.put("pay_type", "77");
        params.put("token", this.session.getUserInfo().getAccessToken());
        params.put("subject", this.subject);
        params.put("pay_money", String.valueOf(this.payMoney));
        params.put("jelock", this.supportExcess ? "1" : "0");
        // The signature is built from the current fields and session, which recharge has already
        // updated by this point.
        params.put("sdk_sign", this.buildSign());

        // 需要子账号uid时附带该参数
        if (this.session.getGameInfo().isGzClientConfigured()) {
            params.put("suid", this.session.getUserInfo().getGzUid());
        }

        params.put("rtnType", "info");
        SdkLog.v("rechargeImp,:{https://m.pay-api.example/openapi/pay.html, " + params);
        // Created now but shown only when the request starts in onStart, and dismissed in onFinish
        // after success or failure.
        final FtnnProgressDialog progressDialog = new FtnnProgressDialog(
                context, FtnnRes.RStringStr("m4399_ope_requesting_recharge"));
        client.post("https://m.pay-api.example/openapi/pay.html", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        SdkLog.v("onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");

                        if (response == null) {
                            // An empty JSON body is reported as the same network error -2 as a
                            // failed request.
                            this.reportNetworkError();
                        } else {
                            // Code 100 means the result object holds the token for the second
                            // step; code 58 is reported as success without paying; any other code
                            // is a failure carrying the server's code and message.
                            if (response.optInt("code") == 100) {
                                String token = response.optJSONObject("result")
                                        .optString("token");
                                payWithToken(context, token);
                            } else if (response.optInt("code") == 58) {
                                rechargeListener.onRechargeFinished(true,
                                        response.optInt("code"),
                                        response.optString("message"));
                            } else {
                                rechargeListener.onRechargeFinished(false,
                                        response.optInt("code"),
                                        response.optString("message"));
                            }
                        }
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        SdkLog.v("onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");

                        this.reportNetworkError();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        SdkLog.v("onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");

                        this.reportNetworkError();
                    }

                    // Every transport failure and every null body maps to code -2, with its text
                    // looked up through getErrorMessage.
                    private void reportNetworkError() {
                        rechargeListener.onRechargeFinished(false,
                                -2,
                                getErrorMessage(-2));
                    }
                }
        );
    }

    /**
     * 使用token进行充值
     *
     * @param context 上下文对象
     * @param token   服务端返回的充值token
     */
    private void payWithToken(Context context, String token) {
        // Second step: the server's token plus user, order and device details go to
        // RechargeCenter, whose result is passed straight to the listener.
        Map<String, String> payParams = new HashMap<String, String>();
        payParams.put("token", token);

        payParams.put("uid", this.session.getUserInfo().getUid());
        payParams.put("uname", this.session.getUserInfo().getName());
        payParams.put("server", this.session.getUserInfo().getServer());
        payParams.put("mark", this.mark);
        payParams.put("subject", this.subject);
        payParams.put("je", String.valueOf(this.payMoney));
        payParams.put("jelock", "1");

        // 需要子账号uid时附带该参数
        if (this.session.getGameInfo().isGzClientConfigured()) {
            // As in submitRecharge, the sub-account uid is added only when the game info reports
            // it is configured.
            payParams.put("suid", this.session.getUserInfo().getGzUid());
        }
        payParams.put("device_info",
                SessionManager.getInstance().getDeviceJson());
        SdkLog.v("RechargeHelper, pay params: " + payParams);
        this.rechargeCenter.pay(context, payParams,
                new RechargeCenter.OnPayFinishedListener() {
                    @Override
                    public void onPayFinished(boolean success, int resultCode,
                                              String result) {
                        rechargeListener.onRechargeFinished(success,
                                resultCode, result);
                    }
                }
        );
    }

    /**
     * 根据错误码获取错误信息
     *
     * @param errorCode 错误码
     * @return 错误信息
     */
    private String getErrorMessage(final int errorCode) {
        // Looks up the code in ResultMessages, with the unknown-error string given as the
        // fallback.
        return ResultMessages.messages.get(

                errorCode,

                FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error")
        );
    }

    /**
     * 生成充值的sign值
     *
     * @return sign值，即个人身份验证签名,拼接规则：Md5 [Base64 （ｇａｍｅｕｎｉｏｎ＋ｐａｙｔｙｐｅ＋ｐａｙｍｏｎｅｙ＋ｍａｒｋ＋ｕｉｄ＋ｕｎａｍｅ＋ｔｏｋｅｎ）]的第8到24位
     */
    private String buildSign() {
        // The signature concatenates game union, pay type 77, amount, mark, uid, URL-encoded user
        // name and access token with no separators; for example amount 6 and mark A1 put 776A1
        // between the game union and the uid.
        SessionManager sessionManager = SessionManager.getInstance();

        // 获取用户名的URL编码
        final String username = sessionManager.getUserInfo().getName();
        String encodedUsername = username;
        try {
            // If UTF-8 encoding throws, the raw name stays in encodedUsername and goes into the
            // signature.
            encodedUsername = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            SdkLog.wtf("URLEncode error: %s", e.getMessage());
        }

        // 拼接参数
        StringBuffer paramBuffer = new StringBuffer();
        paramBuffer
                .append(sessionManager.getGameInfo().getGameUnion())
                .append("77")
                .append(this.payMoney)
                .append(this.mark)
                .append(sessionManager.getUserInfo().getUid())
                .append(encodedUsername)
                .append(sessionManager.getUserInfo().getAccessToken());

        // The joined string is Base64-encoded in URL-safe form without line breaks, and that text
        // is hashed with MD5.
        String md5Str = StringUtils.strToMd5(Base64.encodeToString(
                paramBuffer.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));

        // substring(8, 24) keeps the 16 characters at positions 8 to 23, so the MD5 string must be
        // at least 24 characters long.
        return md5Str.substring(8, 24);
    }

}
