/*
 * Rebuilds a new apk from the old apk and a bsdiff patch using jbsdiff, reading both inputs fully
 * into memory. applyPatch returns true on success; any exception is logged and becomes false. The
 * output stream is closed either way.
 */
package cn.m4399.operate.control.update;

import cn.m4399.recharge.utils.common.SdkLog;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Applies a bsdiff patch to the installed apk, giving the new apk.
 */
public class BSpatch {

	public boolean applyPatch(String oldApk, String patch, String newApk) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(newApk);
			// newApk is created before patching starts, so on failure the file stays on disk with
			// whatever was written.
			Patch.patch(readBytes(oldApk), readBytes(patch), out);
			return true;
		} catch (Exception e) {
			SdkLog.e("applyPatch failed: %s", e.getMessage());
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static byte[] readBytes(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			// The file length is cast to int, so the whole file has to fit in one array.
			byte[] bytes = new byte[(int) file.length()];
			file.readFully(bytes);
			return bytes;
		} finally {
			file.close();
		}
	}
}
