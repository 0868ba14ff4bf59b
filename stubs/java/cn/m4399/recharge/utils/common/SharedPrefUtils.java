// Stand-in for the payment library's SharedPreferences store, outside code that can't be had here.
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefUtils {
    private final SharedPreferences prefs;

    public SharedPrefUtils(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setProperties(HashMap<String, String> properties) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
