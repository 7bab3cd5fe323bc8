/*
 * Receives the latest fix with visible and used satellite counts.
 */
package com.yf.alarm.service;

import android.location.Location;

public interface GPSModuleListener {
	public void OnChangeedGPSInfo(Location location,int satellites,int usesatellites);
}
