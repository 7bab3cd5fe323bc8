/*
 * Replays a recorded track on its own thread, started by the constructor. run loads the file at
 * strCarRecord into the StartAlarm's arrListRecord. Every 150 ms it broadcasts the next point's
 * latitude and longitude and hands that point to SetCurrGPSLocation, where the alarm loop picks it
 * up.
 */
package com.yf.alarm.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SimulationAlarm implements Runnable {

	StartAlarm startAlarm = null;
	String strCarRecord = null;
	Context context = null;
	public volatile boolean mIsStop;
	Thread thread = null;
	
	
	SimulationAlarm(Context serviceContext,StartAlarm startAlarmThread,String strPath)
	{
		context = serviceContext;
		startAlarm = startAlarmThread;
		strCarRecord = strPath;
		thread = new Thread(this,"SimulationThread");
        thread.start();
	}
	@Override
	public void run() {
		
		Log.w("alarmService", "SimulationAlarm");
		startAlarm.getCarRecord(strCarRecord);
		for (int i = 0; i < startAlarm.arrListRecord.size(); i++) {
			// Checked once per point, so setting mIsStop takes effect within about one 150 ms
			// step.
			if(mIsStop)
			{
				return;
			}
			Log.d("simulation","i:"+i);
			Intent inLocationLat = new Intent("location_lat");
        	inLocationLat.putExtra("location_lat", startAlarm.arrListRecord.get(i).nLatitude);
        	context.sendBroadcast(inLocationLat);
        	
        	Intent inLocationLon = new Intent("location_lon");
        	inLocationLon.putExtra("location_lon", startAlarm.arrListRecord.get(i).nLongitude);
        	context.sendBroadcast(inLocationLon);
        	
			startAlarm.SetCurrGPSLocation(startAlarm.arrListRecord.get(i));
			
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Setting i to -1 lets the loop's i++ restart at 0, so playback repeats until mIsStop
			// is set; an empty list ends run at once.
			if(i == (startAlarm.arrListRecord.size()-1))//循环播放
			{
				i = -1;
			}
		}
	}
	
}
