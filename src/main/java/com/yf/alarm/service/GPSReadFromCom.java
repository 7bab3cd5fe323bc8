/*
 * Reads NMEA text from a serial port on a background thread and turns each $GPRMC sentence into a
 * GPS_RECORD for StartAlarm. openCom opens the port and starts ReadThread, which passes every
 * chunk read to onDataReceived. That method buffers chunks until a line from "$GPRMC" to a newline
 * is complete, parses it with strGpsToRecGps and appends raw and parsed text to log files under
 * comread. The first complete sentence only creates the StartAlarm; later ones update its
 * location. closeCom closes the port and stops the alarm.
 */
package com.yf.alarm.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.serialport.SerialPort;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GPSReadFromCom implements OnDataRecieveListener {
	SerialPort mSerialPort = null;
	OutputStream mOutputStream = null;
	InputStream mInputStream = null;
	private ReadThread mReadThread = null;
	/**
	 * Shared read buffer and byte count, filled by ReadThread on each read.
	 */
	byte[] mBuffer = new byte[1024];
	int mSize;
	OnDataRecieveListener mDataRevListener = null;

	Context mAlarmService = null;
	Handler mAlarmHandler = null;
	StartAlarm startAlarm = null;
	/**
	 * Set once "$GPRMC" is in the buffer; parsing then waits for a newline.
	 */
	boolean mFlag = false;
	/**
	 * Chunks accumulate here because one sentence can span several reads.
	 */
	StringBuffer mGpsBuf = new StringBuffer();
	ArrayList<String> arrListGpsInfo = new ArrayList<String>();
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.arg1;

			return;
		}
	};

	GPSReadFromCom(Context context, Handler handler) {
		mAlarmService = context;
		mAlarmHandler = handler;
	}

	/**
	 * @param comFile
	 *            串口文件路径
	 * @param baudrate
	 *            波特率
	 * @return 成功打开串口返回true, 失败返回false
	 */
	public boolean openCom(String comFile, int baudrate) {
		try {
			// If construction throws, mSerialPort is unchanged; when it is null the method returns
			// false without starting ReadThread.
			mSerialPort = new SerialPort(new File(comFile), baudrate, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mSerialPort == null) {
			return false;
		}
		mOutputStream = mSerialPort.getOutputStream();
		mInputStream = mSerialPort.getInputStream();
		mReadThread = new ReadThread();
		mReadThread.start();
		return true;
	}

	/**
	 * 调此方法关闭串口
	 */
	public void closeCom() {
		if (mSerialPort != null) {
			mSerialPort.close();
			// Cleared so a later openCom starts from a fresh port.
			mSerialPort = null;
		}
		if (startAlarm != null) {
			startAlarm.stopAlarm();
		}
	}

	/**
	 * Parses ddmm.mmmm: two degree digits plus seven minute characters divided by 60, scaled by
	 * 1e5; "2232.1234" gives about 2253539. Needs at least nine characters.
	 */
	int strLatToInt(String str) {
		float lat = 0;
		float fenLat = 0;
		String strl = str.substring(0, 2);
		lat = Float.parseFloat(strl);
		strl = str.substring(2, 9);
		fenLat = Float.parseFloat(strl) / 60;
		lat = lat + fenLat;
		return (int) (lat * 100000);
	}

	/**
	 * Same as latitude with three degree digits and ten characters: "11401.5000" gives 114.025,
	 * about 11402500.
	 */
	int strLonToInt(String str) {
		float lon = 0;
		float fenLon = 0;
		String strlon = str.substring(0, 3);
		lon = Float.parseFloat(strlon);
		strlon = str.substring(3, 10);
		fenLon = (Float.parseFloat(strlon)) / 60;
		lon = lon + fenLon;
		return (int) (lon * 100000);
	}

	/**
	 * "10.0" knots becomes 18.52 km/h, truncated to 18.
	 */
	short strSpeedToShort(String str) {
		float fSpeed = 0;
		short shSpeed = 0;
		fSpeed = Float.parseFloat(str);
		fSpeed = fSpeed * 1.852f;// kn转换为km/h
		shSpeed = (short) fSpeed;
		return shSpeed;
	}

	/**
	 * Course is truncated: "87.9" gives 87.
	 */
	int strAngleToInt(String str) {
		int nAngle = 0;
		float fAngle = 0;
		fAngle = Float.parseFloat(str);
		nAngle = (int) fAngle;
		return nAngle;
	}

	/**
	 * Fields are located by the first 'A', 'N' and 'E', so this assumes north latitude and east
	 * longitude. A sentence without a valid fix (status A) gives all fields 0, and a field whose
	 * markers are out of order stays 0.
	 */
	GPS_RECORD strGpsToRecGps(String gps) {
		int indexlatFirst = 0;
		int indexlatEnd = 0;
		int indexlonFirst = 0;
		int indexlonEnd = 0;
		int indexSpeedBegin = 0;
		int indexSpeedEnd = 0;
		int indexAngleBegin = 0;
		int indexAngleEnd = 0;
		GPS_RECORD gps_record = new GPS_RECORD();
		if (gps.indexOf(",A,") == -1) {
			return gps_record;
		}

		// "$GPRMC" and the time field contain no 'A', so the first 'A' is the status flag; +2
		// skips "A," and 'N' − 1 stops before ",N". For
		// "...,A,2232.1234,N,11401.5000,E,10.0,87.9,..." this yields "2232.1234".
		indexlatFirst = gps.indexOf('A');
		indexlatFirst = indexlatFirst + 2;
		indexlatEnd = gps.indexOf('N');
		indexlatEnd = indexlatEnd - 1;
		if (indexlatFirst < indexlatEnd) {
			String strLat = gps.substring(indexlatFirst, indexlatEnd);
			gps_record.nLatitude = strLatToInt(strLat);
		}

		indexlonFirst = gps.indexOf('N');
		indexlonFirst = indexlonFirst + 2;
		indexlonEnd = gps.indexOf('E');
		indexlonEnd = indexlonEnd - 1;
		if (indexlonFirst < indexlonEnd) {
			String strLon = gps.substring(indexlonFirst, indexlonEnd);
			gps_record.nLongitude = strLonToInt(strLon);
		}

		// Speed runs from two past 'E' to the next comma; if there is no comma, indexOf gives -1,
		// the end falls before the start and speed stays 0.
		indexSpeedBegin = gps.indexOf('E');
		indexSpeedBegin = indexSpeedBegin + 2;
		String temp = gps.substring(indexSpeedBegin);
		indexSpeedEnd = temp.indexOf(',');
		indexSpeedEnd = indexSpeedEnd + indexSpeedBegin;
		if (indexSpeedBegin < indexSpeedEnd) {
			String strSpeed = gps.substring(indexSpeedBegin, indexSpeedEnd);
			gps_record.shSpeed = strSpeedToShort(strSpeed);
		}

		// Course starts just after the comma that ends speed.
		indexAngleBegin = indexSpeedEnd + 1;
		temp = gps.substring(indexAngleBegin);
		indexAngleEnd = temp.indexOf(',');
		indexAngleEnd = indexAngleEnd + indexAngleBegin;
		if (indexAngleBegin < indexAngleEnd) {
			String strAngle = gps.substring(indexAngleBegin, indexAngleEnd);
			gps_record.nAngle = strAngleToInt(strAngle);
		}

		return gps_record;
	}

	public static void appendMethodChrs(String fileName, String content) {
		try {
			FileWriter writer = new FileWriter(fileName, true);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDataReceived(byte[] buffer, int size) {
		// Bytes are decoded with the platform default charset.
		String strGpsInfoTempbuf = new String(buffer, 0, size); //串口读取的数据
		appendMethodChrs(Environment.getExternalStorageDirectory() + "/comread/gps_temp.log",
				strGpsInfoTempbuf + String.format("size:%d", size));
		mGpsBuf.append(strGpsInfoTempbuf);
		// Text before the first "$GPRMC" is dropped so the sentence starts at index 0; without
		// one, indexGprmc stays -1 and nothing is parsed this call.
		int indexGprmc = mGpsBuf.indexOf("$GPRMC");
		if (-1 != indexGprmc) {
			mGpsBuf.delete(0, indexGprmc);
			indexGprmc = 0;
			mFlag = true;
		}
		if (mFlag) {
			// Because the buffer starts at "$GPRMC", the first newline ends that sentence; the
			// substring excludes the '\n' but keeps any '\r'.
			int indexGprN = mGpsBuf.toString().indexOf('\n');
			if ((-1 != indexGprN) && (-1 != indexGprmc)) {
				if ((-1 != indexGprN) && (-1 != indexGprmc)
						&& indexGprmc < indexGprN) {
					String GpsInfo = mGpsBuf.substring(0, indexGprN);
					GPS_RECORD gps_record = strGpsToRecGps(GpsInfo);

					// The first complete sentence only creates the StartAlarm, and its record is
					// not passed on.
					if (null == startAlarm) {
						startAlarm = new StartAlarm(mAlarmHandler, mAlarmService);
					} else {
						startAlarm.SetCurrGPSLocation(gps_record);
					}
					mFlag = false;
					appendMethodChrs(
							Environment.getExternalStorageDirectory() + "/comread/gps.log",
							GpsInfo
									+ String
											.format("lat:%d, lon:%d, sp:%d, an:%d",
													gps_record.nLatitude,
													gps_record.nLongitude,
													gps_record.shSpeed,
													gps_record.nAngle) + "end");
					// The whole buffer is cleared, including any text already read after the
					// newline.
					mGpsBuf.delete(0, mGpsBuf.length());
					mFlag = false;
				}
			}
		}
	}

	// 读数据线程
	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			Log.d("ReadThread", "run");
			// Loop ends on interrupt, end of stream, a null stream or an IOException; a read of 0
			// bytes just loops again.
			while (!isInterrupted()) {
				try {
					Log.d("while.......", "into");
					if (null != mInputStream) {
						mSize = mInputStream.read(mBuffer);
						if (mSize > 0) {
							// Runs on this thread, so parsing, logging and StartAlarm calls happen
							// off the main thread.
							onDataReceived(mBuffer, mSize);
							Log.d("while.......", new String(mBuffer));
						} else if (mSize < 0) {
							return;
						}
					} else {
						Log.d("while.......", "null");
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("while.......", "excep");
					return;
				}
			}
			Log.d("while.......", "out");
		}
	}
}
