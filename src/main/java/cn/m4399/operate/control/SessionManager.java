/*
 * Holds the SDK's session state as a lazily created singleton: application context, device, game
 * and user records, and a temporary-user record. init must run once before most methods, because
 * it sets the context and both preference stores, then loads user info, starts the temporary-user
 * lookup, and reads device and game info. User fields are persisted to one store and read back
 * with a fallback to a second. getDeviceJson joins device, game and user fields into a JSON
 * string.
 */
package cn.m4399.operate.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.info.DeviceInfo;
import cn.m4399.operate.info.GameInfo;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.ssjjsy.tempaccount.OnGetTempUserCallBack;
import com.ssjjsy.tempaccount.TempUser;
import com.ssjjsy.tempaccount.TempUserManager;

import java.util.HashMap;

public class SessionManager {

    static SessionManager instance;
    /**
     * Package-visible; ComplaintChecker reads it directly when it is constructed.
     */
    protected Context context;
    private DeviceInfo deviceInfo;
    private GameInfo gameInfo;
    private UserInfo userInfo;
    private SharedPrefUtils sharedPrefs;
    private PropertyUtils deviceProps;
    private TempUserInfo tempUser;

    private String gameBoxUrl;
    private StringBuilder builder;
    private boolean debugEnabled;

    private boolean refreshing = false;

    /**
     * Reads the debug flag from OperateCenter's config, so that config must exist before the first
     * getInstance call.
     */
    private SessionManager() {
        this.deviceInfo = null;
        this.gameInfo = null;
        this.userInfo = null;

        this.debugEnabled = OperateCenter.getInstance().getConfig().isDebugEnabled();
    }

    /**
     * Compares against the "NO NETWORK" label that SystemUtils returns, and needs the context set
     * by init.
     */
    public boolean hasNetwork() {
        return !SystemUtils.getActiveNetworkType(context).equals(
                "NO NETWORK");
    }

    public static SessionManager getInstance() {
        synchronized (SessionManager.class) {
            if (instance == null) {
                instance = new SessionManager();
            }
        }
        return instance;
    }

    /**
     * Both stores are created before initUserInfo because get reads them and setUserInfo writes to
     * sharedPrefs; initGameInfo also relies on get for the game name.
     */
    public void init(Context context) {
        this.context = context;
        this.deviceProps = new PropertyUtils(context, "ope_sdk", "device");
        this.sharedPrefs = new SharedPrefUtils(context, "device");
        this.tempUser = new TempUserInfo();
        initUserInfo();
        loadTempUser();
        initDeviceInfo();
        initGameInfo();
    }

    public TempUserInfo getTempUser() {
        return tempUser;
    }

    private void loadTempUser() {
        // A lookup runs only when the cached suid is empty or "-1"; failure and cancel reset it to
        // "-1", so the next init tries again.
        final String cachedSuid = tempUser.getSuid();
        if (TextUtils.isEmpty(cachedSuid) || "-1".equals(cachedSuid)) {
            // Init temp user, to get the cached suid.
            OnGetTempUserCallBack callback = new OnGetTempUserCallBack() {
                @Override
                public void onSucceed(TempUser user) {
                    if (user == null) {
                        // A null user maps to "0", unlike the "-1" left by failure.
                        SessionManager.this.tempUser.setSuid("0");
                    } else if (!TextUtils.isEmpty(user.getBindedName())) {
                        // Discard the temporary account: the user has a bound name.
                        SessionManager.this.tempUser.setSuid("0");
                        SessionManager.this.tempUser.setBound(true);
                    } else {
                        String suid = user.getSuid();
                        // The bound flag is cleared only when the returned suid differs from the
                        // one cached before the lookup.
                        if (suid != null && !suid.equals(cachedSuid)) {
                            SessionManager.this.tempUser.setBound(false);
                        }
                        SessionManager.this.tempUser.setSuid(user.getSuid());
                    }
                    SdkLog.v("OnGetTempUserCallBack, onSucceed: " + user);
                }

                @Override
                public void onFailed(int code, String message) {
                    SessionManager.this.tempUser.setSuid("-1");
                    SdkLog.v("OnGetTempUserCallBack, onFailed: [" + code + ", " + message + "]");
                }

                @Override
                public void onCancel() {
                    SessionManager.this.tempUser.setSuid("-1");
                    SdkLog.v("OnGetTempUserCallBack, onCacel...");
                }
            };
            TempUserManager.init(OperateCenter.getInstance().getConfig()
                    .getGameKey());
            TempUserManager.openLog(false);
            // Timeout is 30000 ms; tempUser is updated only from the callbacks above.
            TempUserManager.getTempUser(context, 30000L, callback);
        }
    }

    private void initDeviceInfo() {
        String netType = SystemUtils.getActiveNetworkType(context);
        DisplayMetrics dm = SystemUtils.getResolution(context);
        String id = SystemUtils.getUniqueID(context);
        String imsi = SystemUtils.getImsi(context);
        String phone = SystemUtils.getTelNum(context);

        deviceInfo = new DeviceInfo(netType, id, dm.widthPixels, dm.heightPixels,
                Build.MODEL, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), imsi,
                phone);
        SdkLog.d("DeviceInfo inited: " + deviceInfo);
    }

    private void initGameInfo() {
        String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        PackageInfo pkgInfo = SystemUtils.getPkgInfo(context);

        // The game name comes from stored properties, defaulting to "", while the package name and
        // version come from the installed package.
        gameInfo = new GameInfo(get("game_name", ""), pkgInfo.packageName,
                pkgInfo.versionName, pkgInfo.versionCode, gameKey);
        SdkLog.d("GameInfo inited: " + gameInfo);
    }

    private void initUserInfo() {
        String uid = get("UID", null);
        String state = get("state", null);
        String code = get("code", null);

        // compat old version
        if (uid == null || state == null) {
            PropertyUtils oldProps = new PropertyUtils(context, "device", "device");
            uid = oldProps.getProperty("UID", "");
            state = oldProps.getProperty("state", "");
            code = oldProps.getProperty("code", "");
        }

        // Missing fields default to "", except suid, which defaults to "-1", and account type,
        // which defaults to "4399".
        UserInfo user = new UserInfo(state, code,
                get("USER_NAME", ""), get("NICK", ""),
                uid, get("suid", "-1"),
                get("bindedphone", ""),
                get("SERVER_SERIAL", ""),
                "",// vipexpired
                get("access_token", ""),
                get("account_type", "4399"));
        setUserInfo(user);
        SdkLog.d("UserInfo inited: " + user);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(final UserInfo user) {
        userInfo = user;

        // Ten fields are written together; before init sets sharedPrefs the write is skipped, but
        // userInfo is still replaced.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("USER_NAME", user.getName());
        map.put("NICK", user.getNick());
        map.put("UID", user.getUid());
        map.put("suid", user.getGzUid());
        map.put("state", user.getState());
        map.put("code", user.getCode());
        map.put("bindedphone", user.getBindedPhone());
        map.put("access_token", user.getAccessToken());
        map.put("account_type", user.getAccountType());
        map.put("SERVER_SERIAL", user.getServer());

        setProperties(map);
    }

    public void clearUser() {
        // Keeps the suid and resets the account type to "4399"; every other field becomes "" and
        // is persisted that way.
        setUserInfo(new UserInfo("", "", "", "", "", userInfo.getGzUid(), "", "", "", "",
                "4399"));
    }

    private String buildDeviceJson() {

        builder = new StringBuilder();
        builder.append("{")
                .append("\"DEVICE_IDENTIFIER\":\"" + deviceInfo.getId() + "\",")
                .append("\"SCREEN_RESOLUTION\":\"" + deviceInfo.getWidth() + "*"
                        + deviceInfo.getHeight() + "\",")
                .append("\"DEVICE_MODEL\":\"" + deviceInfo.getModel() + "\",")
                .append("\"DEVICE_MODEL_VERSION\":\"" + deviceInfo.getModelVersion() + "\",")
                .append("\"SYSTEM_VERSION\":\"" + deviceInfo.getOsVersion() + "\",")
                .append("\"PLATFORM_TYPE\":\"" + DeviceInfo.getPlatform() + "\",")
                .append("\"SDK_VERSION\":\"" + getSdkVersion() + "\",")
                .append("\"GAME_KEY\":\"" + gameInfo.getGameKey() + "\",")
                .append("\"CANAL_IDENTIFIER\":\"" + gameInfo.getChannel() + "\",");

        // SERVER_SERIAL appears only when the server value is non-empty.
        if (!TextUtils.isEmpty(userInfo.getServer())) {
            builder.append("\"SERVER_SERIAL\":\"" + userInfo.getServer() + "\",");
        }

        builder.append("\"GAME_VERSION\":\"" + gameInfo.getVersion() + "\",")
                .append("\"BID\":\"" + gameInfo.getPkgName() + "\",")
                .append("\"IMSI\":\"" + deviceInfo.getImsi() + "\",")
                .append("\"PHONE\":\"" + deviceInfo.getPhone() + "\",");
        String udid = deviceInfo.getUdid();
        if (udid == null) {
            udid = "";
        }
        builder.append("\"UDID\":\"" + udid + "\",")
                .append("\"DEBUG\":\"" + debugEnabled + "\"");

        // The current network type is refreshed on every build.
        refreshNetworkType();
        // Adding NETWORK_TYPE closes the object; callers insert UID by rewriting this closing
        // brace.
        builder.append(",\"NETWORK_TYPE\":\"" + deviceInfo.getNetworkType() + "\"}");

        return builder.toString();
    }

    public String getDeviceJson() {
        // Example: a body ending "NETWORK_TYPE":"WIFI"} becomes
        // ..."NETWORK_TYPE":"WIFI","UID":"123"} for uid 123.
        return buildDeviceJson().replace("}", ",\"UID\":\"" + userInfo.getUid() + "\"}");
    }

    public String getDeviceJsonWithUid(String uid) {
        // Same as getDeviceJson but uses the caller's uid, which may differ from the stored
        // user's.
        return buildDeviceJson().replace("}", ",\"UID\":\"" + uid + "\"}");
    }

    @Override
    public String toString() {
        // Needs init to have run, since each info object is dereferenced.
        StringBuilder sb = new StringBuilder();
        sb.append("Device: \n").append(getDeviceInfo().toString()).append("\n")
                .append(getGameInfo().toString()).append("\n").append(getUserInfo().toString());
        return sb.toString();
    }

    private void refreshNetworkType() {
        String netType = SystemUtils.getActiveNetworkType(context);
        deviceInfo.setNetworkType(netType);
    }

    /**
     * Get value for given key.
     * 
     * @param key Given key for specified value.
     * @param defaultValue The default value you wanna assign if null.
     * @return The final value for the specific key.
     */
    public String get(String key, String defaultValue) {
        // A value that StringUtils.isEmpty rejects in sharedPrefs falls through to deviceProps,
        // then to defaultValue, which may itself be null, as initUserInfo passes.
        String value = sharedPrefs.getProperty(key, null);

        // Fall back to the property store.
        if (StringUtils.isEmpty(value)) {
            value = deviceProps.getProperty(key, null);
        }

        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    public void setProperty(String key, String value) {
        // Before init, sharedPrefs is null and the write is silently dropped.
        if (sharedPrefs != null) {
            sharedPrefs.setProperty(key, value);
        }
    }

    private void setProperties(HashMap<String, String> properties) {
        if (sharedPrefs != null && properties != null) {
            sharedPrefs.setProperties(properties);
        }
    }

    public String getSdkVersion() {
        // A fixed string, also sent as SDK_VERSION in the device JSON.
        return "2.7.0.3";
    }

    public String getGameBoxUrl() {
        return gameBoxUrl;
    }

    public void setGameBoxUrl(String gameBoxUrl) {
        this.gameBoxUrl = gameBoxUrl;
    }

    /**
     * ComplaintChecker sets this to false on reset and to true after notifying listeners of a
     * message.
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean state) {
        this.refreshing = state;
    }

    /**
     * Resolve the 'suid' of the current user.
     * 
     * @return 'suid' of current user.
     */
    public String resolveSuid() {
        // Only games with the client configured get a value: an unbound temporary user yields its
        // suid (possibly "0" or "-1"), and a bound one yields the stored user's suid if it is
        // non-null; every other case returns "". E.g. a bound user with stored suid "42" returns
        // "42".
        if (gameInfo.isGzClientConfigured()) {
            String suid = tempUser.getSuid();
            if (!tempUser.isBound()) {
                return suid;
            }

            // Bound user: use the suid saved with the user info.
            if (userInfo.getGzUid() != null) {
                return userInfo.getGzUid();
            }
        }
        return "";
    }
}
