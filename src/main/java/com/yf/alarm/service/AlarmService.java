/*
 * Runs a background Android service that turns serial-port signals and GPS fixes into sound clips,
 * toasts and broadcasts. A ReadThread reads the serial stream and marks the link connected once a
 * known code appears. After that, each recognised byte that follows 0xAA goes through doSelect
 * into alarmHandler, which plays SoundPool clips looked up in soundIDMap. alarmHandler also
 * handles speed and distance messages from the objects it is handed to in onCreate.
 * GpsLocationListener feeds each fix to StartAlarm, appends records to files, and keeps mileage
 * and top speed, which are saved to SharedPreferences. A permission-guarded BroadcastReceiver
 * switches alarm mode, starts or stops alarms and tests, adds points and moves the service in and
 * out of the foreground, while a watchdog thread clears the connection flag after 3 seconds
 * without serial data.
 */
package com.yf.alarm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.serialport.Application;
import android.serialport.SerialPort;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.yf.alarm.AlarmMainActivity;
import com.yf.alarm.R;
import com.yf.common.Gps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 *　　 Service主程序。
 */  


public class AlarmService extends Service implements SoundPool.OnLoadCompleteListener,OnPlayAlarmListener{
	protected  Application mApplication;
	
	/**
	 * Action whose "keep_service" extra ("no", "yes", "backstage", "show") decides whether the
	 * receiver stops the service, saves state or changes the foreground notification.
	 */
	public static String mActionService = "yf.intent.action.service";
	public static final String mActionAlarmStatus = "yf.intent.action.alarmStatus";
	//只收持有本应用签名权限者的广播
	public static final String mPermission = "com.yf.alarm.permission.BROADCAST";
	public final static String TAG  = "AlarmService";
	
	/**
	 * Pool used only for recorded point clips; playExternSound releases and replaces it on every
	 * call, so only the latest recording can sound.
	 */
	static SoundPool MSoundPoolExtern = null;
	private static int mAlarmMode = 0;							//报警模式：1--正常模式，2--智能模式	
	/**
	 * While this is 1, handler messages with arg1 0 and 2 return early, so no closing ding and no
	 * distance broadcast go out during an alarm.
	 */
	private static int mAlarmStatus = 0;															//报警状态：0--显示模式，1--报警模式

	private InputStream mInputStream;
	private ReadThread mReadThread;
	SimulationAlarm mSa;
	protected OutputStream mOutputStream;
	private LocalBinder mBinder = new LocalBinder();
	
	protected SerialPort mSerialPort;
	
	private SoundPool mSoundPool = null;							//音频池
	private int mSoundId = 0;
	private AlarmProcessModule mAlarmProcessModule = null;		
	private MediaPlayer mMP= new MediaPlayer();
	/**
	 * Maps a SoundHelper resource id to the sample id returned by SoundPool.load; setPlaySound
	 * stays silent for any resource not yet in this map.
	 */
	private HashMap<Integer, Integer> soundIDMap = new HashMap<Integer, Integer>();

	public String mMileage;					//行驶里程（以米为单位）
	public String mHighestSpeed;			//最高时速（单位为千米时）
	private Gps mGps;
	/**
	 * Record index of the last added point, set in addRecordDataToFile and saved by
	 * keepRecordToPre; it also names the Record<index>.mp3 clip.
	 */
	static long maxIndex = 0;						//最高序号
	/**
	 * Last record stored by an add-point fix; the "addpointstatus" broadcast writes this same
	 * record to AddPointRecord.dat.
	 */
	static GPS_RECORD mGpsRecord = null;
	static int mFlag = 0;
	static int ID_NOTIFICATION = 1;
	
	GPSReadFromCom gpsCom = null;
	/**
	 * Previous fix coordinates as text for setMileage; empty until the first accurate fix, which
	 * only seeds them and adds no distance.
	 */
	private StringBuffer strPreLat = new StringBuffer(); 
	private StringBuffer strPreLon = new StringBuffer();
	
	StartAlarm mStartAlarm;
	public Location mLocation = null;
	/**
	 * Set by addPoint and cleared by the next GPS fix that saves a point, so one button press
	 * stores exactly one fix.
	 */
	boolean mIsAddPoint = false;

	/**
	 * True after a handshake code is seen; ReadThread only scans for signals while this and
	 * is_Init_End are both true, and threadRefesh clears it.
	 */
	private boolean is_Connect = false;    
	/**
	 * True while a band toast is up; checkPin shows nothing more until a 4-second timer task
	 * clears it.
	 */
	private boolean isPinShown = false; 
	/**
	 * Set by onLoadComplete once 31 sound loads have reported, which keeps ReadThread from acting
	 * on data before the clips exist.
	 */
	private boolean is_Init_End=false;
	
	/**
	 * Byte count of the latest serial read, written by ReadThread and reset to 0 by threadRefesh
	 * every 3 seconds; a 0 at check time means no data arrived in that period.
	 */
	private int flag_size=0;
	/**
	 * Number of onLoadComplete callbacks so far, counting failed loads too.
	 */
	private int current_count = 0;
	/**
	 * Loads every clip off the main thread; it must start after mSoundPool is created, because
	 * loadAllSoundID returns at once if the pool is null.
	 */
	Thread threadLoadSound = new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {

				AlarmService.this.loadAllSoundID();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	
	//每3秒检查一次串口是否收到数据，没有则视为断开连接
	Thread threadRefesh = new Thread(new Runnable() {
		
		@Override
		public void run() {
			while(true) {
				// If no read set flag_size during the last 3-second sleep, the link is treated as
				// lost and the next handshake code must be seen again.
				if(flag_size == 0){
					is_Connect = false;
				}
				flag_size = 0;
				//当GPS没有信号时，发送定位状态消息
				if(GPSModule.mFlag == 0){
					// arg1 3 makes the handler send the satellite-status broadcast, repeated every
					// 3 seconds while GPSModule reports no fix.
					Message message = alarmHandler.obtainMessage();
					//定位状态
					message.arg1 = 3;
					message.sendToTarget();
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					return;		//onDestroy
				}
			}
		}
	});
	
	/**
	 * mTimer reopens the signal gate by resetting count after 1.2 s, and mTimer2 clears isPinShown
	 * after 4 s; each arg1 7 message schedules one task on each timer.
	 */
	Timer mTimer = new Timer();
	Timer mTimer2 = new Timer();
    /**
     * Gate shared with ReadThread: 0 lets the next buffer be scanned, and 1 blocks scanning until
     * mTimer sets it back to 0.
     */
    private int count = 0;
	/**
	 * Runs on the main thread and dispatches on arg1: 1 speed alarm, 0 alarm end, 2 distance, 3
	 * GPS status, 4 play a point recording, 5 point alarm end, 7 serial signal, 6 serial link up.
	 */
	private Handler alarmHandler = new Handler(){
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    		    	
	        if (msg.arg1 == 1) {
	        	int nLimit,nCurSpeed,nAlarmSerial,nAlarmType;
	        	
	        	// arg2 packs type, current speed and limit into decimal digits; for 5095060, type
	        	// is 5095060/1000000 = 5, speed is (95060)/1000 = 95, and limit is 60 - 0 = 60
	        	// (the units digit is dropped).
	        	nAlarmSerial = msg.arg2;
	        	nCurSpeed = (nAlarmSerial%1000000)/1000;
	        	nLimit = nAlarmSerial%1000 - nAlarmSerial%10;
	        	nAlarmType = nAlarmSerial/1000000;        	
	        	
	        	// In mode 1 a speed below the limit only sets mAlarmStatus to 1 and returns
	        	// without sound; a speed at or above it clears the status and goes on to play and
	        	// broadcast. Mode 2 always just sets the status and returns.
	        	if (mAlarmMode == 1){					//正常模式下的报警条件
	        		if (nCurSpeed < nLimit){
	        			mAlarmStatus = 1;
	        			return;
	        		}else{
	        			mAlarmStatus = 0;			        			
	        		}			        						        		
	        	}else if (mAlarmMode == 2){				//智能模式下的报警条件
	        		mAlarmStatus = 1;	       
	        		return;
	        	}else{
	        		mAlarmStatus = 0;
	        	}								        	
	        			        			        	
	        	showAlarm();
	        	
	        	switch (nAlarmType){		        		
	        	case 5:          //固定测速
	        		// Turns a limit of 30..120 into clip index 0..9, e.g. 60/10 - 3 = 3; limits
	        		// outside that range play nothing for this type but still send the broadcast.
	        		int nIndex1 = (nLimit/10 - 3);
	        		
	        		if (nIndex1 >=0 && nIndex1 < 10){
	        			setPlaySound(SoundHelper.Fixed[nIndex1] );
	        		}
	        		Log.d("setPlay_fixed","ok...................");
	        		break;
	        		
	        	case 8: // 红绿灯
	        		int nIndex2 = (nLimit/10 - 3);
	        		if (nIndex2 >=0 && nIndex2 < 10){
	        			setPlaySound(SoundHelper.TrafficLight[nIndex2] );
	        		}
	        		Log.d("setPlay_traffic","ok...................");
	        		break;	        		
	        		
	        	default:        		
	        		setPlaySound(SoundHelper.OverSpeed);
	        		break;
	        	}
	        	//发送报警广播
	    		Intent intentAlarm = new Intent("yf.intent.action.ALARM");
	    		// Receivers get the decoded limit and type, not the current speed.
	    		intentAlarm.putExtra("limitspeed", nLimit);
	    		intentAlarm.putExtra("alarmType", nAlarmType);

	    		getApplicationContext().sendBroadcast(intentAlarm);	        		        	
	        	
			} 
	        
	        else if (msg.arg1 == 0){
	        	
	        	// Skipped during an active alarm, so the closing ding cannot cut across an alarm
	        	// sound.
	        	if (mAlarmStatus == 1){
	        		return;
	        	}
	        	setPlaySound(SoundHelper.ding);
	    		Intent intentCloseAlarm = new Intent("yf.intent.action.CLOSEALARM");
	    		getApplicationContext().sendBroadcast(intentCloseAlarm);
	        	
			} 
	        
	        else if (msg.arg1 == 2){
	    		if (mAlarmStatus == 1){
	        		return;
	        	}	        	
	    		Intent intentDistance = new Intent("yf.intent.action.DISTANCE");
	    		intentDistance.putExtra("distance", msg.arg2);
	    		getApplicationContext().sendBroadcast(intentDistance);	
	    		
			}
	        else if (msg.arg1 == 3){
	            //发送GPS状态广播        
	    		Intent intent = new Intent("yf.intent.action.STATELLITE_STATUS");
	    		intent.putExtra("1", "2");
	    		getApplicationContext().sendBroadcast(intent);
			}
	        else if(msg.arg1 == 4){
	        	// arg2 is the point index from addRecordDataToFile, so index 3 plays
	        	// destData/Record3.mp3.
	        	String dataIndex = String.format("%d", msg.arg2);
	        	playExternSound(Environment.getExternalStorageDirectory() + "/destData/Record"+dataIndex+".mp3");
				Log.d("msg.arg1 = 4", ".........................");
				Intent intent = new Intent("yf.intent.action.addpointAlarm");
				getApplicationContext().sendBroadcast(intent);			
	        }
	        else if(msg.arg1 == 5){
	        	setPlaySound(SoundHelper.ding);
				Intent intent = new Intent("yf.intent.action.addpointCloseAlarm");
				getApplicationContext().sendBroadcast(intent);			
	        }
	        //串口收到的测速信号
	        if(msg.arg1 == 7) {
		        // what holds the band group and arg2 the level from doSelect.
		        Log.d("tkw","mAlarmMode="+mAlarmMode);
	        // checkPin returns false when a band toast is already showing, so the first hit shows
	        // the band and later hits within the window play the level clip (1 low, 2 mid,
	        // otherwise high); mode 2 plays neither.
	        if(!checkPin(msg.what,mAlarmMode))	{	       	
	        	if(mAlarmMode != 2){
					if(msg.arg2==1)
	         		setPlaySound(SoundHelper.low);
		    	 else if(msg.arg2 == 2){
		    		 setPlaySound(SoundHelper.mid);
		    	 }else{
		    		 setPlaySound(SoundHelper.hig);
		    	 }
	        	 }
	         }
	        // After 4 s the band toast may show again, but only if count is not 1 at that moment.
	        mTimer2.schedule(new TimerTask() {
				@Override
				public void run() {
					if (count != 1) 
					isPinShown = false ;
					Log.d("tkw","is_Kis_KAis_KUis_LAis_X");	
			}
			}, 4000);
	        
	        // After 1.2 s ReadThread may scan a new buffer again, which limits signal messages to
	        // one per 1.2-second window.
	        mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
				count = 0;
				Log.d("tkw","count=="+count);
	         }
			}, 1200);
			}
	        //串口连接成功
	        else if (msg.arg1 == 6){
	        	// Sent once per connect by ReadThread after a handshake code and before any signal
	        	// is scanned.
	        	setPlaySound(SoundHelper.ConnectOk);
	    	 }
			
	    }
	};
	/**
	 * Reports whether the hex text of a read contains any listed code; indexOf searches the whole
	 * string, so a match may start at any character.
	 */
	private boolean canConnect(String code) {
		String[] arrayKPre = {"aa50","aa51","aa52","aa53","aa54","aa55","aa41","aa42","aa43","aa58","aa59","aa5a","aa5b","aa48","aa49","aa4a","aa4b","aa80"};
		for (String k:arrayKPre) {
			if(-1 != code.indexOf(k)) {
				return true;
			}
		}
		return false;
	}
	  
	  //查找0xAA后面的信号字节
	  public int doCompare(byte[] result) {
		  // Stops one byte short of the end so result[i + 1] stays in range, and returns the first
		  // 0xAA pair whose next byte doSelect accepts, or -1.
		  for (int i=0;i<result.length-1;i++){
			    switch (result[i]){
				  case (byte) 0xAA:
					int x = doSelect(result[i + 1]);	
					if(x != -1) {
					Log.d("tkw","i="+(i + 1));
					return x; 
					} else continue;
				}
		    }
		    return -1;
	  }
	  
	  /**
	   * Maps the byte after 0xAA to a band group in message.what (1..5) and a level in flag
	   * (1..3), posts it as an arg1 7 message and returns the level; bytes it does not list return
	   * -1 with nothing posted.
	   */
	  public int doSelect(byte b) {
		  Message message = alarmHandler.obtainMessage(); 
		    int flag=1;                                                   
			switch (b){
			case (byte) 0x50:
				Log.d("tkw","0x50");
				flag = 1;		
  				message.what = 1;
  				break;		
			case (byte) 0x51:
			case (byte) 0x52:
				Log.d("tkw","0x52");
				flag = 2;		
  				message.what = 1;
  				break;					
			case (byte) 0x53:
				Log.d("tkw","0x53");
				flag = 3;		
  				message.what = 1;
  				break;				
			case (byte) 0x58:
				Log.d("tkw","0x58");
				flag = 1;		
  				message.what = 3;
  				break;					
			case (byte) 0x59:
			case (byte) 0x5a:
				Log.d("tkw","0x59");
				flag = 2;		
  				message.what = 3;
  				break;	
			case (byte) 0x5b:
				Log.d("tkw","0x5b");
				flag = 3;		
  				message.what = 3;
  				break;	
			case (byte) 0x40:
				Log.d("tkw","0x40");
				flag = 1;		
  				message.what = 2;
  				break;					
			case (byte) 0x41:
			case (byte) 0x42:
				Log.d("tkw","0x42");
				flag = 2;		
  				message.what = 2;
  				break;				
			case (byte) 0x43:
				Log.d("tkw","0x43");
				flag = 3;		
  				message.what = 2;
  				break;	
			case (byte) 0x48:
				Log.d("tkw","0x48");
				flag = 1;		
  				message.what = 4;
  				break;					
			case (byte) 0x49:
			case (byte) 0x4a:
				Log.d("tkw","4a");
				flag = 2;		
  				message.what = 4;
  				break;	
			case (byte) 0x4b:
				Log.d("tkw","4b");
				flag = 3;		
  				message.what = 4;
  				break;	
			case (byte) 0x80:
				Log.d("tkw","80");
				flag = 2;		
  				message.what = 5;
  				break;
  				default : 
  				return -1;
		}                	
		// arg1 7 routes this to the serial-signal branch of alarmHandler.
		message.arg1 = 7;
		message.arg2 = flag;		
		message.sendToTarget();
		return flag;
	}


		/**
		 * Two lowercase hex digits per byte, high nibble first; for byte 0xAA, (0xAA & 0xf0) >> 4
		 * = 10 and 0xAA & 0xf = 10, giving "aa".
		 */
		public static String toHex(byte[] b) {
	    StringBuffer sb = new StringBuffer(b.length * 2);
	    for (int i = 0; i < b.length; i++) {
	        sb.append(Character.forDigit((b[i] & 0xf0) >> 4, 16));
	        sb.append(Character.forDigit(b[i] & 0xf, 16));
	    }
	    return sb.toString();
		}
	    
	    /**
	     * Shows a band toast and plays its band clip (not in mode 2), then sets isPinShown; it
	     * returns true only when a toast was shown, so callers play the level clip when this
	     * returns false.
	     */
	    public boolean checkPin(int band,int alarmMode){
	    	boolean is_Show = false;
	    	// The toast's default view is cast to LinearLayout so the band image can be put in
	    	// front of the empty text.
	    	if (!isPinShown){
	    		Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
	    		toast.setGravity(Gravity.RIGHT, 0, 0);
	    		LinearLayout toastView = (LinearLayout) toast.getView();
	    		
	    		ImageView imageCodeProject = new ImageView(getApplicationContext());
	    		
	    		switch (band) {
	    		case 1:	    			//K
					if (alarmMode != 2)
						setPlaySound(SoundHelper.k);
	    			imageCodeProject.setImageResource(R.drawable.k);
	    			is_Show = true;
	    			break;
	    			
	    		case 2:	    			//X
	    			if (alarmMode != 2)
						setPlaySound(SoundHelper.x);
	    			imageCodeProject.setImageResource(R.drawable.x);
	    			is_Show = true;
	    			break;
	    			
	    		case 3:	    			//KA
	    			if (alarmMode != 2)
						setPlaySound(SoundHelper.ka_p);
	    			imageCodeProject.setImageResource(R.drawable.ka);
	    			is_Show = true;
	    			break;
	    			
	    		case 4:	    			//KU
	    			if (alarmMode != 2)
						setPlaySound(SoundHelper.ku);
	    			is_Show = true;
	    			break;
	    		case 5:	    			//LA
	    			if (alarmMode != 2)
						setPlaySound(SoundHelper.la);
	    			imageCodeProject.setImageResource(R.drawable.la);
	    			is_Show = true;
	    			break;
	    			
	    		default:
	    			return is_Show;
	        	}
				// Index 0 places the image before the toast's own text view.
				toastView.addView(imageCodeProject, 0);				
				toast.show();
				if (!isPinShown){
					isPinShown = true ;
				}				
	    	}    		
			return is_Show;

	    }
	    
	    
		public IntentFilter mIntentFilter = new IntentFilter();
		/**
		 * Registered with mPermission in onCreate, so only senders holding that permission reach
		 * these branches.
		 */
		private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				
		
				String strAction = intent.getAction();
				if(strAction.equals("yf.intent.action.addpointbutton")){
					
					Log.w("service", "addpoint");

					// Without a fix, a point would never be saved, so the user is told at once
					// instead of setting mIsAddPoint.
					if(GPSModule.mFlag == 0){
						Toast.makeText(getApplicationContext(), R.string.no_location, Toast.LENGTH_SHORT).show();
					}else{
					addPoint();
					}
				}else if(strAction.equals("yf.intent.action.addpointstatus")){
					// Writes the record saved by the last add-point fix and stores maxIndex with
					// the current time under its index.
					if(GPSModule.mFlag == 1){
					GPSModule.addRecordDataToFile(Environment.getExternalStorageDirectory() + "/destData/AddPointRecord.dat", mGpsRecord);
					keepRecordToPre(maxIndex);
					Toast.makeText(context, R.string.vol_complete, Toast.LENGTH_SHORT).show();
					Log.d("android.intent.action.addpoinstatus", String.format("%d", GPSModule.mFlag));
					}else{
					Toast.makeText(context, R.string.no_location, Toast.LENGTH_SHORT).show();
					Log.d("android.intent.action.addpoinstatus", String.format("%d", GPSModule.mFlag));	
					}
				}
				else if(strAction.equals(Intent.ACTION_SCREEN_OFF)){
					Log.i("strAction", Intent.ACTION_SCREEN_OFF);
					// GPS updates stop while the screen is off and resume when it turns back on.
					GPSModule.removeListener();
				}
				else if(strAction.equals(Intent.ACTION_SCREEN_ON)){
						Log.i("strAction", Intent.ACTION_SCREEN_ON);
						GPSModule.addListener();
				}
				else if(strAction.equals("yf.intent.action.alarmModeService")){					
					Log.d("strAction", "yf.intent.action.alarmModeService");
					
					// Saved to "common" so onCreate and onStart read the same mode after a
					// restart, then rebroadcast for the UI.
					int alarmMode = intent.getIntExtra("AlarmMode", 0);
					SharedPreferences prefWritesAlarmMode = getSharedPreferences("common", Context.MODE_PRIVATE);
					prefWritesAlarmMode.edit().putInt("AlarmMode", alarmMode).commit();
					
					mAlarmMode = alarmMode;										
					
					//发送报警模式广播
					Intent intentMode = new Intent("yf.intent.action.alarmMode");
					intentMode.putExtra("AlarmMode", mAlarmMode);
					sendBroadcast(intentMode);		

					switch (mAlarmMode){
					
					case 1:							
						break;
					case 2:						
						break;
					default:
						break;
					}					
				}
				else if(strAction.equals("yf.intent.action.alarmStatus")){					
					// 0 replaces any StartAlarm with a fresh one, 1 stops it and drops it, 2
					// starts a simulation, and 3 stops the simulation; with no extra the default
					// of 1 stops the alarm.
					int status = intent.getIntExtra("status", 1);
					if (status == 0){
						if (mStartAlarm == null){
							mStartAlarm = new StartAlarm(alarmHandler, AlarmService.this);
						}else{
							mStartAlarm.stopAlarm();
							mStartAlarm = new StartAlarm(alarmHandler, AlarmService.this);
						}						
					}else if (status == 1){						
						if (mStartAlarm != null) mStartAlarm.stopAlarm();
						mStartAlarm = null;
					}else if (status == 2){
						testAlarm();	
					}else if (status == 3){
						stopTestAlarm();	
					}
				}
				else if(strAction.equals(mActionService)){
					// "no" shuts the service down after saving top speed and mileage; "yes" saves
					// and enters the foreground; "backstage" only enters the foreground; "show"
					// leaves it.
					if (intent.getStringExtra("keep_service").equals("no")){
						mGps.DisableGPSModeule();
						putHSpeedToPre(mHighestSpeed);	
						putMileageToPre(mMileage);
						cancelNotify();
						if(mStartAlarm != null) mStartAlarm.stopAlarm();
						AlarmService.this.stopSelf();																	
					}
					else if (intent.getStringExtra("keep_service").equals("yes")){
						putHSpeedToPre(mHighestSpeed);	
						putMileageToPre(mMileage);
						sendNotify();
					}
					else if (intent.getStringExtra("keep_service").equals("backstage")){
						sendNotify();
					}
					else if (intent.getStringExtra("keep_service").equals("show")){
						cancelNotify();
					}
				}
				else if(strAction.equals("yf.intent.action.setting")){
					int settingItem = intent.getIntExtra("settingItem", 0);
					// 2 resets the top speed, and 3 sets mileage from a kilometre string, e.g.
					// "12.5" becomes 12500 metres.
					if(settingItem == 2){
					    mHighestSpeed = "0";   
					}else if(settingItem == 3){
						String mileage = intent.getStringExtra("mileage");
						int mileageInt = (int) (Float.valueOf(mileage)*1000); 
				    	mMileage = String.valueOf(mileageInt);
					}
				}				  
			}
		};
		
	/**
	 * Hands the current StartAlarm and destData/CarRecord.dat to a SimulationAlarm; stopTestAlarm
	 * ends it through mIsStop.
	 */
	public void testAlarm(){
		Log.w("alarmService", "testalarm");
		mSa = new SimulationAlarm(getApplicationContext(),mStartAlarm, Environment.getExternalStorageDirectory() + "/destData/CarRecord.dat");
		
	}
	
	public void stopTestAlarm(){
		if(mSa != null){
			mSa.mIsStop = true;
			mSa = null;		
		}
	}
	/**
	 * Plays at 0.8 volume on both channels, priority 1, no loop, normal rate; it does nothing if
	 * the pool is released or the clip is not loaded.
	 */
	public void setPlaySound(int nSoundId){
		float  volumnRatio = 0.8f;		
		if( mSoundPool == null || soundIDMap == null || soundIDMap.get(nSoundId) == null){
			return;
		}
		mSoundPool.play(soundIDMap.get(nSoundId), volumnRatio, volumnRatio, 1, 0, 1f);		
		
	}	
	/**
	 * Each call drops the previous pool and its clip, then plays the new file from the
	 * load-complete callback, because SoundPool cannot play a sample before it is loaded.
	 */
	static public void playExternSound(final String pathRecord){
		Log.d("soundPlay1",pathRecord);
		if (MSoundPoolExtern != null) MSoundPoolExtern.release();
		MSoundPoolExtern = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		final int id = MSoundPoolExtern.load(pathRecord, 1);
		

	MSoundPoolExtern.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {		
		@Override
		public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
			MSoundPoolExtern.play(id, 0.8f, 0.8f, 1, 0, 1f);
			Log.d("soundPlay",pathRecord);
		}
	});
	}
	
	/**
	 * Plays all 20 clips with 5-second gaps, blocking the calling thread for about 100 seconds.
	 */
	public void testSound(){
		
		for (int i=0; i < 10; i++){
			setPlaySound(SoundHelper.Fixed[i]);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setPlaySound(SoundHelper.TrafficLight[i]);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Every load call later fires onLoadComplete; the 50 ms pauses space out the requests, and the
	 * total number of loads must match the 31 that onLoadComplete waits for.
	 */
	private void loadAllSoundID() throws Exception{
		if( mSoundPool == null || soundIDMap == null){
			return;
		}
		for(int i = 0; i < SoundHelper.Fixed.length; i++){
			soundIDMap.put(SoundHelper.Fixed[i], 
					mSoundPool.load(getApplicationContext(), 
							SoundHelper.Fixed[i], 1));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for(int i = 0; i < SoundHelper.TrafficLight.length; i++){
			soundIDMap.put(SoundHelper.TrafficLight[i], 
					mSoundPool.load(getApplicationContext(), 
						SoundHelper.TrafficLight[i], 1));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The remaining eleven clips are loaded without pauses.
		soundIDMap.put(SoundHelper.ding, mSoundPool.load(
				getApplicationContext(), SoundHelper.ding, 1));
		soundIDMap.put(SoundHelper.OverSpeed, mSoundPool.load(
				getApplicationContext(), SoundHelper.OverSpeed, 1));
		soundIDMap.put(SoundHelper.ConnectOk, mSoundPool.load(
				getApplicationContext(), SoundHelper.ConnectOk, 1));
		soundIDMap.put(SoundHelper.ka_p, mSoundPool.load(
				getApplicationContext(), SoundHelper.ka_p, 1));
		soundIDMap.put(SoundHelper.low, mSoundPool.load(
				getApplicationContext(), SoundHelper.low, 1));
		soundIDMap.put(SoundHelper.mid, mSoundPool.load(
				getApplicationContext(), SoundHelper.mid, 1));
		soundIDMap.put(SoundHelper.hig, mSoundPool.load(
				getApplicationContext(), SoundHelper.hig, 1));
		soundIDMap.put(SoundHelper.x, mSoundPool.load(
				getApplicationContext(), SoundHelper.x, 1));

		soundIDMap.put(SoundHelper.k, mSoundPool.load(
				getApplicationContext(), SoundHelper.k, 1));
		soundIDMap.put(SoundHelper.ku, mSoundPool.load(
				getApplicationContext(), SoundHelper.ku, 1));
		soundIDMap.put(SoundHelper.la, mSoundPool.load(
				getApplicationContext(), SoundHelper.la, 1));
	}
	

	/**
	 * Receives fixes from Gps; only getGpsLocation does any work.
	 */
	class GpsLocationListener  implements com.yf.common.GPSModuleListener{
		
		
		@Override
		public void getGpsLocation(Location location,int mSatellites,int mUsedSatellites) {
			if (location != null) {
				
				// The location broadcast carries Location.toString() followed by
				// "|satellites|used", e.g. "...|8|5".
				mLocation = location;
				Log.i("onLocationChanged", "...................");
				
				String strLocation = mLocation.toString();
				String strSatellites = String.format("|%d|%d", mSatellites,mUsedSatellites);				
				
	    		Intent inLocation = new Intent("yf.intent.action.LOCATION");
	    		inLocation.putExtra("location", strLocation+strSatellites);
	    		sendBroadcast(inLocation);
				
	    		if (mStartAlarm != null){
					GPS_RECORD GpsRecord = new GPS_RECORD();
					// Speed goes from m/s to km/h (25 m/s gives 90), and coordinates are scaled by
					// 100000 into ints, so 39.91234 becomes 3991234.
					GpsRecord.shSpeed = (short) (mLocation.getSpeed()*3.6);	//km/h
					GpsRecord.nAngle = (int) mLocation.getBearing();
					GpsRecord.nLatitude = (int) (mLocation.getLatitude()*100000);
					GpsRecord.nLongitude = (int) (mLocation.getLongitude()*100000);
					mStartAlarm.SetCurrGPSLocation(GpsRecord);					
					// Every fix while an alarm exists is added to the car track file, independent
					// of add-point requests.
					AlarmService.writeRecordDataToFile(Environment.getExternalStorageDirectory() + "/CarRecordData/CarRecord.dat", GpsRecord);	
					
					//加点数据记录
					if(mIsAddPoint){
						// Saves this fix as a point, which also sets maxIndex and renames
						// Record.mp3 to that index.
						AlarmService.addRecordDataToFile(Environment.getExternalStorageDirectory() + "/destData/AddPointRecord.dat", GpsRecord);
						mGpsRecord = GpsRecord;
						mIsAddPoint = false;
					}
	    		}

				// Only fixes with accuracy under 80 m add mileage; top speed is updated from every
				// fix.
				if((int)location.getAccuracy()<80){
					setMileage(location);
				}
				setSpeed(location);								
			}
		}

		@Override
		public void getSatelliteStatus(int[] prns, float[] snrs,
				float[] elevations, float[] azimuths, int satellites,
				int usedSatellites, int[] sateIsUsed) {
			
		}

		@Override
		public void getNetworkLocation(Location location) {
			
		}
		
	}
	 
	/**
	 * Lets in-process clients get this service instance after binding.
	 */
	public class LocalBinder extends Binder {
		public  AlarmService getService() {
			
		return AlarmService.this;
			} 
		}
		
		
	@Override
	public IBinder onBind(Intent intent) {
		Toast.makeText(getApplicationContext(), "onBind()", 3000).show();
		Log.i("Marlo", "onBind()");     
		return mBinder;
	}

	/**
	 * First run, marked by "flag" in "CopyFile", copies the bundled data files to destData; they
	 * are copied again whenever that folder is missing.
	 */
	@Override
	public synchronized void onCreate() {
		SharedPreferences prefReads = getSharedPreferences("CopyFile", Context.MODE_PRIVATE);
		long lFlag = prefReads.getLong("flag", 0);
		
		if (lFlag == 0){
			File file = new File(Environment.getExternalStorageDirectory() + "/destData");
	    	if (!file.exists()){
	    		file.mkdir();
	    	}
	    	
	    	CopyRes.copyFile(this, "destData/GpsRecord.dat", 
	    			Environment.getExternalStorageDirectory() + "/destData/GpsRecord.dat");
			CopyRes.copyFile(this, "destData/GpsRecordIndex.dat", 
					Environment.getExternalStorageDirectory() + "/destData/GpsRecordIndex.dat");
		    CopyRes.copyFile(this, "destData/CarRecord.dat", 
		    		Environment.getExternalStorageDirectory() + "/destData/CarRecord.dat");
			CopyRes.copyFile(this, "destData/AddPointRecord.dat", 
					Environment.getExternalStorageDirectory() + "/destData/AddPointRecord.dat");	    	
			prefReads.edit().putLong("flag", 1).commit();
		}
				
		//拷贝测试时GPS数据        
		File file = new File(Environment.getExternalStorageDirectory() + "/destData");
    	if (!file.exists()){
    		file.mkdir();
    		CopyRes.copyFile(this, "destData/GpsRecord.dat", 
        			Environment.getExternalStorageDirectory() + "/destData/GpsRecord.dat");
    		CopyRes.copyFile(this, "destData/GpsRecordIndex.dat", 
    				Environment.getExternalStorageDirectory() + "/destData/GpsRecordIndex.dat");
    	    CopyRes.copyFile(this, "destData/CarRecord.dat", 
    	    		Environment.getExternalStorageDirectory() + "/destData/CarRecord.dat");
    		CopyRes.copyFile(this, "destData/AddPointRecord.dat", 
    				Environment.getExternalStorageDirectory() + "/destData/AddPointRecord.dat");    		
    	}

	    // The pool and its listener must exist before threadLoadSound starts, or loading is
	    // skipped and onLoadComplete never reaches 31.
	    mSoundPool = new SoundPool(5,AudioManager.STREAM_MUSIC,0);
	    mSoundPool.setOnLoadCompleteListener(this);				//加载测速音频
	    threadLoadSound.start();
	    threadRefesh.start();

	    Log.i("Marlo", "Service onCreate()");		
	    
	    mIntentFilter.addAction("yf.intent.action.addpointbutton");
	    mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
	    mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    mIntentFilter.addAction("yf.intent.action.addpointstatus");
	    mIntentFilter.addAction("yf.intent.action.alarmModeService");
  	    mIntentFilter.addAction("yf.intent.action.alarmStatus");
  	    mIntentFilter.addAction(mActionService);
  	    
  	    mIntentFilter.addAction("yf.intent.action.setting");
    	// The permission argument limits which apps' broadcasts reach mBroadcastReceiver.
    	registerReceiver(mBroadcastReceiver, mIntentFilter, mPermission, null);  
  	    	    
  	    SharedPreferences prefReads1 = getSharedPreferences("common", Context.MODE_PRIVATE);
  	    // Mode, mileage and top speed are loaded before GPS starts, because setSpeed and
  	    // setMileage parse these strings on the first fix.
  	    mAlarmMode = prefReads1.getInt("AlarmMode", 0);
  	    mMileage = getMileageFromPre() ;
  	    mHighestSpeed = getHSpeedFromPre();
  	    
  	    mGps = new com.yf.common.Gps(this);		  
  	    mGps.setGpsListen(new GpsLocationListener());
  	    mGps.EnableGPSModeule();

	    // StartAlarm is built first, because AlarmProcessModule is given it.
	    mStartAlarm = new StartAlarm(alarmHandler, this);	    
	    mAlarmProcessModule = new AlarmProcessModule(this, this, alarmHandler, mStartAlarm);
	    //GPS接收器串口(设置中有才打开)
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    String gpsDevice = settings.getString("GPS_DEVICE", "");
	    // The extra GPS serial port opens only when a device is set in preferences, at the saved
	    // baud rate or 9600 by default.
	    if (gpsDevice.length() != 0) {
	    	gpsCom = new GPSReadFromCom(this, alarmHandler);
	    	gpsCom.openCom(gpsDevice, Integer.parseInt(settings.getString("GPS_BAUDRATE", "9600")));
	    }
	    
	    
	    // A failure to open the serial port only shows a toast; ReadThread then never starts, and
	    // no band signals are handled.
	    mApplication = (Application) getApplication();
		try {
			Log.d("tkw","start open serial port");
			mSerialPort = mApplication.getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			// Create a receiving thread
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.error_security, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
		} catch (InvalidParameterException e) {
			Toast.makeText(this, R.string.error_configuration, Toast.LENGTH_SHORT).show();
		}
		
	    super.onCreate();
	}
	

	/**
	 * Rebroadcasts the saved mode for the UI and saves current top speed and mileage on each start
	 * request.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("Marlo", "Service onStart()");
		
		SharedPreferences prefReads = getSharedPreferences("common", Context.MODE_PRIVATE);
		int alarmMode = prefReads.getInt("AlarmMode", 0);
		
		Intent intentMode = new Intent("yf.intent.action.alarmMode");
		intentMode.putExtra("AlarmMode", alarmMode);
		sendBroadcast(intentMode);		  
		
		putHSpeedToPre(mHighestSpeed);	
		putMileageToPre(mMileage);
		Log.w("service", "onstart puthspeed");
	}

	/**
	 * Interrupting threadRefesh ends its loop through the InterruptedException return; the
	 * receiver is unregistered last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (threadLoadSound != null){
			threadLoadSound.interrupt();
		}
		threadRefesh.interrupt();									
		// Close serial port
		if (mReadThread != null) {
			mReadThread.interrupt();
		}
		mApplication.closeSerialPort();
		mSerialPort = null;
	    	    
	    if (mAlarmProcessModule != null){
	    	mAlarmProcessModule.DisableAlarmProcessModule();
	    	mAlarmProcessModule = null;
	    }

	    if(gpsCom != null){
	    	gpsCom.closeCom();
	    }     
	    
	    if(mStartAlarm != null) {
	    	mStartAlarm.stopAlarm();
	    	mStartAlarm = null;
	    	
	    }   
	    
	    stopTestAlarm();
			
		if (mSoundPool != null){
			mSoundPool.release();
			mSoundPool = null;
		}
		unregisterReceiver(mBroadcastReceiver);
		Log.i("Marlo", "Service onDestroy()....");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Toast.makeText(getApplicationContext(), "onUnbind()", 3000).show();
		Log.i("Marlo", "onUnbind" );
		return super.onUnbind(intent);
	}


	public void showAlarm(){			        					
	}

	public void showAlarmEx(){				
	}
	
    
	public void closeAlarm(){
		 
		Intent inFinish = new Intent("finish"); 
		sendBroadcast(inFinish);		
	}	
	
	public void hideAlarmEx(){
		
	}
	
	 
	/**
	 * Counts every finished load and marks setup done at the 31st, after a 500 ms pause; failed
	 * loads still count and also show a toast.
	 */
	@Override
	public synchronized void onLoadComplete(SoundPool soundPool, int sampleId,
			int status) {
		current_count ++;
		if(current_count == 31){
			Log.d("tkw","onLoadComplete=");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d("tkw","is_Init_End=");
			is_Init_End =true;
		}
	
		
		
		if (status != 0){			
			Toast.makeText(getApplicationContext(), "onLoadComplete() failed ", 3000).show();
			Log.i("Marlo", "onLoadComplete is failed!" );
		}
	}

	@Override
	public void OnPlayAlarm(){
		
	}
	
	/**
	 * Two separate commits store the newest index and a "yyyy-MM-dd HH:mm" timestamp under the
	 * index as key, e.g. key "3".
	 */
	public void keepRecordToPre(long index) {
		SharedPreferences prefWrites = getSharedPreferences("Record", Context.MODE_PRIVATE);
		String indexPre = String.format("%d", index);

		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = sDateFormat.format(new Date());
		
		Log.d("keepRecordToPre",String.valueOf(index));
		
		prefWrites.edit().putLong("maxIndex", index).commit();
		prefWrites.edit().putString(indexPre, date).commit();

	}
	
	//发送notification
    public void sendNotify(){
	    // Puts the service in the foreground with a notification that cannot be swiped away and
	    // that opens AlarmMainActivity in a new task.
	    NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    int icon = R.drawable.ic_launcher;
	    CharSequence tickerText = ""+getText(R.string.app_name)+getText(R.string.infoBackRun);
	    
	    long when = System.currentTimeMillis();
	    
	    Notification notification = new Notification(icon,tickerText,when);
	    
	    notification.flags = Notification.FLAG_NO_CLEAR;      	  
	  
	    CharSequence contentTitle = ""+getText(R.string.app_name)+getText(R.string.infoBackRun);
	    CharSequence contentText = getText(R.string.select_into);
	    
	    Intent notificationIntent = new Intent(this, AlarmMainActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);  
	    
	    startForeground(ID_NOTIFICATION, notification);
    }
    
    /**
     * Leaves the foreground and removes the notification posted by sendNotify.
     */
    private void cancelNotify(){
    	stopForeground(true);
    }

    
    //*******************************把GPS信息写到文件中去*********************
	public static boolean writeRecordDataToFile(String strPath, GPS_RECORD GpsRecord) {
		// Opens the track file for read and write and seeks to its length divided by 16 before
		// writing the record; I/O errors are only printed.
		try {
			RandomAccessObjectFile oo = new RandomAccessObjectFile(strPath,"rw");
			long fileLength = oo.length();
			oo.seek(fileLength / 16);
			oo.writeObject(GpsRecord);
			
			oo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	//*******************把GPS信息添加到文件尾部*************************
		public static boolean addRecordDataToFile(String strPath, GPS_RECORD GpsRecord) {
			// Same write as writeRecordDataToFile, but the seek position also becomes maxIndex, so
			// a 48-byte file gives index 3.
			try {
				RandomAccessObjectFile oo = new RandomAccessObjectFile(strPath,"rw");
				long fileLength = oo.length();
				oo.seek(fileLength / 16);
				oo.writeObject(GpsRecord);
				oo.close();		
				
				maxIndex = fileLength/16;
								
				File file = new File(Environment.getExternalStorageDirectory() + "/destData/Record.mp3");
				String dataIndex = String.format("%d", maxIndex);
				// Links the just-recorded clip to this point, so Record.mp3 becomes Record3.mp3 in
				// that example; arg1 4 later plays it by index.
				file.renameTo(new File(Environment.getExternalStorageDirectory()+"/destData/Record"+dataIndex+".mp3"));
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		}
		
	/**
	 * Only arms a flag; the point is stored by the next GPS fix while StartAlarm exists.
	 */
	public void addPoint(){
		mIsAddPoint = true;
		
	}
	
	/**
	 * Returns "0" when no mileage has been saved yet.
	 */
	private String getMileageFromPre(){
		SharedPreferences prefReads = getSharedPreferences("common", Context.MODE_PRIVATE);
		String strMileage = prefReads.getString("Mileage", "0");
		Log.i("Mileage", strMileage);      
		if (strMileage == null){
			SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("Mileage", "0").commit();
			Log.i("strMileage == null", strMileage);  
		}
		return strMileage;
	}
	
	private void putMileageToPre(String strMileage){
		if (strMileage != null){
			SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("Mileage", strMileage).commit();
		}
	}
	
	private String getHSpeedFromPre(){
		SharedPreferences prefReads = getSharedPreferences("common", Context.MODE_PRIVATE);
		String strHSpeed = prefReads.getString("HSpeed", "0");
		
		Log.i("HSpeed", strHSpeed);
		if (strHSpeed == null){
			SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
			prefWrites.edit().putString("HSpeed", "0").commit();
		}
		return strHSpeed;
	}
	
	private void putHSpeedToPre(String strHSpeed){
		SharedPreferences prefWrites = getSharedPreferences("common", Context.MODE_PRIVATE);
		prefWrites.edit().putString("HSpeed", strHSpeed).commit();
	}
	
	/**
	 * Keeps the largest whole km/h seen; mHighestSpeed must hold an integer string for the parse.
	 */
	private void setSpeed(Location location){
		int speedCurInt = (int) (location.getSpeed()*3.6);			//km/h
		int speedPreInt = Integer.valueOf(this.mHighestSpeed);
		if (speedPreInt < speedCurInt){
			this.mHighestSpeed = String.valueOf(speedCurInt);
		}			
	}
	
	/**
	 * Adds the step since the previous accurate fix to mMileage, in metres, using
	 * metres-per-degree series for the current latitude.
	 */
	private void setMileage(Location location){
		double dAddMileage ;		//m
		
		String strMileage = this.mMileage;
		String strCurLat=String.valueOf(location.getLatitude());
		String strCurLon=String.valueOf(location.getLongitude());
				
		if (strPreLat.length() != 0){
			double dCurLat,dCurLon,dPreLat,dPreLon,dDeLat,dDeLon,dAngle;
			dCurLat = Double.valueOf(strCurLat);
			dCurLon = Double.valueOf(strCurLon);
			dPreLat = Double.valueOf(strPreLat.toString());
			dPreLon = Double.valueOf(strPreLon.toString());						
			Log.w("PreLatandLon",
					this.strPreLat+","+this.strPreLon);
			dDeLat = Math.abs(dCurLat-dPreLat);
			dDeLon = Math.abs(dCurLon-dPreLon);
			// Latitude in radians using 3.14; longitude scale is 111.413cos(φ) - 0.094cos(3φ) km
			// per degree and latitude scale is 111.133 - 0.559cos(2φ), so 0.0001° of longitude at
			// the equator gives about 11.13 m.
			dAngle = 2*dCurLat*3.14/360;			
			dDeLon = (111.413*Math.cos(dAngle)-0.094*Math.cos(3*dAngle))*dDeLon*1000;
			dDeLat = (111.133-0.559*Math.cos(2*dAngle))*dDeLat*1000;
			dAddMileage = Math.sqrt(dDeLat*dDeLat+dDeLon*dDeLon);

			// Any jump over 70 m between fixes counts as just 1 m.
			if(dAddMileage>70){
				dAddMileage = 1;
			}
			
			double dPreMil = Double.valueOf(strMileage);
			// Truncated to whole metres on every fix, so a 0.6 m step on top of 100 leaves 100.
			int nTotalMileage = (int)(dAddMileage+dPreMil);
			
			String strTotalMileage =String.format("%d",nTotalMileage);
			this.mMileage = strTotalMileage;
						
			// The current fix becomes the reference for the next step.
			strPreLat.delete(0, strPreLat.length());
			strPreLon.delete(0, strPreLon.length());
			strPreLat.append(strCurLat);
			strPreLon.append(strCurLon);				
		}else{
			// The first accurate fix only seeds the previous position.
			strPreLat.append(strCurLat);
			strPreLon.append(strCurLon);
		}			
	}
	
	/**
	 * Blocks on serial reads until the stream ends, errors or the thread is interrupted; it
	 * handles connection first and signal scanning after.
	 */
	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			Log.d("tkw", "ReadThread started");
			while (!isInterrupted()) {
				int size;
				 try {
					// A new zeroed buffer for each read; toHex and doCompare look at all 64 bytes,
					// not only the ones read.
					byte[] buffer = new byte[64];
					if (mInputStream == null) {
						return;
					}
					size = mInputStream.read(buffer);
					if (size > 0) {
						// Any nonzero read keeps threadRefesh from clearing is_Connect during the
						// current 3-second period.
						flag_size = size;
						String code = toHex(buffer);
						Log.d("tkw","code:"+code);
						// Handshake codes count only after all clips are loaded, so the connect
						// clip can actually play.
						if (!is_Connect && is_Init_End) {
								if (canConnect(code)) {
									is_Connect = true;
									Log.d("tkw","is_Connect"+is_Connect);
									Message message = alarmHandler.obtainMessage();
									message.arg1 = 6;
									message.sendToTarget();
									try {
										// The 1.2-second pause holds off signal scanning right
										// after the connect message.
										Thread.sleep(1200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
						     	}						
						}
                         if (is_Connect && is_Init_End ) {
								 Log.d("tkw","connection is ready");
								 // The buffer is scanned only while count is 0; a recognised
								 // signal closes the gate until mTimer reopens it.
								 if(count == 0 && doCompare(buffer) != -1) count = 1;
						 }
					} else {
						// A read of zero or fewer bytes ends the thread, and nothing restarts it.
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
}
