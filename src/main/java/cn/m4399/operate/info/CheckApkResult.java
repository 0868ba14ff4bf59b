/*
 * Turns the server's reply to an upgrade check into a result code, a message and, when an upgrade
 * is offered, a GameUpgradeInfo built from the reply's "result" object. toUpgradeInfo then
 * flattens these into the UpgradeInfo that is handed on.
 */
package cn.m4399.operate.info;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

public class CheckApkResult {

    /**
     * These strings are compared with the reply's "code" value in the JSON constructor.
     */
    private final String CODE_CLEAN = "101";
    private final String CODE_UPGRADE = "100";
    private final String CODE_REJECTED = "87";
    private final String CODE_ERROR = "86";

    /**
     * Stays -1 until a constructor sets it; the JSON constructor yields 0, 1, 2, 16 or 17.
     */
    private int resultCode = -1;
    private String message = "";
    private GameUpgradeInfo upgrade = null;

    public CheckApkResult() {
    }

    public CheckApkResult(int resultCode, String msgId) {
        this.resultCode = resultCode;
        this.message = FtnnRes.RStringStr(msgId);
    }

    public CheckApkResult(String upgradeCache, JSONObject result) {
        String code = result.optString("code");
        String msg = result.optString("message");
        JSONObject jsonResult = result.optJSONObject("result");

        // Only the upgrade branch builds a GameUpgradeInfo, so getUpgrade is null in every other
        // case.
        if (CODE_CLEAN.equals(code)) {
            this.resultCode = 0;
            this.message = msg;
            clearStaleFiles(upgradeCache);
        } else if (CODE_UPGRADE.equals(code)) {
            this.resultCode = 1;
            this.message = msg;
            upgrade = new GameUpgradeInfo(upgradeCache, jsonResult);
        } else if (CODE_REJECTED.equals(code)) {
            this.resultCode = 2;
            this.message = msg;
        } else if (CODE_ERROR.equals(code)) {
            this.resultCode = 16;
            this.message = msg;
            // 输出更多的信息
            if (jsonResult != null && !jsonResult.isNull("message")) {
                // Appends extra detail, so "fail" with a result message of "bad sign" becomes
                // "fail, bad sign".
                this.message += ", " + jsonResult.optString("message");
            }
        } else {
            // Any other code, including a missing one, gets the localised error string instead of
            // the server message.
            this.resultCode = 17;
            this.message = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
        }
    }

    /**
     * Deletes plain files ending in ".patch", ".apk" or "meta", and that last suffix includes the
     * ".upgrade_meta" record. Subdirectories are skipped, and nothing happens when listFiles
     * returns null for a missing directory.
     */
    private void clearStaleFiles(String upgradeCache) {
        File path = new File(upgradeCache);
        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                String filePath = file.getPath();
                if (filePath.endsWith(".patch") || filePath.endsWith(".apk")
                        || filePath.endsWith("meta")) {
                    file.delete();
                }
            }
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public GameUpgradeInfo getUpgrade() {
        return upgrade;
    }

    public UpgradeInfo toUpgradeInfo() {
        if (upgrade == null) {
            return new UpgradeInfo(resultCode, message);
        }

        // Patch upgrades report the patch size as the download size, and the full size is always
        // passed as well.
        String downloadSize = upgrade.isPatchUpgrade() ? upgrade.getPatchSize() : upgrade.getSize();
        boolean compel = upgrade.isCompel();
        boolean haveLocalApk = upgrade.isLocalApkReady();

        return new UpgradeInfo(resultCode, message, upgrade.getUpgradeType(),
                upgrade.getVersion(), String.valueOf(upgrade.getVersionCode()),
                upgrade.getUpdateInfo(), upgrade.getPublishDate(), downloadSize, upgrade.getSize(),
                compel, haveLocalApk);
    }

    @Override
    public String toString() {
        return new StringBuilder("CheckApkResult: [ ").append(resultCode).append(", ")
                .append(message).append(", ").append(upgrade).append("]").toString();
    }
}
