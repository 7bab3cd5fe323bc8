package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's update SDK, which no registry serves. There is no update server to ask,
 * so update() finds no update: nothing pops up and nothing is downloaded.
 */
public class UmengUpdateAgent {
	private static boolean sUpdateOnlyWifi = true;
	private static boolean sUpdateAutoPopup = true;
	private static UmengDownloadListener sDownloadListener = null;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sUpdateAutoPopup = autoPopup;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		sDownloadListener = listener;
	}

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "no update server: no update for " + context.getPackageName()
				+ " (wifi only " + sUpdateOnlyWifi + ", popup " + sUpdateAutoPopup + ")");
	}
}
