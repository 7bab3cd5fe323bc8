/*
 * Shows a live speedometer screen: each GPS fix becomes three speed-digit images, a compass
 * direction, the highest speed seen and a running mileage in metres. onCreate prompts for GPS
 * settings if the provider is off, starts AlarmService, binds the views and registers the
 * broadcast receiver. It then starts GPS through the Gps helper and, one second later, loads the
 * stored highest speed and mileage through the handler. Satellite reports start a thread that
 * cycles the signal image via the handler until a fix arrives. Lifecycle and exit-dialog callbacks
 * broadcast a "keep_service" extra to the service, and the screen wake lock is held only between
 * onResume and onPause.
 */
package com.yf.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.yf.alarm.service.AlarmService;
import com.yf.common.GPSModuleListener;
import com.yf.common.Gps;
import com.yf.common.NumUtil;

import java.io.File;

public class AlarmMainActivity extends Activity {
	public static final String Tag = "AlarmMainActivity";

	private Gps mGps;

	private ImageView mGpsImageView;
	private TextView mGpsStatus;

	private ImageView mNumLeft;
	private ImageView mNumMid;
	private ImageView mNumRight;

	private TextView mHighestSpeedView;
	private TextView mBearingView;
	private TextView mMileageView;

	/**
	 * Whole km/h kept as decimal text, because setSpeed parses it with Integer.valueOf; a
	 * non-integer string would fail there.
	 */
	private String mHighestSpeed;// km/h
	/**
	 * Whole metres kept as text; views show it divided by 1000 with integer division, so "12345"
	 * displays as 12 km.
	 */
	private String mMileage; // m 里程

	/**
	 * Index of the signal image: handler case 0 steps it 0 to 4 and wraps to 0, and case 1 pins it
	 * at 4.
	 */
	private int mSignalLevel;// 卫星信号状态

	private ThreadGpsChangeImage mGpsChangeImage;

	private PowerManager.WakeLock mWakeLock;

	private Vibrator vt;//震动

	public static final String mActionLocation = "yf.intent.action.LOCATION";
	public static final String mActionSetting = "yf.intent.action.setting";
	public static Button mBtnSetting;

	public static final String PREFS = "common";




	/**
	 * Both values start at "0" so that setSpeed and setMileage can parse them if a fix arrives
	 * before the delayed handler message loads the stored values.
	 */
	private void initView() {
		mMileage = "0";
		mHighestSpeed = "0";//km/h
		mGpsStatus = (TextView) findViewById(R.id.tevGpsStatus);
		mGpsImageView = (ImageView) findViewById(R.id.tevGpsImage);

		mNumLeft = (ImageView) findViewById(R.id.numLeft);
		mNumMid = (ImageView) findViewById(R.id.numMid);
		mNumRight = (ImageView) findViewById(R.id.numRight);


		mHighestSpeedView = (TextView) findViewById(R.id.tevHighSpeed);
		mBearingView = (TextView) findViewById(R.id.tevDirect);
		mMileageView = (TextView) findViewById(R.id.tevMileage);

		mBtnSetting = (Button) findViewById(R.id.btnSetting);

		mBtnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlarmMainActivity.this,SettingActivity.class);
				AlarmMainActivity.this.startActivity(intent);
			}
		});
	}

	private void initAction() {
		mIntentFilter.addAction(mActionLocation);
		mIntentFilter.addAction(mActionSetting);

		// Only senders holding AlarmService.mPermission can reach this receiver; onDestroy
		// unregisters it, so the register and unregister calls must stay paired.
		registerReceiver(mBroadcastReceiver, mIntentFilter, AlarmService.mPermission, null);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_main);

		LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the user is sent to the location settings screen, but creation still goes
		// on and the service and listeners start anyway.
		if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, R.string.setting_gps_no_setting,
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent();

			intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);

		}

		Intent intent = new Intent(this, AlarmService.class);
		startService(intent);

		initView();
		initAction();
		mGps = new Gps(this);
		mGps.setGpsListen(new GpsLocationListener());
		mGps.EnableGPSModeule();

		// Message 2 reads the stored highest speed and mileage after one second; until then the
		// fields hold the "0" set in initView.
		mHandler.sendEmptyMessageDelayed(2, 1000);
		//锁屏
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; onResume acquires it and onPause releases it, which
		// relies on onCreate having run first.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		//更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int result) {
				Toast.makeText(AlarmMainActivity.this, "download result : " + result, Toast.LENGTH_SHORT).show();
			}
		});
	}



	/**
	 * Stops both location modules and sets the blinking thread's flag, so that thread exits after
	 * at most one more 500 ms sleep.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (mGps != null) {
			mGps.DisableGPSModeule();
			mGps.DisableNetworkModeule();
		}
		if (mGpsChangeImage != null) {
			mGpsChangeImage.mIsStop = true;
		}

		unregisterReceiver(mBroadcastReceiver);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The service is told "backstage" here and "show" in onResume; the exit dialog sends "no"
		// or "yes" with the same key.
		Intent intent = new Intent(AlarmService.mActionService);
		intent.putExtra("keep_service", "backstage");
		sendBroadcast(intent);
		mWakeLock.release();// 解锁
	}

	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		Intent intent = new Intent(AlarmService.mActionService);
		intent.putExtra("keep_service", "show");
		sendBroadcast(intent);
		mWakeLock.acquire();// 锁屏
	}

	class GpsLocationListener implements GPSModuleListener {
		public void getGpsLocation(Location location, int mSatellites,
				int mUsedSatellites) {
			if (location != null) {
				// Speed in m/s times 3.6 gives km/h, truncated: 27.8 m/s gives 100.08, so 100,
				// split into digits 1, 0 and 0.
				int mCurSpeed = (int) (location.getSpeed() * 3.6);

				int numLeft = mCurSpeed / 100;
				int numMid = (mCurSpeed % 100) / 10;
				int numRight = (mCurSpeed % 100) % 10;

				mNumLeft.setBackgroundResource(NumUtil.getImageNumber(numLeft));
				mNumMid.setBackgroundResource(NumUtil.getImageNumber(numMid));
				mNumRight.setBackgroundResource(NumUtil.getImageNumber(numRight));

				float bearing = location.getBearing();

				// Eight 45-degree sectors centred on the compass points, with north wrapping
				// across 0: 350 and 20 give north, 30 gives the east_north string, 90 gives east.
				if ((bearing > 337.5) || (bearing <= 22.5)) {
					mBearingView.setText(R.string.comapss_north);
				} else if (bearing > 22.5 && bearing <= 67.5) {
					mBearingView.setText(R.string.comapss_east_north);
				} else if (bearing > 67.5 && bearing <= 112.5) {
					mBearingView.setText(R.string.comapss_east);
				} else if (bearing > 112.5 && bearing <= 157.5) {
					mBearingView.setText(R.string.comapss_east_south);
				} else if (bearing > 157.5 && bearing <= 202.5) {
					mBearingView.setText(R.string.comapss_south);
				} else if (bearing > 202.5 && bearing <= 247.5) {
					mBearingView.setText(R.string.comapss_west_south);
				} else if (bearing > 247.5 && bearing <= 292.5) {
					mBearingView.setText(R.string.comapss_west);
				} else if (bearing > 292.5 && bearing <= 337.5) {
					mBearingView.setText(R.string.comapss_west_north);
				}


				mGpsStatus.setText(R.string.location);

				// The first fix stops the blinking thread. Its last message sets the full-signal
				// image, and the stopped thread stays set so that later reports start no other.
				if (mGpsChangeImage != null) {
					mGpsChangeImage.mIsStop = true;
				}
				// Accuracy is truncated to whole metres; mileage grows only for fixes under 80 m,
				// while the highest speed is updated for every fix.
				int hpe = (int) (location.getAccuracy());
				if (hpe < 80) {
					setMileage(location);
				}
				setSpeed(location);

			}
		}

		public void getNetworkLocation(Location location) {

		}

		public void getSatelliteStatus(int[] prns, float[] snrs,
				float[] elevations, float[] azimuths, int satellites,
				int usedSatellites, int[] sateIsUsed) {
			// Satellite reports start the blinking thread only when none has been started.
			if (mGpsChangeImage == null) {
				mGpsChangeImage = new ThreadGpsChangeImage();
				mGpsChangeImage.start();
			}

			// Below four used satellites the screen shows the locating status and forces all three
			// digits to zero.
			if (usedSatellites < 4) {
				mGpsStatus.setText(R.string.locationing);

				mNumLeft.setBackgroundResource(NumUtil.getImageNumber(0));
				mNumMid.setBackgroundResource(NumUtil.getImageNumber(0));
				mNumRight.setBackgroundResource(NumUtil.getImageNumber(0));
			}
		}
	}

	/**
	 * Created on the main thread, so every message runs there. Case 0 is a blink step, case 1 is
	 * the final full-signal image and case 2 loads stored values.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				mGpsImageView
						.setBackgroundResource(NumUtil.getGpsImage(mSignalLevel));
				// One step per 500 ms message, giving levels 0, 1, 2, 3, 4 and then 0 again.
				mSignalLevel++;
				if (mSignalLevel == 5) {
					mSignalLevel = 0;
				}
				break;

			case 1:
				mGpsImageView.setBackgroundResource(NumUtil.getGpsImage(4));
				mSignalLevel = 4;
				break;
			case 2:
				Log.w(Tag, "handle getHSpeedFromPre");
				mHighestSpeed = getHSpeedFromPre();
				mMileage = getMileageFromPre();

				mHighestSpeedView.setText(getText(R.string.h_speed) + " " + mHighestSpeed + " km/h");

				String strShowTotalMileage=String.format("%d", Integer.valueOf(mMileage)/1000);
				mMileageView.setText(getText(R.string.mileage) + " " + strShowTotalMileage + " km");
				break;
			}
		};
	};
	/** 卫星状态图片闪烁 **/
	class ThreadGpsChangeImage extends Thread {
		/**
		 * Volatile so that the flag set on the main thread is seen by the worker loop.
		 */
		public volatile boolean mIsStop;

		/**
		 * Each pass sleeps 500 ms and then posts message 0; an interrupt is only printed and the
		 * loop goes on. Once stopped, message 1 is posted exactly once.
		 */
		public void run() {
			super.run();
			while (!mIsStop) {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
			}

			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();

		}
	}


	/**
	 * Back opens a choice dialog instead of finishing: the negative button sends "no" and the
	 * neutral one "yes", and both then finish the activity.
	 */
	@Override
	public void onBackPressed() {

		Log.d("MainTabs", "onBackPressed");
		AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
		exitDialog.setMessage(getResources().getString(R.string.setting_finish_open_service));
		exitDialog.setNegativeButton(
				getResources().getString(R.string.setting_finish_direct),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AlarmService.mActionService);
						intent.putExtra("keep_service", "no");
						sendBroadcast(intent);
						dialog.dismiss();
						AlarmMainActivity.this.finish();
					}
				});
		exitDialog.setNeutralButton(
				getResources().getString(R.string.setting_finish_background),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AlarmService.mActionService);
						intent.putExtra("keep_service", "yes");
						sendBroadcast(intent);
						dialog.dismiss();
						AlarmMainActivity.this.finish();
					}
				});
		exitDialog.show();

	}

    public File getSharedPrefsFile(String name) {

        return null;

    }
    /**
     * Reads "HSpeed" from the "common" preferences, the same name as PREFS, and falls back to "0"
     * when the key is absent.
     */
    private String getHSpeedFromPre() {
    	SharedPreferences mShared = getSharedPreferences("common", Context.MODE_PRIVATE);
    	String strHSpeed = mShared.getString("HSpeed","0");
    	Log.i("HSpeed", strHSpeed);
    	if (strHSpeed == null) {
    		SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
    		prefWrites.edit().putString("HSpeed", "0").commit();
    	}
    	return strHSpeed;
    }

    private void putHSpeedToPre(String strHSpeed) {
    	SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
		prefWrites.edit().putString("HSpeed", strHSpeed).commit();

    }

    /**
     * Same pattern as the highest speed, but for the "Mileage" key, which holds whole metres as
     * text.
     */
    private String getMileageFromPre() {
    	SharedPreferences mShared = getSharedPreferences("common", Context.MODE_PRIVATE);
    	String strMileage = mShared.getString("Mileage", "0");
    	Log.i("Mileage", strMileage);
    	if (strMileage == null) {
    		SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
    		prefWrites.edit().putString("Mileage", "0").commit();
    		Log.i("strMileage == null", strMileage);
    	}
    	return strMileage;
    }

    private void putMileageToPre(String strMileage) {
    	if (strMileage != null) {
			SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("Mileage", strMileage).commit();
    	}
    }



	private IntentFilter mIntentFilter = new IntentFilter();

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the setting action is handled here; the location action is registered but
			// ignored.
			if(action.equals(mActionSetting)){
				int settingItem = intent.getIntExtra("settingItem",0);
				// Item 2 resets the highest speed in memory and on screen only; nothing is written
				// to preferences here.
				if(settingItem == 2){//速度
					mHighestSpeed = "0";
					mHighestSpeedView.setText(getText(R.string.h_speed) + " " + mHighestSpeed + " km/h");
				}
				else if(settingItem == 3){//里程
					//获取intent中的里程
					String mileage = intent.getStringExtra("mileage");
					// The extra is kilometres as float text, converted to truncated metres: "12.5"
					// gives 12500, shown as 12 km.
					int mileageInt = (int) (Float.valueOf(mileage)*1000);
					mMileage = String.valueOf(mileageInt);
					String strShowTotalMileage=String.format("%d", Integer.valueOf(mMileage)/1000);
					mMileageView.setText(getText(R.string.mileage) + " " + strShowTotalMileage + " km");

				}
			}

		}
	};

	/**
	 * The previous fix is kept as text; an empty buffer means no earlier fix has been recorded
	 * yet.
	 */
	private StringBuffer strPreLat = new StringBuffer();//前一个时刻的纬度
	private StringBuffer strPreLon = new StringBuffer();//前一个时刻的经度

	/**
	 * Raises the highest speed only: with "80" stored and 25 m/s now, 90 km/h replaces it, while
	 * 20 m/s (72 km/h) leaves it unchanged.
	 */
	private void setSpeed(Location location){
		int speedCurInt = (int) (location.getSpeed()* 3.6);//当前的车速，int型

		Log.w(Tag, "mhighestspeed:" + mHighestSpeed);
		int speedPreInt = Integer.valueOf(mHighestSpeed);

		if(speedPreInt < speedCurInt){
			mHighestSpeed = String.valueOf(speedCurInt);
			mHighestSpeedView.setText(getText(R.string.h_speed) + " " + speedCurInt +" km/h");

		}


	}


	private void setMileage(Location location){
		String strMileage = mMileage;

		String strCurLat = String.valueOf(location.getLatitude());
		String strCurLon = String.valueOf(location.getLongitude());

		// The first fix only records its position, and distance starts with the second.
		if(strPreLat.length() != 0){//非第一次读取经纬度
			//由经纬度算出的当前里程
			double dCurLatD = Double.valueOf(strCurLat);
			double dCurLonD = Double.valueOf(strCurLon);
			double dPreLatD = Double.valueOf(strPreLat.toString());
			double dPreLonD = Double.valueOf(strPreLon.toString());
			Log.w("PreLatandLon", strPreLat+","+strPreLon);
			double dLatDel = Math.abs(dCurLatD-dPreLatD);
			double dLonDel = Math.abs(dCurLonD-dPreLonD);

			// 当前纬度弧度，PI*2*纬度/360.
			double dBase = 2.0*dCurLatD*3.14/360.0;
			// Metres per degree at this latitude times the degree change. At latitude 0, longitude
			// gives 111.319 km/degree and latitude gives 110.574 km/degree.
			dLonDel = (111.413*Math.cos(dBase)-0.094*Math.cos(3.0*dBase))*dLonDel*1000;
			dLatDel = (111.133-0.559*Math.cos(2.0*dBase))*dLatDel*1000;
			// Treats the small step as flat and combines the two legs by Pythagoras.
			double dMileageSec = Math.sqrt(dLatDel*dLatDel+dLonDel*dLonDel);

			// A step longer than 70 m counts as 1 m, so a jump between fixes adds almost nothing.
			if(dMileageSec>70){//每秒钟70米以上
				dMileageSec = 1;
			}


			//总里程
			double dPreMileageD = Double.valueOf(strMileage);
			// The cast truncates, so 1234 plus 15.7 gives 1249; the fraction of each step is
			// dropped before the next sum.
			int nTotalMileage =  (int) (dMileageSec+dPreMileageD);


			strMileage = String.format("%d", nTotalMileage);

			mMileage = strMileage;
			String strShowTotalMileage=String.format("%d", nTotalMileage/1000);
			mMileageView.setText(getText(R.string.mileage) + " " + strShowTotalMileage + " km");


			// The current position replaces the previous one, so the next fix measures from here.
			strPreLat.delete(0,strPreLat.length());
			strPreLon.delete(0,strPreLon.length());
			strPreLat.append(strCurLat);
			strPreLon.append(strCurLon);

		}
		else{
			strPreLat.append(strCurLat);
			strPreLon.append(strCurLon);
		}

	}
}
