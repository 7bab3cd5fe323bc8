package com.umeng.update;

/**
 * Stand-in for Umeng's update SDK, which no registry serves: told when a download ends.
 */
public interface UmengDownloadListener {
	public void OnDownloadEnd(int result);
}
