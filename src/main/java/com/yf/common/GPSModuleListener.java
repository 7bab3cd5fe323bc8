/*
 * Callback contract through which Gps delivers GPS fixes with satellite counts, per-satellite
 * status arrays, and network-provider fixes.
 */
package com.yf.common;

import android.location.Location;

public interface GPSModuleListener{
	public void getGpsLocation(Location location,int satellites, int useSatellites);
	public void getSatelliteStatus(int[]pnrs, float[] snrs,float[] elevation, float[] azimuth, int satellites, int useSatellites, int[]Isused);
	public void getNetworkLocation(Location location);
}
