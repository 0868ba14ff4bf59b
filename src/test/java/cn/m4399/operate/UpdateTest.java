/*
 * Robolectric tests of the upgrade flow: OperateCenter.checkUpdate, downloadUpdate and
 * installUpdate, plus the dialogs shown when auto_update is on. offer builds two real apks with
 * the aapt tool, points the installed package at version 1 and has PlatformServer offer version 2,
 * optionally with a binary patch made by jbsdiff's Diff and the md5 of the old apk. A download
 * lands in the cache dir as cn.m4399.demo.apk next to .upgrade_meta holding the expected md5, and
 * the tests show a later check removing, resuming or reusing those files. Dialogs, toasts and
 * started intents are read from Robolectric shadows while the main looper is run.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.DownloadProgressDialog;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download callbacks as strings: "start", "written/total", "success" or "fail <code>", in
     * order.
     */
    private final List<String> events = new ArrayList<String>();
    private PlatformServer server;
    /**
     * Version 2's bytes, the content every install check expects at target.
     */
    private byte[] newApk;
    private File target, meta;

    /**
     * Appends each download callback to events.
     */
    private final OperateCenter.OnDownloadListener recorder = new OperateCenter.OnDownloadListener() {
        public void onDownloadStart() {
            events.add("start");
        }

        public void onDownloadProgress(long written, long total) {
            events.add(written + "/" + total);
        }

        public void onDownloadSuccess() {
            events.add("success");
        }

        public void onDownloadFail(int statusCode, String responseString) {
            events.add("fail " + statusCode);
        }
    };

    /** The game is installed as an apk of version 1; the stand-in offers version 2 (with a patch from 1). */
    private void offer(boolean autoUpdate, int compel, boolean patch) throws Exception {
        server = TestSdk.freshServer(TestSdk.gameConfig().put("auto_update", autoUpdate));
        byte[] oldApk = apk(1);
        newApk = apk(2);
        File installed = temp.newFile("installed.apk");
        Files.write(installed.toPath(), oldApk);
        // The installed apk path now reads as version 1, the same bytes whose md5 is handed to the
        // server with the patch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
                installed.getPath();
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        // Writes a patch that turns oldApk into newApk; the server gets it only when patch is
        // true.
        Diff.diff(oldApk, newApk, diff);
        server.offerUpgrade(new JSONObject().put("id", "9").put("packag", "cn.m4399.demo").put("version", "2.0")
                .put("versioncode", 2).put("dateline", 1700000000).put("is_compel", compel)
                .put("update_info", "Bug fixes"), newApk, patch ? diff.toByteArray() : null, md5(oldApk));
        // Cache locations of the downloaded apk and its md5 file, used by the assertions and by
        // tests that prepare local files.
        target = new File(app.getCacheDir(), "cn.m4399.demo.apk");
        meta = new File(app.getCacheDir(), ".upgrade_meta");
    }

    private void start(boolean autoUpdate, int compel, boolean patch) throws Exception {
        offer(autoUpdate, compel, patch);
        TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
    }

    /**
     * Each call packages a manifest with the given versionCode and a 20000-byte asset from
     * Random(1), so both versions carry the same asset. aapt must be on the path, and the
     * framework resources must sit at the path given; a non-zero exit fails the test.
     */
    private byte[] apk(int versionCode) throws Exception {
        File dir = temp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml"), assets = new File(dir, "assets"), apk = new File(dir, "a.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "package=\"cn.m4399.demo\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes());
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        assets.mkdir();
        Files.write(new File(assets, "data.bin").toPath(), data);
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-A", assets.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    private static String md5(byte[] data) throws Exception {
        // Hex of the digest, zero-padded to 32 digits because BigInteger drops leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private UpgradeInfo check() throws Exception {
        // A one-element array lets the callback hand its info back; the wait runs until the
        // callback has fired.
        final UpgradeInfo[] result = new UpgradeInfo[1];
        OperateCenter.getInstance().checkUpdate(info -> result[0] = info);
        TestSdk.waitUntil(() -> result[0] != null);
        return result[0];
    }

    private void assertInstallStarted() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Install goes through ACTION_VIEW on a file URI of target with the apk MIME type.
        assertEquals("file://" + target.getPath(), intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertArrayEquals(newApk, Files.readAllBytes(target.toPath()));
    }

    /** The shown text view (or button) of the dialog whose text contains the given text. */
    private static TextView find(View view, String text) {
        // Children are searched depth-first before the view itself. Only a shown TextView, Buttons
        // included as a subclass, whose text contains text matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)
                ? (TextView) view : null;
    }

    private static TextView find(Dialog dialog, String text) {
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Waits until the latest dialog has the type, shows the text and is not other; passing the
     * previous dialog as other makes a loop wait for a new one each time.
     */
    private static Dialog waitForDialog(Class<?> type, String text, Dialog other) throws Exception {
        TestSdk.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return type.isInstance(dialog) && dialog != other && find(dialog, text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void gameChecksDownloadsAndInstallsAnUpdate() throws Exception {
        // Auto update off and no forced update, so nothing happens until the game calls the API.
        start(false, 0, false);
        UpgradeInfo info = check();
        assertEquals(1, info.getResultCode());
        assertTrue(info.toString(), info.toString().contains("upgradeType=0, version=2.0, versionCode=2, "
                + "updateInfo=Bug fixes"));
        assertTrue(info.toString(), info.toString().endsWith("compel=false, haveLocalApk=false]"));

        OperateCenter.getInstance().downloadUpdate(recorder);
        TestSdk.waitUntil(() -> events.contains("success"));
        assertEquals("start", events.get(0));
        // The entry just before "success" must report the whole file, for example 20000-odd bytes
        // as length/length.
        assertEquals(newApk.length + "/" + newApk.length, events.get(events.size() - 2));
        // After success the meta file holds version 2's md5.
        assertEquals(md5(newApk), new String(Files.readAllBytes(meta.toPath())));
        OperateCenter.getInstance().installUpdate();
        assertInstallStarted();
    }

    @Test
    public void checkResultsMapToTheGamesCodes() throws Exception {
        // Marks external storage mounted for the gameSDK steps further down.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        offer(true, 0, false);
        server.setCheckCode("86");
        TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        // Server code 86 during the automatic check at init leads to a dialog with "upgrade check
        // failed (16)".
        waitForDialog(Dialog.class, "upgrade check failed (16)", null);
        server.setCheckCode("87");
        // 87 maps to result 2 with the server's message, and 99 further down to 17 with the
        // generic check-error string.
        UpgradeInfo rejected = check();
        assertEquals(2, rejected.getResultCode());
        assertEquals("upgrade rejected", rejected.getResultMsg());
        server.setCheckCode("99");
        UpgradeInfo other = check();
        assertEquals(17, other.getResultCode());
        assertEquals(FtnnRes.RStringStr("m4399_ope_update_result_check_error"), other.getResultMsg());

        server.setCheckCode(null);
        // The server is reset for the storage steps, after which each check below answers 0.
        server.reset();
        File dir = new File(Environment.getExternalStorageDirectory(), "gameSDK");
        for (String name : new String[]{"a.apk", "a.apk.patch", ".upgrade_meta", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[1]);
        }
        assertEquals(0, check().getResultCode());
        // Only notes.txt remains, so the check deleted a.apk, a.apk.patch and .upgrade_meta and
        // kept the unrelated file.
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(dir.list()));
        new File(dir, "notes.txt").delete();
        dir.delete();
        // A regular file now sits where the gameSDK folder was; the check still answers 0.
        Files.write(dir.toPath(), new byte[1]);
        assertEquals(0, check().getResultCode());

        // External storage points at a path under temp that was never created; the check answers 3
        // with the storage error string.
        ShadowEnvironment.setExternalStorageDirectory(new File(temp.getRoot(), "no/sdcard").toPath());
        UpgradeInfo noStorage = check();
        assertEquals(3, noStorage.getResultCode());
        assertEquals(FtnnRes.RStringStr("m4399_ope_check_storage_error"), noStorage.getResultMsg());
    }

    @Test
    public void autoCheckDownloadsAPatchAndInstallsThePatchedApk() throws Exception {
        // Auto update with a patch and no forced update: the prompt offers cancel, and confirming
        // downloads only the patch and installs the patched apk.
        start(true, 0, true);
        Dialog prompt = waitForDialog(UpgradeDialog.class, "Bug fixes", null);
        assertNotNull(find(prompt, FtnnRes.RStringStr("m4399_ope_cancel")));
        find(prompt, FtnnRes.RStringStr("m4399_ope_upgrade_confirm")).performClick();
        // peek leaves the start in place for assertInstallStarted to consume.
        TestSdk.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertInstallStarted();
        assertEquals(1, server.requests("/download/upgrade-2.apk.patch").size());
        assertTrue(server.requests("/download/upgrade-2.apk").isEmpty());
        // A progress dialog was shown during the download and has since been closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DownloadProgressDialog && !d.isShowing()));

        // A second prompt, different from the first, appears after the download; confirming it
        // starts the install again.
        Dialog install = waitForDialog(UpgradeDialog.class, "Bug fixes", prompt);
        find(install, FtnnRes.RStringStr("m4399_ope_upgrade_confirm")).performClick();
        assertInstallStarted();
    }

    @Test
    public void localFilesAreRemovedResumedOrInstalledAsTheyAre() throws Exception {
        start(false, 0, false);
        byte[] part = Arrays.copyOf(newApk, newApk.length / 2);
        // Half of version 2 with an md5 from another download: the check deletes both files.
        Files.write(target.toPath(), part);
        Files.write(meta.toPath(), "another download".getBytes());
        check();
        assertFalse(target.exists() || meta.exists());

        Files.write(target.toPath(), part);
        // The same half with version 2's md5: the download resumes instead of starting over.
        Files.write(meta.toPath(), md5(newApk).getBytes());
        check();
        OperateCenter.getInstance().downloadUpdate(recorder);
        TestSdk.waitUntil(() -> events.contains("success"));
        // The first progress after "start" already counts more than the half on disk.
        assertTrue(events.toString(), Long.parseLong(events.get(1).split("/")[0]) > part.length);
        assertArrayEquals(newApk, Files.readAllBytes(target.toPath()));

        // A complete apk is now reported as local, and downloadUpdate installs it at once with no
        // callbacks.
        assertTrue(check().toString().endsWith("haveLocalApk=true]"));
        events.clear();
        OperateCenter.getInstance().downloadUpdate(recorder);
        assertInstallStarted();
        assertEquals(Arrays.asList(), events);
        // Only the resumed download fetched the full apk; reusing the local file made no request.
        assertEquals(1, server.requests("/download/upgrade-2.apk").size());
    }

    @Test
    public void failedDownloadsOfferARetryUntilTheLimit() throws Exception {
        // Forced update (is_compel 1), so the prompt has no cancel button.
        start(true, 1, false);
        Dialog prompt = waitForDialog(UpgradeDialog.class, "Bug fixes", null);
        assertNull(find(prompt, FtnnRes.RStringStr("m4399_ope_cancel")));
        // After the reset every download request fails and the progress dialog offers retry.
        server.reset();
        find(prompt, FtnnRes.RStringStr("m4399_ope_upgrade_confirm")).performClick();
        String retry = FtnnRes.RStringStr("m4399_ope_retry");
        Dialog progress = null;
        // Twenty retries, each on a new progress dialog because the previous one is passed as
        // other.
        for (int i = 0; i < 20; i++) {
            progress = waitForDialog(DownloadProgressDialog.class, retry, progress);
            find(progress, retry).performClick();
        }
        String tooMany = FtnnRes.RStringStr("m4399_ope_retry_too_many_times");
        TestSdk.waitUntil(() -> tooMany.equals(ShadowToast.getTextOfLatestToast()));
        // One first attempt plus twenty retries, after which the too-many-retries toast appears
        // instead of another retry.
        assertEquals(21, server.requests("/download/upgrade-2.apk").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || prompt.isShowing());
        // No dialog is left showing and no meta file remains after giving up.
        assertFalse(meta.exists());
    }
}
