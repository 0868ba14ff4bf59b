/*
 * Keeps the host game's identity and operator settings. The constructor takes name, package,
 * version and key from the caller. It reads client id, channel, union, forums id, game box id and
 * the two gz values from SessionManager. Most setters write back to the session under the same
 * key, so those values carry into the next GameInfo. The switch and enabled flags live only in
 * memory and start at -1 or false.
 */
package cn.m4399.operate.info;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 游戏信息实体
 */
public class GameInfo {

    private String name;      // 应用程序名
    private String pkgName;      // 应用程序包名
    private String version;       // 应用程序版本
    private int versionCode;       // 应用程序版本号

    private String gameKey;   // 游戏key
    private String gameUnion; // 联运

    private String channel;
    /**
     * The constructor replaces this "-1" initialiser; its session default is "0".
     */
    private String forumsId = "-1"; // 游戏论坛id
    private String clientId;
    /**
     * The constructor replaces this with the session value, or "-1" if there is none.
     */
    private String gameBoxId = "-1";

    /**
     * These stay -1 until a setter assigns them, and nothing here persists the four switches.
     */
    private int switchGameDetail = -1;
    private int switchGameGift = -1;
    private int switchGameStrategy = -1;
    private int switchGamePromote = -1;
    /**
     * Default false; like the switches, these are neither read from nor written to the session.
     */
    private boolean bindEnabled;
    private boolean autoupdateEnabled;
    private boolean assistantEnabled;

    // 广州分区配置
    private String gzClientKey;
    private String gzClientId;

    public GameInfo(String name, String pkgName, String version, int versionCode, String gameKey) {
        this.name = name;
        this.pkgName = pkgName;
        this.version = version;
        this.versionCode = versionCode;
        this.gameKey = gameKey;

        SessionManager session = SessionManager.getInstance();
        this.clientId = session.get("client_id", "");
        this.channel = session.get("CANAL_IDENTIFIER", "");
        // The default is null, not "", so getGameUnion can return null when no union is stored.
        this.gameUnion = session.get("game_union", null);
        try {
            this.forumsId = session.get("game_forums_id", "0");

            this.gameBoxId = session.get("game_box_id", "-1");

            this.gzClientKey = session.get("guangzhou_client_key", "");
            this.gzClientId = session.get("guangzhou_client_id", "");
        } catch (NumberFormatException e) {
            SdkLog.wtf(e.getMessage());
        }
    }

    public String getGameBoxId() {
        return gameBoxId;
    }

    /**
     * str2Long is given 0L as its fallback, and only an id above 0 counts, so the "-1" default and
     * "0" both mean disabled.
     */
    public boolean isGameBoxEnabled() {
        return StringUtils.str2Long(this.gameBoxId, 0L) > 0;
    }

    public void setGameBoxId(String gameBoxId) {
        this.gameBoxId = gameBoxId;
        // Written under "game_box_id", the key the constructor reads.
        SessionManager.getInstance().setProperty("game_box_id", gameBoxId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // Stored under "game_name", which the constructor does not read; name always comes from
        // the caller.
        SessionManager.getInstance().setProperty("game_name", name);
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getVersion() {
        return version;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * 获取联运游戏名
     * 
     * @return 联运游戏名
     */
    public String getGameUnion() {
        return gameUnion;
    }

    /**
     * 设置联运游戏名
     */
    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
        SessionManager.getInstance().setProperty("game_union", gameUnion);
    }

    public String getChannel() {
        return channel;
    }

    /**
     * 设置渠道标识
     */
    public void setChannel(String channel) {
        this.channel = channel;
        // Persisted under "CANAL_IDENTIFIER", the key the constructor reads into channel.
        SessionManager.getInstance().setProperty("CANAL_IDENTIFIER", channel);
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 设置论坛id
     */
    public void setForumsId(String forumsID) {
        this.forumsId = forumsID;
        SessionManager.getInstance().setProperty("game_forums_id", forumsId);
    }

    public int getSwitchGameDetail() {
        return switchGameDetail;
    }

    public void setSwitchGameDetail(int gameDetail) {
        this.switchGameDetail = gameDetail;
    }

    public int getSwitchGameStrategy() {
        return switchGameStrategy;
    }

    public void setSwitchGameStrategy(int gameStrategy) {
        this.switchGameStrategy = gameStrategy;
    }

    public int getSwitchGameGift() {
        return switchGameGift;
    }

    public void setSwitchGameGift(int gameGift) {
        this.switchGameGift = gameGift;
    }

    public void setSwitchGamePromote(int gamePromote) {
        this.switchGamePromote = gamePromote;
    }

    public int getSwitchGamePromote() {
        return switchGamePromote;
    }

    public String getForumsId() {
        return forumsId;
    }

    /**
     * Uses the same rule as isGameBoxEnabled: only a forums id above 0 counts, so the
     * constructor's "0" default means disabled.
     */
    public boolean isForumsEnabled() {
        return StringUtils.str2Long(this.forumsId, 0L) > 0;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        // Stored under "client_id", which the constructor reads with "" as the default.
        SessionManager.getInstance().setProperty("client_id", clientId);
    }

    public boolean isBindEnabled() {
        return bindEnabled;
    }

    public void setBindEnabled(boolean bindEnabled) {
        this.bindEnabled = bindEnabled;
    }

    public boolean isAutoupdateEnabled() {
        return autoupdateEnabled;
    }

    public void setAutoupdateEnabled(boolean autoupdateEnabled) {
        this.autoupdateEnabled = autoupdateEnabled;
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public void setAssistantEnabled(boolean assistant) {
        this.assistantEnabled = assistant;
    }

    /**
     * 设置广州分区 ClientKey
     * 
     * @param clientKey 广州分区的ClientKey
     */
    public void setGzClientKey(String clientKey) {
        this.gzClientKey = clientKey;
        // The key matches the one the constructor reads, so once both gz keys are stored, later
        // instances are configured too.
        SessionManager.getInstance().setProperty("guangzhou_client_key", clientKey);
    }

    /**
     * 设置广州分区 ClientId
     * 
     * @param clientId 广州分区的ClientId
     */
    public void setGzClientId(String clientId) {
        this.gzClientId = clientId;
        SessionManager.getInstance().setProperty("guangzhou_client_id", clientId);
    }

    /**
     * 广州分区是否已经配置
     * 
     * @return true if configured.
     */
    public boolean isGzClientConfigured() {
        // Both gz values must be non-empty. With the constructor's "" defaults this stays false
        // until both setters have run or both keys are in the session.
        return !StringUtils.isEmpty(this.gzClientKey) && !StringUtils.isEmpty(this.gzClientId);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("GameInfo [name=");
        builder.append(name).append(", pkgName=").append(pkgName).append(", version=")
                .append(version).append(", versionCode=").append(versionCode).append(", gameKey=")
                .append(gameKey).append(", gameUnion=").append(gameUnion).append(", channel=")
                .append(channel).append(", forumsID=").append(forumsId).append(", clientId=")
                .append(clientId).append(", gameBoxId=").append(gameBoxId)
                .append(", switchGameDetail=").append(switchGameDetail).append(", switchGameGift=")
                .append(switchGameGift).append(", switchGameStrategy=")
                .append(switchGameStrategy).append(", switchGamePromote=")
                .append(switchGamePromote).append(", autoupdateEnabled=")
                .append(autoupdateEnabled).append(", assistantEnabled=").append(assistantEnabled)
                .append(", gzClientKey=").append(gzClientKey).append(", gzClientId=")
                .append(gzClientId).append("]");
        return builder.toString();
    }

}
