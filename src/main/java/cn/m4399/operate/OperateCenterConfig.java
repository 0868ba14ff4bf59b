/*
 * Settings the game hands to the SDK; only the nested Builder can set them, writing straight into
 * one config object. The Builder keeps the application context of whatever context it is given, so
 * the config does not hold on to an activity.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The game's settings for the SDK: game key, debug mode, screen orientation and the app context.
 */
public class OperateCenterConfig {
    private Context appContext;
    private String gameKey;
    private boolean debugEnabled;
    private int orientation;

    private OperateCenterConfig() {
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    public static class Builder {
        private final OperateCenterConfig config = new OperateCenterConfig();

        public Builder(Context context) {
            config.appContext = context.getApplicationContext();
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        /**
         * Returns the same object every time, so a setter called after build still changes a
         * config already handed out.
         */
        public OperateCenterConfig build() {
            return config;
        }
    }
}
