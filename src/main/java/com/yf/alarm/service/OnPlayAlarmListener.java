/*
 * Callback interface declaring one no-argument method, OnPlayAlarm.
 */
package com.yf.alarm.service;

public interface OnPlayAlarmListener {
	public void OnPlayAlarm();
}
