/*
 * Holds the logged-in user's profile and token. The long constructor goes through the setters, so
 * building one (including via copy or clone) normalises the account type and writes server and
 * access token into SessionManager. The JSON constructor assigns fields directly and takes the
 * account type from the session's current user. It marks the session's temp user as suid-verified
 * when the reply's "suid" equals the cached one. toUser hands a subset of the fields to User.
 */
package cn.m4399.operate.info;

import android.annotation.SuppressLint;

import cn.m4399.operate.User;
import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 用户信息实体类
 */
public class UserInfo {

    private String state; // 用户状态
    private String code;
    private String name;
    private String nick;
    private String uid;
    private String bindedPhone;
    private String server;     // 服务器标识
    private String avatar;
    private String accessToken;
    private String accountType; // 用户登录类型(4399, qq, weibo)
    private String gzUid; // 广州分区的用户 suid

    /**
     * 设置用户信息
     * 
     * @param state 用户状态
     * @param name 用户显示名
     * @param nickname 用户昵称
     * @param uid 用户id
     * @param bindedphone 绑定手机号
     * @param server 服务器标识
     */
    public UserInfo(String state, String code, String name, String nickname, String uid,
            String gzUid, String bindedphone, String server, String avatar, String accessToken,
            String accountType) {
        setState(state);
        setCode(code);
        setName(name);
        setNick(nickname);
        setUid(uid);
        setBindedPhone(bindedphone);
        setServer(server);
        setAvatar(avatar);
        setAccessToken(accessToken);
        setAccountType(accountType);
        // Assigned directly rather than through setGzUid, so construction never writes "suid" to
        // the session.
        this.gzUid = gzUid;
    }

    public UserInfo(JSONObject userInfo, String server) {
        this.state = userInfo.optString("state");
        this.code = userInfo.optString("code");
        // isNull is also true for a missing key, so an absent or JSON-null name, nick, phone or
        // avatar becomes "" rather than the text "null".
        this.name = userInfo.isNull("username") ? "" : userInfo.optString("username");
        this.nick = userInfo.isNull("nick") ? "" : userInfo.optString("nick", "");
        // Fields read with plain optString become "" when missing.
        this.uid = userInfo.optString("uid");
        this.bindedPhone = userInfo.isNull("bindedphone") ? "" : userInfo.optString("bindedphone");
        this.avatar = userInfo.isNull("avatar_middle") ? "" : userInfo.optString("avatar_middle");
        this.accessToken = userInfo.optString("access_token");
        // The account type is not in the reply, so it is copied from the user already in the
        // session.
        this.accountType = SessionManager.getInstance().getUserInfo().getAccountType();

        // 与缓存中的 suid 一致时标记为已验证
        String suidInCache = SessionManager.getInstance().getTempUser().getSuid();
        this.gzUid = userInfo.optString("suid", "");
        // A missing "suid" gives "", which matches only if the cached suid is also "".
        if (this.gzUid != null && this.gzUid.equals(suidInCache)) {
            SessionManager.getInstance().getTempUser().setSuidVerified(true);
        }
        // Assigned directly, so this constructor does not write "SERVER_SERIAL" to the session.
        this.server = server;
    }

    @SuppressLint("DefaultLocale")
    private String normalizeAccountType(String type) {
        String accountType = "unknow";
        if (type.toLowerCase().equals("4399")) {
            accountType = "4399";
        } else if (type.toLowerCase().equals("qq")) {
            accountType = "qq";
        } else if (type.toLowerCase().equals("weibo")) {
            accountType = "weibo";
        }
        return accountType;
    }

    /**
     * The account type passes through normalizeAccountType again, which leaves an already
     * normalised value unchanged.
     */
    public UserInfo copy() {
        return new UserInfo(state, code, name, nick, uid, gzUid, bindedPhone, server, avatar,
                accessToken, accountType);
    }

    /**
     * 将 UserInfo 的用户信息转换为 User 对象
     * 
     * @return User 对象
     */
    public User toUser() {
        return new User(uid, gzUid, name, nick, state);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public void setBindedPhone(String bindedPhone) {
        this.bindedPhone = bindedPhone;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
        // Stored under "SERVER_SERIAL" whenever it is set, including from the long constructor.
        SessionManager.getInstance().setProperty("SERVER_SERIAL", server);
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        SessionManager.getInstance().setProperty("access_token", accessToken);
    }

    public String getAccountType() {
        // An empty or null type is reported as "unknow", the same word normalizeAccountType uses
        // for unknown types.
        return StringUtils.isEmpty(accountType) ? "unknow" : accountType;
    }

    public void setAccountType(String type) {
        accountType = normalizeAccountType(type);
    }

    /**
     * 获取广州分区的用户信息 UID。
     *
     * @return 广州分区的用户 UID。
     */
    public final synchronized String getGzUid() {
        // Read under the instance lock, matching setGzUid; the other accessors take no lock.
        return gzUid;
    }

    public synchronized void setGzUid(String suid) {
        this.gzUid = suid;
        SessionManager.getInstance().setProperty("suid", suid);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("UserInfo [state=");
        builder.append(state).append(", code=").append(code).append(", name=").append(name)
                .append(", nick=").append(nick).append(", uid=").append(uid)
                .append(", bindedPhone=").append(bindedPhone).append(", server=").append(server)
                .append(", avatar=").append(avatar).append(", accessToken=").append(accessToken)
                .append(", accountType=").append(accountType).append(", gzUid=").append(gzUid)
                .append("]");
        return builder.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy(), so cloning has the same session writes as the long constructor.
        return copy();
    }
}
