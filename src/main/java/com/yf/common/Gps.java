/*
 * Wraps the Android LocationManager so that one registered GPSModuleListener receives GPS fixes,
 * satellite scans and network fixes. The constructor builds three platform listeners.
 * EnableGPSModeule and EnableNetworkModeule register them, and the Disable methods remove them.
 * Each GPS status event re-reads the satellite list into fixed-size arrays through
 * setSatelliteStatus, and the counts from that scan travel with later GPS fixes. The arrays are
 * only filled while a listener is set, so setGpsListen should come before enabling.
 */
package com.yf.common;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class Gps {
	private GPSModuleListener mGpsListener;
	/**
	 * Set once to the last known GPS location at construction and never refreshed by the
	 * callbacks, so it may be null or stale.
	 */
	public Location mLocation=null;
	private LocationManager mLocationManager;
	/**
	 * Counts from the latest satellite scan, zero until a scan runs with a listener set.
	 */
	private int mSatellites;
	private int mUsedSatellites;
	/**
	 * Caps how many satellites one scan records; any beyond it are dropped.
	 */
	private int mSatelliteCount=27;

	/**
	 * Parallel arrays indexed by position in the scan; slots past mSatellites keep values from an
	 * earlier, larger scan, so only the first mSatellites entries are current.
	 */
	private int[]  mPnrs= new int[mSatelliteCount];
	private float[] mSnrs= new float[mSatelliteCount];
	private float[] mElevation= new float[mSatelliteCount];
	private float[] mAzimuth= new float[mSatelliteCount];
	
	private int[] mSateIsUsed=new int[mSatelliteCount];  //0没用用,1用到.
	
	private Context mContext=null;
	private GpsStatus.Listener mGpsStatusListener;
	private LocationListener mLocationListenerGps;
	private LocationListener mLocationListenerNetwork;
	
	public Gps(Context context){
		mContext=context;

		mLocationManager=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);//获得LocationManager的引用
        mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


		mGpsStatusListener = new GpsStatus.Listener(){

			@Override
			public void onGpsStatusChanged(int arg0) {
				Log.d("onGpsStatusChanged......", "dd"+arg0);
		        // The event code is not checked, so every status event type triggers a full
		        // re-scan.
		        GpsStatus sta=mLocationManager.getGpsStatus(null);
		        setSatelliteStatus(sta.getSatellites());
			}
			
		};
		mLocationListenerGps = new LocationListener(){

			@Override
			public void onLocationChanged(Location location) {
				Log.d("mLocationListenerGps...........","onLocationChanged");

				// The counts come from the last satellite scan and can lag behind this fix.
				if (mGpsListener!=null){
					mGpsListener.getGpsLocation( location, mSatellites,  mUsedSatellites);
				}				
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.d("mLocationListenerGps...........","onProviderDisabled");
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.d("mLocationListenerGps...........","onProviderEnabled");
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}			
			
		};
		
		mLocationListenerNetwork= new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				Log.d("mLocationListenerNetwork...........","onLocationChanged");
				if (mGpsListener!=null){
					mGpsListener.getNetworkLocation(location);
				}
				
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.d("mLocationListenerNetwork...........","onProviderDisabled");
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.d("mLocationListenerNetwork...........","onProviderEnabled");
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d("mLocationListenerNetwork...........","onStatusChanged");
				
			}			
		};	
	}

	// 解析GPS状态消息
	public void setSatelliteStatus(Iterable<GpsSatellite> list) {
		// The lock covers filling the arrays, but the listener later receives these same arrays
		// rather than copies, and the next scan overwrites them in place.
		synchronized (this) {
			if (mGpsListener != null) {
				int satellites = 0;
				int usedInFix = 0;

				for (GpsSatellite sate : list) {
					// the arrays hold at most mSatelliteCount entries
					if (satellites >= mSatelliteCount) {
						break;
					}
					mPnrs[satellites] = sate.getPrn();
					mSnrs[satellites] = sate.getSnr();
					mElevation[satellites] = sate.getElevation();
					mAzimuth[satellites] = sate.getAzimuth();
					// Example: a scan of 5 satellites with 3 used in the fix gives mSatellites 5,
					// mUsedSatellites 3 and five 1-or-0 flags.
					if (sate.usedInFix()) {
						usedInFix++;
						mSateIsUsed[satellites]=1;
					} else {
						mSateIsUsed[satellites]=0;
					}
					satellites++;
				}
				// An empty list sets both counts to 0 but leaves the old array contents in place.
				mSatellites = satellites;
				mUsedSatellites = usedInFix;
			}
		}
		if (mGpsListener != null) {
			mGpsListener.getSatelliteStatus(mPnrs, mSnrs, mElevation, mAzimuth,
					mSatellites, mUsedSatellites, mSateIsUsed);
		}
	}	
	
	//监听gps信息,包括卫星信息
	public void setGpsListen(GPSModuleListener GpsListener){
		// Replaces any earlier listener; passing null silences all callbacks and stops satellite
		// arrays from updating.
		this.mGpsListener=GpsListener;
	}
	
	public void EnableGPSModeule(){  
        //绑定监听服务
        //设置监听器自动更新的最小时间为间隔N秒(1秒为1*1000，这样写主要为了方便)或最小位移变化超过N米
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  
                0, 0, mLocationListenerGps); 
        // Status events from here are what drive setSatelliteStatus.
        mLocationManager.addGpsStatusListener(mGpsStatusListener);
	}
	
	 /**
	  * Removes only the GPS listeners; network updates keep running until DisableNetworkModeule.
	  */
	 public void DisableGPSModeule() { 
		if (mLocationManager!=null){
			mLocationManager.removeUpdates(mLocationListenerGps);
	        mLocationManager.removeGpsStatusListener(mGpsStatusListener);  
		}	
	}
	 /**
	  * Network fixes go to getNetworkLocation without satellite counts.
	  */
	 public void EnableNetworkModeule(){
	        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  
	                0, 0, mLocationListenerNetwork);  
	 }
	 public void DisableNetworkModeule()  {
		 if (mLocationManager!=null){
			 mLocationManager.removeUpdates(mLocationListenerNetwork);  
		 }	
	}
	/**
	 * Queries the manager on each call, unlike mLocation, and can return null when no GPS fix is
	 * known.
	 */
	public Location getLastLocation() {
		return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
