/*
 * Two static file readers that share no state. fileMd5 streams a file through an MD5 digest in 8
 * KB chunks and turns the 16-byte result into hex. readChannelFromApk opens the apk as a zip
 * archive and returns its trimmed archive comment. Each logs failures through SdkLog and returns a
 * fallback instead of throwing. Each also closes what it opened in a finally block, printing a
 * close failure rather than letting it replace the result.
 */
package cn.m4399.operate.util;

import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

public class Md5Helper {

    /**
     * The md5 of a file as 32 lowercase hex digits, or null when it can't be read.
     */
    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in chunks, so memory use does not depend on the file size; n can be less than
            // the buffer length, and only those bytes are digested.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so the byte 0x0a becomes "0a" and the 16 digest
                // bytes always give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including an absent MD5 algorithm or a read error, ends up here and
            // yields null.
            SdkLog.e("md5 of %s: %s", file, e.getMessage());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The channel is the apk's zip comment; "" when there is none.
     */
    public static String readChannelFromApk(String apkPath) {
        ZipFile apk = null;
        try {
            apk = new ZipFile(apkPath);
            String comment = apk.getComment();
            // An archive without a comment gives "", and surrounding whitespace is trimmed, so a
            // comment " ch-42 " reads as "ch-42".
            return comment == null ? "" : comment.trim();
        } catch (IOException e) {
            SdkLog.e("read channel of %s: %s", apkPath, e.getMessage());
            return "";
        } finally {
            try {
                if (apk != null) {
                    apk.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
