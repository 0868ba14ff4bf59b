/*
 * Describes one offered upgrade parsed from the server's JSON and decides whether a usable APK is
 * already in the download directory. The constructor reads the fields, picks full or patch mode by
 * whether "patch" is empty, and builds the local file path. It then checks the local APK by
 * version code and md5. It deletes the local files and the ".upgrade_meta" record unless that
 * record holds the expected md5.
 */
package cn.m4399.operate.info;

import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.util.Md5Helper;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class GameUpgradeInfo implements Serializable {
    private String gameId;
    private String packageName;
    private String version;
    private String size;
    // onlineApk的文件大小字节数。
    private long sizeBytes;
    private String updateInfo;
    private String downloadUrl;
    private String publishDate;
    private String md5;
    // 1：强制更新
    private int compel;
    // 增量升级补丁的大小
    private String patchSize;
    // 增量升级补丁的Md5
    private String patchMd5;
    // 增量升级补丁的路径
    private String patchPath;

    private int versionCode;

    // 升级策略：{0: 全量升级，1：增量升级}
    private int upgradeType;
    // 下载文件在本地的路径
    private String localApkPath;
    // 下载目标目录
    private String saveDir;
    // 用来验证本地已经存在的APK文件是否正确
    private boolean haveLocalApk;

    public GameUpgradeInfo(String dir, JSONObject data) {
        gameId = data.optString("id");
        packageName = data.optString("packag");
        version = data.optString("version");
        versionCode = data.optInt("versioncode");
        publishDate = FtnnTimeUtils.formatDate(data.optInt("dateline"));
        compel = data.optInt("is_compel");
        updateInfo = data.optString("update_info");
        md5 = data.optString("md5_file");

        size = data.optString("size");
        sizeBytes = data.optInt("size_byte");
        downloadUrl = data.optString("downurl");

        patchPath = data.optString("patch");
        patchSize = data.optString("patchSize");
        patchMd5 = data.optString("patchMd5");

        saveDir = dir;

        // Order matters: buildLocalApkPath reads upgradeType to choose the extension, and the
        // checks below use localApkPath.
        resolveUpgradeType();
        buildLocalApkPath(dir);

        if (isPatchUpgrade()) {
            resolvePatchLocal(localApkPath);
        } else {
            // 只是检查本地目标有正确的更新apk文件
            haveLocalApk = isLocalApkValid(localApkPath);
            // 本地apk无效且升级记录与md5不符时删除本地文件及记录
            if (!haveLocalApk && !isUpgradeMetaMatch(md5)) {
                // The files are kept when the meta record equals md5, even if the APK is not yet
                // valid.
                deleteApkFile(localApkPath);
            }
        }
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    /**
     * This is 1 when the reply's "patch" field is non-empty and 0 otherwise.
     */
    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    // 校验本地已下载的apk版本，不匹配则删除
    public void verifyLocalApk() {
        // Stripping ".patch" points a patch path at the rebuilt APK, and a full-upgrade path is
        // left unchanged. Unlike the constructor, this checks only the version code, not the md5.
        // On a mismatch it deletes the APK but not the meta record.
        File file = new File(localApkPath.replace(".patch", ""));
        if (file == null || !file.exists()) {
            return;
        }

        // 通过apk文件获取版本号
        PackageInfo pkgInfo = OperateCenter.getInstance().getConfig().getAppContext()
                .getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pkgInfo != null && pkgInfo.versionCode == versionCode) {
            haveLocalApk = true;
        } else {
            // 如果版本号不匹配，删掉
            file.delete();
        }
    }

    public boolean isLocalApkReady() {
        return haveLocalApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public final String getMd5() {
        return md5;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final String getPatchPath() {
        return patchPath;
    }

    public final String getLocalApkPath() {
        return localApkPath;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public final String getVersion() {
        return version;
    }

    public final String getPublishDate() {
        return publishDate;
    }

    /**
     * Only an "is_compel" value of 1 means forced; a missing value reads as 0.
     */
    public boolean isCompel() {
        return compel == 1;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getSize() {
        return size;
    }

    // 决定升级类型
    private void resolveUpgradeType() {
        // 要么是补丁升级方式，要么就是全量，没有智能升级
        upgradeType =
                StringUtils.isEmpty(patchPath) ? 0
                        : 1;
    }

    // 计算APK文件的下载存储路径
    private void buildLocalApkPath(String dir) {
        String fileExt = isPatchUpgrade() ? ".apk.patch" : ".apk";
        // getName keeps the part after the last '/'. For example, packageName "com.example.game"
        // with dir "/sdcard/up" gives "/sdcard/up/com.example.game.apk", or ".apk.patch" in patch
        // mode.
        String fileName = new File(packageName).getName();
        localApkPath = dir + "/" + fileName + fileExt;
    }

    /**
     * A file is valid when it exists, the package manager parses it with the expected version
     * code, and its md5 equals the online md5.
     */
    private boolean isLocalApkValid(String apkPath) {
        File apk = new File(apkPath);
        if (apk == null || !apk.exists()) {
            return false;
        }

        // 通过apk文件获取版本号
        PackageInfo pkgInfo =
                OperateCenter.getInstance()
                        .getConfig()
                        .getAppContext()
                        .getPackageManager()
                        .getPackageArchiveInfo(apkPath, 0);

        // The version check runs first, so no md5 is computed for a wrong or unparsable file.
        if (pkgInfo == null || pkgInfo.versionCode != versionCode) {
            return false;
        }

        String localApkMd5 = Md5Helper.fileMd5(apk);
        SdkLog.v("localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + md5);
        return md5.equals(localApkMd5);
    }

    private void resolvePatchLocal(String patchPath) {
        // For example, "/d/pkg.apk.patch" becomes "/d/pkg.apk".
        String apkPath = patchPath.replace(".patch", "");

        // 检查补丁恢复后的本地apk文件是否正确
        haveLocalApk = isLocalApkValid(apkPath);

        // 本地无有效整包且升级记录与补丁md5不符时，删除补丁和整包
        if (!haveLocalApk && !isUpgradeMetaMatch(patchMd5)) {
            deleteApkFile(patchPath);// 删除.apk.patch
            deleteApkFile(apkPath);// 删除.apk
        }
    }

    private void deleteApkFile(String path) {
        deleteFileAndMeta(new File(path));
    }

    /**
     * This always removes the meta record too, even when the file itself is missing, so the next
     * check finds no recorded md5.
     */
    private void deleteFileAndMeta(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }

        file = new File(saveDir + "/" + ".upgrade_meta");
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private boolean isUpgradeMetaMatch(String md5) {
        // A null md5 never matches, so callers treat it as having no record.
        if (md5 == null) {
            return false;
        }

        // The record is the content of ".upgrade_meta" in saveDir, compared with equals.
        String recordedMd5 =
                FtnnIOUtils.readFile(new File(saveDir + "/" + ".upgrade_meta"));
        SdkLog.v("md5: localMd5 = " + md5 + ": " + recordedMd5);
        return md5.equals(recordedMd5);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("GameUpgradeInfo: [");
        builder.append(gameId).append(", ").append(packageName).append(", ").append(version)
                .append(", ").append(versionCode).append(", ").append(publishDate)
                .append(", (update info)").append(updateInfo).append(", (isCompel)")
                .append(compel).append(", ").append(md5).append(",").append(downloadUrl)
                .append(",").append(size).append(",").append(sizeBytes)
                .append(", (haveLocalApk)").append(haveLocalApk).append(", ").append(patchMd5)
                .append(",").append(patchSize).append(", ").append(patchPath).append(", ")
                .append(localApkPath).append("]");
        return builder.toString();
    }
}
