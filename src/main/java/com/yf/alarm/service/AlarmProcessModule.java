/*
 * Starts a background thread at construction that builds a new GPSModule every two seconds until
 * one reports mIsOpen. It then hands enabling to mMyHandler, so EnableGPSModeule runs on the
 * thread whose looper that handler was created on. After that, updates arrive through
 * OnChangeedGPSInfo. DisableAlarmProcessModule needs this order: stop and join the thread, clear
 * queued messages, then disable the current module.
 */
package com.yf.alarm.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AlarmProcessModule  implements GPSModuleListener {
	private GPSModule mGPSModule;
	private Context mContext;
	private String mGPSInfo; 			// GPS信息
	private StartAlarm mStartAlarm;
	private OnPlayAlarmListener mOnPlayAlarmListener=null;  // 用于调用播放声音模块
	/**
	 * Bound to the constructing thread's looper; only a message with arg1 == 1 triggers opening.
	 */
	private Handler mMyHandler=new Handler(){     
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.arg1==1)
			  {
				  openGpsModel();
			  };
		};	
   };
   private Handler mHandler;

	//开启gps定位线程
	Thread threadOpenGPS = new Thread(new Runnable()
	{
		@Override
		public void run() {
			// Builds a new GPSModule every 2 s until one reports mIsOpen or the module is disabled.
			while(!newGPSModeule()){
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;		//DisableAlarmProcessModule
				}
			}
		}
		 });
	public void addPoint(){
		mGPSModule.addPoint();
	}
	public AlarmProcessModule(Context context, OnPlayAlarmListener theOnPlayAlarmListener
			, Handler alarmHandler, StartAlarm startAlarm) {
		mContext = context;
		mHandler=alarmHandler;
		mStartAlarm=startAlarm;
		threadOpenGPS.start();
	}
	/**
	 * Replaces mGPSModule on every attempt, so earlier failed modules are dropped; only an open
	 * module causes the enable message to be posted.
	 */
	public boolean newGPSModeule(){
		boolean mRet = true;
		mGPSModule = new GPSModule(mContext,mHandler,mStartAlarm);
		if(mGPSModule.mIsOpen){
			Log.d("openGps","true");
			Message msg= mMyHandler.obtainMessage();
			msg.arg1=1;
			msg.sendToTarget();
			
		}else{
			mRet = false;
			Log.d("openGps","false");
		} 
		return mRet;
		
	}
	public void openGpsModel(){
		mGPSModule.EnableGPSModeule(this);
		
	
	}
	public void DisableAlarmProcessModule(){
		// Ends the retry thread and drops its pending open, so GPS is not enabled afterwards.
		threadOpenGPS.interrupt();
		try {
			threadOpenGPS.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mMyHandler.removeCallbacksAndMessages(null);
		if(mGPSModule!=null)
		{
			mGPSModule.DisableGPSModeule();
			
		}
		mOnPlayAlarmListener = null;
	}
	

	@Override
	public void OnChangeedGPSInfo(Location theCurLocation, int theSatellitesCount,
			int theUsedSatellitesCount) {
		// Null locations leave the previous summary unchanged.
		if (theCurLocation != null) {
			mGPSInfo = "all : " 
					+ theSatellitesCount  + "\n use : "
					+ theUsedSatellitesCount + "\n" 
					+ theCurLocation.toString();
		}
				
	}
}
