/*
 * Carries an update check's result code and message and, through the long constructor, the
 * upgrade's details. Only the code and message have getters; the details show only through
 * toString. The short constructor leaves the details at their defaults: type 0, null strings and
 * false flags.
 */
package cn.m4399.operate;

/**
 * The result of an update check handed to the game, with the upgrade's details when there is one.
 */
public class UpgradeInfo {
    private int resultCode;
    private String resultMsg;
    private int upgradeType;
    private String version;
    private String versionCode;
    private String updateInfo;
    private String publishDate;
    private String downloadSize;
    private String apkSize;
    private boolean compel;
    private boolean haveLocalApk;

    public UpgradeInfo(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String version,
                       String versionCode, String updateInfo, String publishDate, String downloadSize,
                       String apkSize, boolean compel, boolean haveLocalApk) {
        this(resultCode, resultMsg);
        this.upgradeType = upgradeType;
        this.version = version;
        this.versionCode = versionCode;
        this.updateInfo = updateInfo;
        this.publishDate = publishDate;
        this.downloadSize = downloadSize;
        this.apkSize = apkSize;
        this.compel = compel;
        this.haveLocalApk = haveLocalApk;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    @Override
    public String toString() {
        // Lists every field, printing null strings as "null", so a result made with the short
        // constructor shows version=null and so on.
        return "UpgradeInfo [resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", upgradeType="
                + upgradeType + ", version=" + version + ", versionCode=" + versionCode
                + ", updateInfo=" + updateInfo + ", publishDate=" + publishDate + ", downloadSize="
                + downloadSize + ", apkSize=" + apkSize + ", compel=" + compel + ", haveLocalApk="
                + haveLocalApk + "]";
    }
}
