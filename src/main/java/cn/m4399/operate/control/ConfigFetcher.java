/*
 * Posts the device json to the config endpoint and reports the outcome through FetchCallback. A
 * reply succeeds only when its code is "100" and it holds a result object. Any other reply, and
 * any network or parse failure, goes to onFailure. With applyToGame, the result's fields are
 * copied into the session's GameInfo and the game box url before onSuccess runs.
 */
package cn.m4399.operate.control;

import android.content.Context;

import cn.m4399.operate.info.GameInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fetches the game's config from the server. With applyToGame the reply also sets the game's
 * settings in GameInfo and the game box download address.
 */
public class ConfigFetcher {
    private final Context context;

    public interface FetchCallback {
        void onSuccess(JSONObject config);

        void onFailure();
    }

    public ConfigFetcher(Context context) {
        this.context = context;
    }

    public void fetch(final boolean applyToGame, final FetchCallback callback) {
        RequestParams params = new RequestParams();
        params.put("device", SessionManager.getInstance().getDeviceJson());
        new AsyncHttpClient().post(context, "https://m.sdkapi.example/openapi/config.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        JSONObject config = response.optJSONObject("result");
                        // optString gives "" for a missing code, and optJSONObject gives null for
                        // a missing or non-object result, so both cases fail here. For
                        // {"code":100,"result":{}} the number 100 reads as "100" and the reply
                        // passes.
                        if (!"100".equals(response.optString("code")) || config == null) {
                            SdkLog.v("fetch config: " + response);
                            callback.onFailure();
                            return;
                        }
                        // Applied before onSuccess so the callback already sees the updated
                        // GameInfo.
                        if (applyToGame) {
                            apply(config);
                        }
                        callback.onSuccess(config);
                    }

                    // Both failure overloads, for a JSON body and for a plain-text body, end the
                    // same way.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        callback.onFailure();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        callback.onFailure();
                    }
                });
    }

    private void apply(JSONObject config) {
        GameInfo game = SessionManager.getInstance().getGameInfo();
        // Missing keys fall back to defaults: forums id "0", game box id "-1", each switch -1,
        // booleans false and other strings "".
        game.setName(config.optString("game_name"));
        game.setGameUnion(config.optString("game_union"));
        game.setForumsId(config.optString("forums_id", "0"));
        game.setClientId(config.optString("client_id"));
        game.setGameBoxId(config.optString("game_box_id", "-1"));
        game.setSwitchGameDetail(config.optInt("switch_game_detail", -1));
        game.setSwitchGameGift(config.optInt("switch_game_gift", -1));
        game.setSwitchGameStrategy(config.optInt("switch_game_strategy", -1));
        game.setSwitchGamePromote(config.optInt("switch_game_promote", -1));
        game.setBindEnabled(config.optBoolean("bind_enabled"));
        game.setAutoupdateEnabled(config.optBoolean("auto_update"));
        game.setAssistantEnabled(config.optBoolean("assistant_enabled"));
        game.setGzClientKey(config.optString("guangzhou_client_key"));
        game.setGzClientId(config.optString("guangzhou_client_id"));
        SessionManager.getInstance().setGameBoxUrl(config.optString("gamebox_url"));
    }
}
