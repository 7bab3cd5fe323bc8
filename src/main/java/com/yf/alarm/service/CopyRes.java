/*
 * Streams one asset into a file at the given path, overwriting any file already there, and reports
 * success as a boolean instead of throwing.
 */
package com.yf.alarm.service;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file from the app's assets to a path on storage.
 */
public class CopyRes {
	public static boolean copyFile(Context context, String asset, String path) {
		try (InputStream in = context.getAssets().open(asset);
				OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[4096];
			int size;
			// read returns -1 at the end of the asset, which ends the loop; each pass writes only
			// the bytes just read.
			while ((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}
			return true;
		} catch (IOException e) {
			Log.e("CopyRes", "copy " + asset + " failed", e);
			return false;
		}
	}
}
