/*
 * Runs alarm checks on a background thread that the constructor starts after DealRecord has loaded
 * two record files from the destData folder on external storage. Every 300 ms, Start passes the
 * latest position given to SetCurrGPSLocation to AlarmCalculate. It then posts a Handler message
 * whose arg1 code and arg2 value come from dealRecord's results. getCarRecord fills arrListRecord
 * from a track file for SimulationAlarm, and getTestGpsData builds and writes a synthetic track.
 * stopAlarm ends the loop.
 */
package com.yf.alarm.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class StartAlarm implements Runnable{

	public static final String TAG = "StartAlarm";
	Handler alarmHandler;
	/**
	 * volatile so that the value written by stopAlarm from another thread is seen by the Start
	 * loop.
	 */
	volatile boolean mIsStop;
	
	ArrayList<GPS_RECORD> arrListRecord = null;
	GPS_RECORD Gps_record = null;
	Context mContext = null;
	DealRecord dealRecord = null;
	Thread thread = null;
	
	/**
	 * The thread is started last, after dealRecord has loaded both files, so Start never sees a
	 * null dealRecord.
	 */
	StartAlarm(Handler handler,Context context)
	{
		alarmHandler = handler;
		mContext = context;
		Gps_record = new GPS_RECORD();
		dealRecord = new DealRecord();
    	dealRecord.LoadRecordFile(Environment.getExternalStorageDirectory()+"/destData/GpsRecord.dat");
	    dealRecord.LoadAddPointRecordFile(Environment.getExternalStorageDirectory()+"/destData/AddPointRecord.dat");
		thread = new Thread(this,"Demo Thread");
        thread.start();
	}

	@Override
	public void run() {
		
		Start();
		
	}
	
	public void SetCurrGPSLocation(GPS_RECORD GpsRecord)
	{
		Gps_record = GpsRecord;
	}
	
	public void Start()
	{
		while(!mIsStop)
		{
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// If this is true, arg1 is 1 (arg2 nAlarmSerial) or 4 (arg2 findLocation) when
			// currAlarmNum is set, and 0 or 5 (arg2 findLocation) otherwise; add-point results get
			// 4 or 5. If it is false, only code 2 can be sent.
			if(dealRecord.AlarmCalculate(Gps_record))
			{
				if(dealRecord.find.currAlarmNum)
				{
					if(dealRecord.find.isAddPoint)//is the point of add point file
					{
						Message msg = alarmHandler.obtainMessage();
						msg.arg1 = 4;
						msg.arg2 = dealRecord.find.findLocation;
						msg.sendToTarget();
					}
					else
					{
						Message msg = alarmHandler.obtainMessage();
						msg.arg1 = 1;
						msg.arg2 = dealRecord.nAlarmSerial;
						msg.sendToTarget();
					}
				}
				else
				{
					if(dealRecord.find.isAddPoint)
					{
						Message msg = alarmHandler.obtainMessage();
			            msg.arg1 = 5;
			            msg.arg2 = dealRecord.find.findLocation;
			            msg.sendToTarget();
					}
					else
					{
						Message msg = alarmHandler.obtainMessage();
			            msg.arg1 = 0;
			            msg.arg2 = 0;
			            msg.sendToTarget();
					}
				}
			}
			else
			{
				if(dealRecord.find.currAlarmNum)
				{
					if(!dealRecord.find.isAddPoint)
					{
						Message msg = alarmHandler.obtainMessage();
			            msg.arg1 = 2;
			            // The cast truncates, so a preDistance of 123.9 is sent as 123.
			            msg.arg2 = (int) dealRecord.find.preDistance;
			            msg.sendToTarget();
					}
				}
			}
			
		}
	}
	
	/**
	 * Uses its own local DealRecord, not the field, and reads indexes 0 to 1699 of arrListRecord,
	 * which must be non-null and hold at least 1700 records. It blocks the caller for about 1700 x
	 * 500 ms, roughly 850 s.
	 */
	public void TestStart()
	{
		DealRecord dealRecord = new DealRecord();
		
		dealRecord.LoadRecordFile(Environment.getExternalStorageDirectory()+"/destData/GpsRecord.dat");
		
        for (int j = 0; j < 1700; j++) {
        	
        	
        	int valueLat = arrListRecord.get(j).nLatitude;
            Intent in = new Intent("location_lat");
            in.putExtra("location", valueLat);
            mContext.sendBroadcast(in);
            
            int valueLon = arrListRecord.get(j).nLongitude;
            Intent in1 = new Intent("location_lon");
            in1.putExtra("location", valueLon);
            mContext.sendBroadcast(in1);
            
			if(dealRecord.AlarmCalculate(arrListRecord.get(j)))
			{
				if(dealRecord.find.currAlarmNum)
				{
					Message msg = alarmHandler.obtainMessage();
					msg.arg1= 1;
					msg.arg2 = dealRecord.nAlarmSerial;
					msg.sendToTarget();
				}
				else
				{
					Message msg = alarmHandler.obtainMessage();
		            msg.arg1= 0;
		            msg.arg2 = 0;
		            msg.sendToTarget();
				}
			}
			try {
				Thread.sleep(500);//500ms
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads and discards the first 60 records and 60 index ints; a shorter file ends the loop with
	 * a printed EOFException.
	 */
	public void getRecord()
	{

		try (RandomAccessObjectFile ro = new RandomAccessObjectFile(Environment.getExternalStorageDirectory()+"/destData/GpsRecord.dat","rw");
			RandomAccessFile rf = new RandomAccessFile(Environment.getExternalStorageDirectory()+"/destData/GpsRecordIndex.dat","rw")) {
			
			for (int i = 0; i < 60; i++) {  
				ro.readObject();
				rf.readInt();
	        }
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
			}

	}
	
	/**
	 * Flat-earth offset: the distance in km becomes metres, east dx = d*sin(angle) and north dy =
	 * d*cos(angle). These are divided by A.Ed and A.Ec, added to A's radian longitude and
	 * latitude, and turned back into degrees. At angle 90, dy is about 0, so only the longitude
	 * changes.
	 */
	JWD GetJWDB(JWD A,double distance ,double angle)
	{ //angle:0°正北，90°正东,180°正南, 270°正西
		double dx=0, dy=0,BWD=0,BJD = 0;
		dx = 1000*distance*Math.sin(DealRecord.PI_VALUE*angle/180);// 1千米=1000米
		dy = 1000*distance*Math.cos(DealRecord.PI_VALUE*angle/180);// 1千米=1000米
		
		BJD = ((dx/A.Ed) + A.m_RadLo)*180/DealRecord.PI_VALUE;
		BWD = ((dy/A.Ec) + A.m_RadLa)*180/DealRecord.PI_VALUE;
		JWD B = new JWD(BJD,BWD);

		return B;
	}
	
	
	/**
	 * Builds 371 points from the start coordinate, each one step further along a 75-degree
	 * heading. Degrees are stored as int x 100000, truncated, so 22.535331 becomes 2253533. Only
	 * indexes 0-369 are written, so the last generated point stays in the list only.
	 */
	public void getTestGpsData()
	{
		double dLa = 22.535331;
		double dLo = 114.000664;
		short shSpeed = 200;
		byte bType = 0;
		int nAngle = 75;
		
		GPS_RECORD record = new GPS_RECORD();
		
		record.shSpeed = shSpeed;
		record.byType = bType;
		record.nAngle = nAngle;
		record.nLatitude = (int) (dLa * 100000);
		record.nLongitude = (int) (dLo * 100000);
		
		arrListRecord = new ArrayList<GPS_RECORD>();

		arrListRecord.add(record);

		for(int i = 0;i<370;i++)
		{
			JWD A = new JWD(dLo,dLa);
			
			// 1000/18.0/1000.0 is about 0.0556 km, so each step is about 55.6 m.
			double distance = 1000/18.0/1000.0;//km
			JWD C = GetJWDB(A, distance ,nAngle);
			dLo = C.m_Longitude;
			dLa = C.m_Latitude;
			
			GPS_RECORD record1 = new GPS_RECORD();
			
			record1.shSpeed = shSpeed;
			record1.byType = bType;
			record1.nAngle = nAngle;
			record1.nLatitude = (int) (dLa * 100000);
			if(record1.nLatitude == 2253661)
			{
				record1.nLatitude = 2253660;
			}
			record1.nLongitude = (int) (dLo * 100000);
			arrListRecord.add(record1);
		}
		
		for(int i = 0;i<370;i++)
		{
			GPSModule.writeRecordDataToFile(Environment.getExternalStorageDirectory()+"/CarRecordData/CarRecord.dat", arrListRecord.get(i));	
		}
		
	}
	
	/**
	 * arrListRecord is replaced only after the file opens, so a missing file leaves the previous
	 * list untouched. Records that fail to decrypt are still added, as unfilled GPS_RECORDs.
	 */
	public void getCarRecord(String strPath)
	{
		try {

				RandomAccessObjectFile rofGpsRecord = new RandomAccessObjectFile(strPath,"rw");	
				long lRecordNum = rofGpsRecord.getObjectNum();
				 arrListRecord = new ArrayList<GPS_RECORD>();
					for (int i = 0; i < lRecordNum; i++) {  
						GPS_RECORD record = rofGpsRecord.readObject();

						Log.d("getCarRecord", "record.speed:"+record.shSpeed);
						arrListRecord.add(record);
					}

			rofGpsRecord.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
			}

		
	}
	
	/**
	 * The loop checks the flag once per 300 ms cycle, and the thread is not interrupted, so
	 * stopping can take up to one cycle.
	 */
	public void stopAlarm()
	{
		mIsStop = true;
	}
}
