/*
 * Wraps Android's LocationManager to track the device's position, distance and top speed. The
 * constructor loads stored mileage and top speed from the "common" preferences, picks the best
 * enabled provider for fine, low-power fixes with speed, altitude and bearing, and builds a
 * location listener and a GPS status listener; EnableGPSModeule then registers them. Each fix is
 * broadcast as text with satellite counts; when a StartAlarm is set, the fix is also turned into a
 * GPS_RECORD, passed to it and appended to a record file; running mileage and top speed are
 * updated on every fix. Satellite events update the visible and used counts, the static mFlag and
 * the GPSModuleListener, and DisableGPSModeule unregisters and saves mileage and top speed back.
 */
package com.yf.alarm.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GPSModule {

	public static int mSatelliteCount = 12;
	/**
	 * Manager, provider and both listeners are static, so each new GPSModule overwrites them and
	 * the static addListener/removeListener act on the newest instance's listeners.
	 */
	private static LocationManager mLoacationManager = null;
	private static String mStrProvider = "";
	private static LocationListener mLocationListener = null;
	private static GpsStatus.Listener mStatusListener = null;

	public Location mLocation = null;
	private int mSatellites = 0;
	private int mUsedSatellites = 0;
	private Context mContext = null;
	private GPSModuleListener mGPSModuleListener = null;
	Handler mAlarmHandler = null;
	StartAlarm mStartAlarm = null;
	/**
	 * True only when the chosen best provider is the GPS provider itself.
	 */
	boolean mIsOpen = false;
	/**
	 * One-shot request set by addPoint and cleared by the next fix that arrives while mStartAlarm
	 * is set.
	 */
	boolean mIsAddPoint = false;
	/**
	 * Previous fix coordinates as text; empty until the first fix, which setMileage uses only as a
	 * starting point.
	 */
	private StringBuffer strPreLat = new StringBuffer();
	private StringBuffer strPreLon = new StringBuffer();
	// Loaded from preferences once the context is set in the constructor
	public String mMileage;
	public String mHighestSpeed;
	/**
	 * 0 while fewer than four satellites are used in the fix, 1 otherwise; written by
	 * setSatelliteStatus.
	 */
	static int mFlag = 0;
	static GPS_RECORD mGpsRecord = null;
	/**
	 * Set by addRecordDataToFile to the file length divided by 16, read before the write.
	 */
	static long maxIndex = 0;

	public GPSModule(Context context, Handler hl, StartAlarm alarm) {
		mAlarmHandler = hl;
		mContext = context;
		mMileage = getMileageFromPre();
		mHighestSpeed = getHSpeedFromPre();
		mLoacationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria theCriteria = new Criteria();
		theCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		theCriteria.setSpeedRequired(true);
		theCriteria.setAltitudeRequired(true);
		theCriteria.setBearingRequired(true);
		theCriteria.setCostAllowed(true);
		theCriteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly true this can be null when no enabled provider matches;
		// EnableGPSModeule then registers nothing.
		mStrProvider = mLoacationManager.getBestProvider(theCriteria, true);
		if (null != mStrProvider) {
			if (mStrProvider.equals(LocationManager.GPS_PROVIDER)) {
				Log.d("11111111111.........", mStrProvider);
				mIsOpen = true;
			}
		}
		File ff = new File(Environment.getExternalStorageDirectory() + "/CarRecordData");
		if (!ff.exists()) {
			ff.mkdir();
		}
		mStartAlarm=alarm;	
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Kept so setSatelliteStatus can pass the latest fix to the GPSModuleListener.
				mLocation = location;
				Log.i("onLocationChanged", "...................");
				String strLocation = mLocation.toString();
				// With 9 visible and 6 used satellites this suffix is "|9|6", appended to
				// Location.toString() in the broadcast extra.
				String strSatellites = String.format("|%d|%d", mSatellites,
						mUsedSatellites);
				Intent inLocation = new Intent("yf.intent.action.LOCATION");
				inLocation.putExtra("location", strLocation + strSatellites);
				mContext.sendBroadcast(inLocation);
				if (mStartAlarm!=null) {
					GPS_RECORD GpsRecord = new GPS_RECORD();
					// Speed is kept in km/h, as the alarm limits are, truncated to a whole number.
					GpsRecord.shSpeed = (short) (mLocation.getSpeed() * 3.6);
					GpsRecord.nAngle = (int) mLocation.getBearing();
					// Coordinates become whole units of 1e-5 degree, truncated toward zero:
					// 22.543219 gives 2254321.
					GpsRecord.nLatitude=(int)(mLocation.getLatitude()*100000);
					GpsRecord.nLongitude=(int)(mLocation.getLongitude()*100000);
					mStartAlarm.SetCurrGPSLocation(GpsRecord);
					writeRecordDataToFile(Environment.getExternalStorageDirectory()+"/CarRecordData/CarRecord.dat", GpsRecord);
					if (mIsAddPoint) {
						// addRecordDataToFile also renames destData/Record.mp3 using the record's
						// index in this file.
						addRecordDataToFile(Environment.getExternalStorageDirectory()+"/destData/AddPointRecord.dat", GpsRecord);
						mGpsRecord=GpsRecord;
						mIsAddPoint=false;
					}
				}
				// Runs for every fix, whether or not a StartAlarm was supplied.
				setMileage(location);
				setSpeed(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.d("onProviderDisabledonProviderDisabled",
						"...........");
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.d("onProviderEnabledonProviderEnabled",
						"...........");
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};
		if (null == mLocationListener) {
			Log.d("mLocationListener", "null");
		}
		mStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				GpsStatus sta = mLoacationManager.getGpsStatus(null);
				if (event == GpsStatus.GPS_EVENT_STARTED) {
					Log.i("GpsStatus.GPS_EVENT_STARTED",
							"...................");
				} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
					Log.i("GpsStatus.GPS_EVENT_STOPPED",
							"...................");
				} else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
					Log.i("GpsStatus.GPS_EVENT_FIRST_FIX",
							"...................");
				} else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
					// Only the satellite-status event changes the satellite counts; the other
					// events are just logged.
					setSatelliteStatus(sta.getSatellites());
					Log.i("GpsStatus.GPS_EVENT_SATELLITE_STATUS",
							"...................");
				}
			}
		};
		if (null == mStatusListener) {
			Log.d("mStatusListener", "null");
		}
	}
	
	public  void addPoint() {
		mIsAddPoint=true;
	}

	/**
	 * Zero minimum time and distance mean every update the provider produces is delivered; until a
	 * listener is stored here, setSatelliteStatus keeps its counts unchanged.
	 */
	public void EnableGPSModeule(GPSModuleListener theGPSModuleListener) {
		if (null != mStrProvider) {
			mLoacationManager.requestLocationUpdates(mStrProvider, 0, 0,
					mLocationListener);
			mLoacationManager.addGpsStatusListener(mStatusListener);
		}
		mGPSModuleListener = theGPSModuleListener;
	}

	/**
	 * Saving here is what lets the next constructor resume mileage and top speed.
	 */
	public void DisableGPSModeule() {
		if (null != mLoacationManager) {
			mLoacationManager.removeUpdates(mLocationListener);
			mLoacationManager.removeGpsStatusListener(mStatusListener);
		}
		putHSpeedToPre(mHighestSpeed);
		putMileageToPre(mMileage);
	}

	/**
	 * Counts are recomputed only while a GPSModuleListener is set; otherwise the old counts, zero
	 * at first, still decide mFlag.
	 */
	public void setSatelliteStatus(Iterable<GpsSatellite> list) {
		int index = 0;
		int nUse = 0;
		synchronized (this) {
			if (mGPSModuleListener != null) {
				for (GpsSatellite sate : list) {
					if (sate.usedInFix()) {
						nUse++;
					}
					index++;
				}
				mSatellites = index;
				mUsedSatellites = nUse;
			}
		}
		// Four satellites in use is the cut-off: 6 used gives mFlag 1, 3 used gives 0.
		if (mUsedSatellites < 4) {
			mFlag =0;
		} else {
			mFlag =1;
			Log.d("gpsmodule flag", "1............");
		}
		if (mGPSModuleListener != null) {
			mGPSModuleListener.OnChangeedGPSInfo(mLocation, mSatellites,
					mUsedSatellites);
		}
	}
	/**
	 * Exceptions are printed and swallowed; the return value is false on every path.
	 */
	public static boolean writeRecordDataToFile(String strPath, GPS_RECORD GpsRecord)
	   {
	       try {
	           RandomAccessObjectFile recordFile = new RandomAccessObjectFile(strPath,"rw");
	           long dataOffset = recordFile.length();
	           // Seek position is the byte length divided by 16: a 160-byte file seeks to 10.
	           recordFile.seek(dataOffset / 16);
	           recordFile.writeObject(GpsRecord);
	           recordFile.close();
	       }
	       catch (FileNotFoundException e) {
	           e.printStackTrace();
	       }
	       catch (IOException e) {
	           e.printStackTrace();
	       }
	    	return false;
	   }
	public static boolean addRecordDataToFile(String strPath, GPS_RECORD GpsRecord)
	{
	       try {
	           RandomAccessObjectFile recordFile = new RandomAccessObjectFile(strPath,"rw");
	           long dataOffset = recordFile.length();
	           recordFile.seek(dataOffset / 16);
	           recordFile.writeObject(GpsRecord);
	           recordFile.close();
	           // Example: a 48-byte file gives index 3, so Record.mp3 is renamed to Record3.mp3.
	           maxIndex = dataOffset / 16;
	           File srcFile = new File(Environment.getExternalStorageDirectory()+ "/destData/Record.mp3");
	           String dataIndex =String.format("%d", maxIndex);
	           // renameTo reports failure only through its ignored boolean, so a missing
	           // Record.mp3 leaves everything unchanged.
	           srcFile.renameTo(new File(Environment.getExternalStorageDirectory()+ "/destData/Record" + dataIndex + ".mp3"));
	       }
	       catch (FileNotFoundException e) {
	           e.printStackTrace();
	       }
	       catch (IOException e) {
	           e.printStackTrace();
	       }
	    	return false;
	}
	public static void removeListener() {
		if (null != mLoacationManager) {
			mLoacationManager.removeUpdates(mLocationListener);
			mLoacationManager.removeGpsStatusListener(mStatusListener);
		}
	}

	/**
	 * Always requests the GPS provider, not the provider chosen in the constructor.
	 */
	public static void addListener() {
		if (null != mLoacationManager) {
			mLoacationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			mLoacationManager.addGpsStatusListener(mStatusListener);
		}
	}

	private String getHSpeedFromPre() {
		SharedPreferences prefReads = mContext.getSharedPreferences("common",
				Context.MODE_PRIVATE);
		// Default "0" is returned when the key has never been saved.
		String strHSpeed = prefReads.getString("HSpeed", "0");
		Log.i("HSpeed", strHSpeed);
		if (null == strHSpeed) {
			SharedPreferences prefWrites = mContext.getSharedPreferences(
					"common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("HSpeed", "0").commit();
		}
		return strHSpeed;
	}

	private void putHSpeedToPre(String strHSpeed) {
		SharedPreferences prefWrites = mContext.getSharedPreferences("common",
				Context.MODE_PRIVATE);
		prefWrites.edit().putString("HSpeed", strHSpeed).commit();
	}

	/**
	 * Speed in m/s is converted to km/h and truncated: 13.9 m/s gives 50; mHighestSpeed must hold
	 * integer text for Integer.valueOf.
	 */
	private void setSpeed(Location location) {
		int speedCurInt = (int) (location.getSpeed() * 3.6);
		int speedPreInt = Integer.valueOf(mHighestSpeed);
		if (speedPreInt < speedCurInt) {
			mHighestSpeed = String.valueOf(speedCurInt);
		}
	}
	/**
	 * Adds the ground distance in metres from the previous fix to mMileage, using
	 * latitude-dependent metres-per-degree factors.
	 */
	private void setMileage(Location location) {
		String strMileage = mMileage;
		String strCurLat = String.valueOf(location.getLatitude());
		String strCurLon = String.valueOf(location.getLongitude());
		if ((strPreLat.length() == 0)) {
			strPreLat.append(strCurLat);
			strPreLon.append(strCurLon);
		} else {
				double dCurLat = Double.valueOf(strCurLat);
				double dCurLon = Double.valueOf(strCurLon);
				double dPreLat = Double.valueOf(strPreLat.toString());
				double dPreLon = Double.valueOf(strPreLon.toString());
				Log.w("PreLatandLon", strPreLat + "," + strPreLon);
				double dDeLat = Math.abs(dCurLat - dPreLat);
				double dDeLon = Math.abs(dCurLon - dPreLon);
				// Latitude converted to radians with pi taken as 3.14: 30 degrees gives about
				// 0.523.
				double dAngle = 2 * dCurLat * 3.14 / 360;
				// Metres per degree of longitude, (111.413 cos φ − 0.094 cos 3φ) km; at the
				// equator about 111.319 km.
				dDeLon = (111.413 * Math.cos(dAngle) - 0.094 * Math
						.cos(3 * dAngle)) * dDeLon * 1000;
				// Metres per degree of latitude, (111.133 − 0.559 cos 2φ) km; at the equator about
				// 110.574 km.
				dDeLat = (111.133 - 0.559 * Math.cos(2 * dAngle)) * dDeLat
						* 1000;
				double dAddMileage = Math.sqrt(dDeLat * dDeLat + dDeLon
						* dDeLon);
				// A step longer than 70 m counts as 1 m: 0.001 degree of latitude at the equator
				// is about 110.6 m, so it adds 1.
				if (dAddMileage > 70) {
					dAddMileage = 1;
				}
				double dPreMil = Double.valueOf(strMileage);
				// Total is truncated each time: 120 plus 35.7 stores "155", so fractions of a
				// metre are lost on every step.
				int nTotalMileage = (int) (dAddMileage + dPreMil);
				String strTotalMileage = String.format("%d", nTotalMileage);
				mMileage = strTotalMileage;

				// Current fix becomes the previous point for the next call.
				strPreLat.delete(0, strPreLat.length());
				strPreLon.delete(0, strPreLon.length());
				strPreLat.append(strCurLat);
				strPreLon.append(strCurLon);
		}
	}
	private String getMileageFromPre() {
		SharedPreferences prefReads = mContext.getSharedPreferences("common",
				Context.MODE_PRIVATE);
		String strMileage = prefReads.getString("Mileage", "0");
		Log.i("Mileage", strMileage);
		if (null == strMileage) {
			SharedPreferences prefWrites = mContext.getSharedPreferences(
					"common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("Mileage", "0").commit();

			Log.i("strMileage == null", strMileage);
		}
		return strMileage;
	}

	private void putMileageToPre(String strMileage) {
		// A null mileage is not written, leaving the stored value as it was.
		if (null != strMileage) {
			SharedPreferences prefWrites = mContext.getSharedPreferences(
					"common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("Mileage", strMileage).commit();
		}
	}

}
