// Stand-in for the payment service's settings, outside code that can't be had here.
package cn.m4399.recharge;

public class RechargeSettings {
    private static RechargeSettings current;

    private boolean debugEnabled;
    private String gameName;
    private String gameUnion;
    private int orientation;
    private boolean supportExcess;
    private String server;

    /** The settings the last Builder.create() made, or null. */
    public static RechargeSettings current() {
        return current;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public String getServer() {
        return server;
    }

    public static class Builder {
        private final RechargeSettings settings = new RechargeSettings();

        public Builder setDebugEnabled(boolean debugEnabled) {
            settings.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setGameName(String gameName) {
            settings.gameName = gameName;
            return this;
        }

        public Builder setGameUnion(String gameUnion) {
            settings.gameUnion = gameUnion;
            return this;
        }

        public Builder setOrientation(int orientation) {
            settings.orientation = orientation;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            settings.supportExcess = supportExcess;
            return this;
        }

        public Builder setServer(String server) {
            settings.server = server;
            return this;
        }

        public RechargeSettings create() {
            current = settings;
            return settings;
        }
    }
}
