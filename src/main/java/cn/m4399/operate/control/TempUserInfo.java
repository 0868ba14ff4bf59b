package cn.m4399.operate.control;

/**
 * The temporary account's suid and whether it is bound. The suid is kept in the session store, so
 * the next start finds it cached.
 */
public class TempUserInfo {
    private boolean bound;
    private boolean suidVerified;

    public String getSuid() {
        return SessionManager.getInstance().get("temp_suid", "");
    }

    public void setSuid(String suid) {
        SessionManager.getInstance().setProperty("temp_suid", suid);
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public void setSuidVerified(boolean verified) {
        this.suidVerified = verified;
    }
}
