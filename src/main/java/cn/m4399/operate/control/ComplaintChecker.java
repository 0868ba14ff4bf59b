/*
 * Fetches a complaint message for the logged-in user and pushes a display state to registered
 * listeners, also setting SessionManager's refreshing flag. refresh first clears the data and
 * broadcasts state 3, then requests the server; the suffix of the response code decides whether
 * data is published and with which state. For code-61 replies, a per-user pair of times in the
 * "setting" preferences decides whether the same message was shown or dismissed before.
 * resetAndRecord clears the data and stores the time from a fresh code-61 reply as both shown and
 * hidden, so that message is suppressed on later refreshes.
 */
package cn.m4399.operate.control;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintChecker {
    private static String complaintData = null;
    private List<StateListener> listeners = new ArrayList<StateListener>();
    /**
     * Built when the class loads, taking SessionManager's context at that moment, so
     * SessionManager.init must already have run for mContext to be set.
     */
    private static ComplaintChecker instance = new ComplaintChecker(SessionManager.getInstance().context);
    // 3: none, 2: show, 1: already shown
    private int state = 3;

    /**
     * Returns "" instead of null when no message has arrived since the last reset.
     */
    public String getComplaintData() {
        if (complaintData == null) {
            return "";
        }
        return complaintData;
    }

    public static ComplaintChecker getInstance() {
        return instance;
    }

    private ComplaintChecker(Context context) {
        this.mContext = context;
    }

    public void addListener(StateListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Listeners see state 3 at once; any new state arrives later from the asynchronous response.
     */
    public void refresh() {
        reset();
        fetchComplaintData();
    }

    private void reset() {
        complaintData = null;
        // inform new state
        for (StateListener listener : listeners) {
            listener.onStateChanged(3);
        }
        SessionManager.getInstance().setRefreshing(false);
    }

    public void resetAndRecord() {
        reset();
        recordTimeStamp();
    }

    /**
     * Only '|' is percent-encoded after formatting; the game key and user state are otherwise
     * inserted as they are.
     */
    private String buildComplaintUrl() {
        String gameKey = SessionManager.getInstance().getGameInfo().getGameKey();
        String state = SessionManager.getInstance().getUserInfo().getState();
        return String.format("https://m.openapi.example/openapi/complaintNew-newInformation.html?gamekey=%s&state=%s",
                gameKey, state).replace("|", "%7C");
    }

    private void fetchComplaintData() {
        // No request is made when logged out, so after refresh the listeners stay at state 3.
        if (!OperateCenter.getInstance().isLogin()) {
            return;
        }
        new AsyncHttpClient().get(buildComplaintUrl(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    String code = (String) response.get("code");
                    // Codes are matched by suffix: 59 or 60 changes nothing, 100 publishes with
                    // state 2, and 61 publishes unless isAlreadyShown returns true.
                    if (code.endsWith("59") || code.endsWith("60")) {
                        return;
                    } else if (code.endsWith("100")) {

                        complaintData = (String) response.getJSONObject("result").get("data");
                        state = 2;
                        notifyListeners();

                    } else if (code.endsWith("61")) {
                        JSONObject result = response.getJSONObject("result");
                        String time = (String) result.get("time");

                        // isAlreadyShown also sets state, so notifyListeners below sends 2 for a
                        // new message and 1 for one shown but not yet dismissed.
                        if (isAlreadyShown(time)) {
                            return;
                        }

                        complaintData = (String) result.get("data");
                        notifyListeners();
                    } else {
                        return;
                    }

                } catch (JSONException e) {
                    // A missing field ends handling here with nothing published.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Every listener gets the same state value; the message itself is read back through
     * getComplaintData.
     */
    private void notifyListeners() {
        // inform new state and data if has
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
        SessionManager.getInstance().setRefreshing(true);
    }

    public interface StateListener {
        void onStateChanged(int state);
    }

    Context mContext;
    private final String timeStampKey = "PersonalMessageTimeStampJson";

    /**
     * The stored JSON maps each user name to [lastShownTime, lastHiddenTime]. Example with time
     * "T": entry ["S","S"] records T as shown and gives state 2, false; ["T","X"] gives state 1,
     * false; ["T","T"] gives state 1, true, which suppresses the message.
     */
    private boolean isAlreadyShown(String time) {
        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        String username = SessionManager.getInstance().getUserInfo().getName();
        try {
            if (!sharedPreferences.contains(timeStampKey)) {
                // This array is always null because the object is new, so the first call stores
                // ["",""] for the user and falls through to state 2, false.
                JSONArray list = new JSONObject().optJSONArray(username);

                if (list == null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    JSONArray timeStamp = new JSONArray();
                    timeStamp.put(0, "");
                    timeStamp.put(1, "");

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(username, timeStamp);
                    editor.putString(timeStampKey, jsonObject.toString());
                    editor.commit();
                }
            } else {
                String timeStampJson = sharedPreferences.getString(timeStampKey, "");
                JSONObject jsonObject = new JSONObject(timeStampJson);

                // A user with no entry yet is not added here; that case also ends at state 2,
                // false.
                if (!jsonObject.isNull(username)
                        && jsonObject.optJSONArray(username) != null) {

                    JSONArray list = (JSONArray) jsonObject.get(username);
                    String lastShownTime = (String) list.get(0);
                    String lastHiddenTime = (String) list.get(1);
                    // not shown
                    if (!lastShownTime.equals(time)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        list.put(0, time);
                        jsonObject.put(username, list);
                        editor.putString(timeStampKey, jsonObject.toString());
                        editor.commit();
                        state = 2;
                        return false;
                    } else if (lastHiddenTime.equals(time)) {
                        // already hidden
                        state = 1;
                        return true;
                    } else {
                        // shown, not hidden yet
                        state = 1;
                        return false;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        state = 2;
        return false;

    }

    /**
     * Makes its own request rather than reusing fetched data, and writes only on a code-61 reply;
     * saving the time into both slots makes the next isAlreadyShown with that time return true.
     */
    private void recordTimeStamp() {
        new AsyncHttpClient().get(buildComplaintUrl(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    String code = (String) response.get("code");
                    if (code.endsWith("61")) {
                        JSONObject result = response.getJSONObject("result");
                        String time = (String) result.get("time");

                        SharedPreferences sharedPreferences = mContext.getApplicationContext()
                                .getSharedPreferences("setting",
                                        Context.MODE_PRIVATE);

                        // "{}" covers a first run with nothing stored; other users' entries are
                        // kept when this user's pair is replaced.
                        String timeStampJson = sharedPreferences.getString(timeStampKey, "{}");
                        String username = SessionManager.getInstance().getUserInfo().getName();
                        JSONObject jsonObject = new JSONObject(timeStampJson);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        JSONArray timeStamp = new JSONArray();
                        timeStamp.put(0, time);
                        timeStamp.put(1, time);

                        jsonObject.put(username, timeStamp);
                        editor.putString(timeStampKey, jsonObject.toString());
                        editor.commit();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
