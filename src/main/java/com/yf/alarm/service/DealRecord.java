/*
 * Matches each GPS fix against a record file grouped by area and an index file that gives each
 * area's first record position. AlarmCalculate finds the fix's area, looks up a start record and
 * has AlarmComp scan along the heading for an alarm point; fixes near an area edge also search the
 * neighbouring areas. A separate added-point file is searched last. State in find, preAngle and
 * bInDirection carries over between fixes, and LoadRecordFile must run first because it opens raOF
 * and sets the area range.
 */
package com.yf.alarm.service;

import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DealRecord {
	static double PI_VALUE=3.14159265;	
	GPS_RECORD Gps_record=null;			
	short mCurSpeed=0;
	double fGPSLongitude=0;
	double fGPSLatitude=0;
	double fGpsSpeed=0;
	double fGpsAngle=0;
	
	/**
	 * Heading of the last fix that ended with no point located; a new fix turning more than 10
	 * degrees from it skips the search.
	 */
	int preAngle=75;		//0~360
	/**
	 * Area of the first record; nRecordNumArea spans up to the last record's area inclusive, both
	 * read from the file's ends only.
	 */
	int nRecordStartArea=0;			//文件的区号范围
	int nRecordNumArea=0;
	boolean bInDirection=false;
	
	/**
	 * Alarm radii in metres: L for records whose shSpeed/10 is below 7, H otherwise.
	 */
	double dAlarmDistanceL=500;
	double dAlarmDistanceH=1000;
	double dDistance=0;							//报警距离
	/**
	 * Base margin in metres; release uses this plus 10, or plus 20 for byType 8.
	 */
	double dFreeAlarmDistance =20;
	
	/**
	 * Encodes byType*1000000 + current speed*1000 + record speed + 1 while the alarm is active, or
	 * + 0 once it has been released.
	 */
	int nAlarmSerial=0;
	RandomAccessObjectFile raOF=null;
	RandomAccessObjectFile raAddPointOF=null;
	GPS_FIND_LOCA find=new GPS_FIND_LOCA();
	
	void LoadAddPointRecordFile(String strPath){
		raAddPointOF=null;
		try {
		
			  raAddPointOF=new RandomAccessObjectFile(strPath,"rw");
		} catch (FileNotFoundException e) {
					
			  e.printStackTrace();
		 }
	}
	void LoadRecordFile(String strPath) 	 			//装载记录信息
	{
		
		raOF=null;
		GPS_RECORD tmprecord=new GPS_RECORD();
			
		try 
		{		
			  raOF=new RandomAccessObjectFile(strPath,"rw");
		} 
		catch (FileNotFoundException e) 
		{			
			  e.printStackTrace();
			  return;
		 }  
		  
		long lSize=raOF.getObjectNum();
	
		getRecordFromFile(tmprecord,0);
		nRecordStartArea=getArea(tmprecord);
				
		
		getRecordFromFile(tmprecord,(int) lSize-1);
		nRecordNumArea=getArea(tmprecord)-nRecordStartArea+1;	
		
	}

	void ReleaseRecordFile() 
	{
		try {
			raOF.close();
			raAddPointOF.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads a 4-byte int at offset nAbsArea*4 (area 3 reads bytes 12 to 15); returns 0 if the file
	 * cannot be opened and -1 if the read fails.
	 */
	int getIndexFromIndexFile(int nAbsArea) 	     //从索引文件获取区对应的记录位置
	{
	RandomAccessFile raFile=null;
	int nOffset=nAbsArea*4;
	try {
		  raFile=new RandomAccessFile(Environment.getExternalStorageDirectory()+"/destData/GpsRecordIndex.dat","rw");
	} catch (FileNotFoundException e) {
	
		e.printStackTrace();
	}
		if(raFile==null)
			return 0;
		try {
			raFile.seek(nOffset);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		try {
			 int n=raFile.readInt();
			  raFile.close();
			  return n;
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		try {
			raFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Copies into the caller's object so one instance can be reused; nLocation is a record index.
	 */
	void getRecordFromFile(GPS_RECORD gpsRecord,int nLocation) 
	{
		raOF.seek(nLocation);
		GPS_RECORD tmpgpsRecord=raOF.readObject();
		gpsRecord.shSpeed=tmpgpsRecord.shSpeed;
		gpsRecord.byType=tmpgpsRecord.byType;
		gpsRecord.nAngle=tmpgpsRecord.nAngle;
		gpsRecord.nLatitude=tmpgpsRecord.nLatitude;
		gpsRecord.nLongitude=tmpgpsRecord.nLongitude;
	}
	void getAddPointRecordFromFile(GPS_RECORD gpsRecord,int nLocation) 
	{
		raAddPointOF.seek(nLocation);
		GPS_RECORD tmpgpsRecord=raAddPointOF.readObject();
		gpsRecord.shSpeed=tmpgpsRecord.shSpeed;
		gpsRecord.byType=tmpgpsRecord.byType;
		gpsRecord.nAngle=tmpgpsRecord.nAngle;
		gpsRecord.nLatitude=tmpgpsRecord.nLatitude;
		gpsRecord.nLongitude=tmpgpsRecord.nLongitude;
	}

	int getRecordFileCount() 
	{
		return (int)raOF.getObjectNum();
	}

	/**
	 * Example: byType 2, current speed 60, record speed 80 with the alarm active gives 2060081.
	 */
	boolean isFind(int curGpsAngle)
	{
		if(find.findLocation>-1)
		{
			GPS_RECORD record=new GPS_RECORD();
			if(!find.isAddPoint)
				getRecordFromFile(record, find.findLocation);
			else
				getAddPointRecordFromFile(record, find.findLocation);
			if(find.currAlarmNum)
				nAlarmSerial=record.byType*1000000+mCurSpeed*1000+record.shSpeed+1;
			else
				nAlarmSerial=record.byType*1000000+mCurSpeed*1000+record.shSpeed+0;			
			return true;
		}
		else
			preAngle=curGpsAngle;
		return false;
	}

	boolean AlarmCalculate(GPS_RECORD Gps_record) 			 //计算报警
	{		
		GPS_RECORD currGPS;
		
		currGPS=Gps_record; 								 //获取当前记录
		mCurSpeed=currGPS.shSpeed; 		 					//当前车速
		
		int nArea=getArea(currGPS); 						//获取当前gps区号
		int absArea=0;

		// Reset so that isFind reports nothing unless a later step sets a location.
		find.findLocation=-1;
		int absLocation=-1;
		
		if(!(currGPS.nAngle>=0&&currGPS.nAngle<=361))
			return isFind(currGPS.nAngle);
		
		// Heading change wraps around 360: 350 against 5 gives 345, then 15, which exceeds 10 and
		// skips the search.
		int deAngle=Math.abs(currGPS.nAngle-preAngle);
		if(deAngle>180)
			deAngle=360-deAngle;
		if(deAngle>10)
			return isFind(currGPS.nAngle);

		fGPSLongitude=currGPS.nLongitude/100000.0;
		fGPSLatitude=currGPS.nLatitude/100000.0;
	
		// An area one row below the range clamps to area 0 and one just past the end clamps to the
		// last area; anything farther only checks added points.
		if(nArea<nRecordStartArea||nArea-nRecordStartArea>nRecordNumArea-1)
			if(nArea==nRecordStartArea-1)
				absArea=0;
			else 
			{
				if(nArea-nRecordStartArea==nRecordNumArea)
					absArea=nRecordNumArea-1;
				else 
				{
					addPointAlarm(currGPS);
					return isFind(currGPS.nAngle);
				}
			}
		else
			absArea=nArea-nRecordStartArea;
	
		// Headings of 180 or more scan backwards, so they start at the last record of the area,
		// which is the next area's first index minus one.
		if(currGPS.nAngle>=180)
			absLocation=getIndexFromIndexFile(absArea+1)-1;
		else
			absLocation=getIndexFromIndexFile(absArea);
		find.findLocation=-1;
		AlarmComp(currGPS,absLocation);
		// Returns early only when this call released the point (location set, alarm flag cleared);
		// otherwise neighbouring areas are also checked.
		if(find.findLocation>-1&&!find.currAlarmNum)
			return isFind(currGPS.nAngle);
	    
	
		double tmpCriticalLo,tmpCriticalLa;
		// Offsets from the nearest area boundary: whole degrees for longitude and tenths of a
		// degree for latitude, so both thresholds below mean 0.04 degrees. Example: longitude
		// 120.98 gives -0.02, near the boundary with the next column (+1000).
		tmpCriticalLo=currGPS.nLongitude/100000.0-(int)(currGPS.nLongitude/100000.0+0.5);
		tmpCriticalLa=currGPS.nLatitude/100000.0*10-(int)(currGPS.nLatitude/100000.0*10+0.5);     //经纬度在grid中的位子
		if(Math.abs(tmpCriticalLo)<0.04) 
		{
			if(tmpCriticalLo<0&&absArea/1000<nRecordNumArea/1000)
			{
				if(currGPS.nAngle>=180)
					absLocation=getIndexFromIndexFile(absArea+1000+1)-1;
				else
					absLocation=getIndexFromIndexFile(absArea+1000);
			}
			else if(absArea/1000>0)
			{
				if(currGPS.nAngle>=180)
					absLocation=getIndexFromIndexFile(absArea-1000+1)-1;
				else
					absLocation=getIndexFromIndexFile(absArea-1000);
			}
			AlarmComp(currGPS,absLocation);
			if(find.findLocation>-1&&!find.currAlarmNum)
				return isFind(currGPS.nAngle);
		}
				// Negative offset means just below the next latitude row (+1); otherwise the lower
				// row (-1) is used if the row index is above 0.
				if(Math.abs(tmpCriticalLa)<0.4) 
		{
			if(tmpCriticalLa<0&&absArea<nRecordNumArea)
			{
				if(currGPS.nAngle>=180)
					absLocation=getIndexFromIndexFile(absArea+1+1)-1;
				else
					absLocation=getIndexFromIndexFile(absArea+1);
			}
			else if(absArea-absArea/1000*1000>0)
			{
				if(currGPS.nAngle>=180)
					absLocation=getIndexFromIndexFile(absArea-1+1)-1;
				else
					absLocation=getIndexFromIndexFile(absArea-1);
			}
			AlarmComp(currGPS,absLocation);
			if(find.findLocation>-1&&!find.currAlarmNum)
				return isFind(currGPS.nAngle);
		}
				
		// Near both boundaries, the diagonal neighbour is checked: +1001, +999, -999 or -1001.
		if(Math.abs(tmpCriticalLo)<0.04&&Math.abs(tmpCriticalLa)<0.4)
		{
			if(tmpCriticalLo<0&&absArea/1000<nRecordNumArea/1000)
			{
				if(tmpCriticalLa<0&&absArea<nRecordNumArea)
				{
					if(currGPS.nAngle>=180)
						absLocation=getIndexFromIndexFile(absArea+1001+1)-1;
					else
						absLocation=getIndexFromIndexFile(absArea+1001);
				}
				else if(absArea-absArea/1000*1000>0)
				{
					if(currGPS.nAngle>=180)
						absLocation=getIndexFromIndexFile(absArea+999+1)-1;
					else
						absLocation=getIndexFromIndexFile(absArea+999);
				}
			}
			else if(absArea/1000>0)
			{
				if(tmpCriticalLa<0&&absArea<nRecordNumArea)
				{
					if(currGPS.nAngle>=180)
						absLocation=getIndexFromIndexFile(absArea-999+1)-1;
					else
						absLocation=getIndexFromIndexFile(absArea-999);
				}
				else if(absArea-absArea/1000*1000>0)
				{
					if(currGPS.nAngle>=180)
						absLocation=getIndexFromIndexFile(absArea-1001+1)-1;
					else
						absLocation=getIndexFromIndexFile(absArea-1001);
				}
			}
			AlarmComp(currGPS,absLocation);
			if(find.findLocation>-1&&!find.currAlarmNum)
				return isFind(currGPS.nAngle);
		}
		Log.d("last......................", "last....................");
		// The record file had no point for this fix, so added points are tried last.
		addPointAlarm(currGPS);
		return isFind(currGPS.nAngle);
		
		
	}
	
	/**
	 * Coordinates are stored as integer units of 1e-5 degrees.
	 */
	double nToD(int nValue)
	{
		return nValue/100000.0;
	}

	/**
	 * Linear scan in which the first point within 20 degrees of heading and 800 m becomes the
	 * active alarm.
	 */
	void addPointAlarm(GPS_RECORD currGPS)
	{
		// Added points are only searched while no alarm is active and their file is open.
		if(find.currAlarmNum||raAddPointOF==null)
			return;
		double dLat,floatAngle;
		long lenth=raAddPointOF.getObjectNum();
		double decreaseLo,decreaseLa,distance;
		for(int i=0;i<lenth;i++)
		{
			try {
				// Sleeps 10 ms per record, so 100 added points take at least one second.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d("AddPoint pandu xunhuan",String.format("i, %d",i));
			if(!(currGPS.nAngle>=0&&currGPS.nAngle<=361)) //判断角度是否正确
				return;
			raAddPointOF.seek(i);
			GPS_RECORD addPointRecord=raAddPointOF.readObject();
			Log.d("addPointRecord",String.format("lat, lon, nAngle, %d, %d, %d",addPointRecord.nLatitude,addPointRecord.nLongitude, addPointRecord.nAngle));
			Log.d("curLanlon",String.format("lat, lon, nAngle, %d, %d, %d",currGPS.nLatitude, currGPS.nLongitude,currGPS.nAngle));
			Log.d("preAngle",String.valueOf(preAngle));
			int deAngle=Math.abs(currGPS.nAngle-addPointRecord.nAngle);  //比较角度，判断是否是同一个方向上的点。
			if(deAngle>180)
				deAngle=360-deAngle;
			if(deAngle>20)
				continue;
			decreaseLo=addPointRecord.nLongitude/100000.0-currGPS.nLongitude/100000.0;
			decreaseLa=addPointRecord.nLatitude/100000.0-currGPS.nLatitude/100000.0;  //经纬度差距
			dLat=nToD(currGPS.nLatitude);
			floatAngle=2*dLat*PI_VALUE/360.0;
			// Converts degree differences to metres using kilometres-per-degree approximations at
			// the current latitude; floatAngle is that latitude in radians.
			decreaseLo=(111.413*Math.cos(floatAngle)-0.094*Math.cos(3*floatAngle))*decreaseLo*1000; //将经纬度换算成距离
			decreaseLa=(111.133-0.559*Math.cos(2*floatAngle))*decreaseLa*1000;
			distance=Math.sqrt(decreaseLa*decreaseLa+decreaseLo*decreaseLo);
			if(distance<800)
			{
				find.isAddPoint=true;
				find.findLocation=i;
				find.alarmRecord=i;
				find.currAlarmNum=true;
				find.preDistance=distance;
				dDistance=distance;
				return;
			}
		}
		
	}
	// 无当前报警点时在区内搜索报警点，否则判断当前报警点是否已解除
	void AlarmComp(GPS_RECORD currGPS,int nStart)
	{
	GPS_RECORD compGPS=new GPS_RECORD();
		int preArea;
		double dLat,floatAngle;
		if(!find.currAlarmNum)		
		{
			bInDirection=false;
			getRecordFromFile(compGPS,nStart);

			int searchDirection;
			// Scans forward for headings below 180 and backward otherwise, and stays within the
			// start record's area.
			if(currGPS.nAngle<180)
				searchDirection=1;
			else
				searchDirection=-1;
			preArea=getArea(compGPS);
			while(getArea(compGPS)==preArea)
			{
				double decreaseLo=compGPS.nLongitude/100000.0-currGPS.nLongitude/100000.0;
				double decreaseLa=compGPS.nLatitude/100000.0-currGPS.nLatitude/100000.0;
				int decreaseAngle;
	
				// Heading 361 marks a record with no direction; it is treated as 5 degrees off the
				// current heading.
				if(361==compGPS.nAngle)
					compGPS.nAngle=(currGPS.nAngle+5)%360;
				decreaseAngle=Math.abs(currGPS.nAngle-compGPS.nAngle);
				if(decreaseAngle>180)
				decreaseAngle=360-decreaseAngle;
				
				// A record more than 0.04 degrees of longitude ahead in the scan direction ends
				// the scan.
				if(Math.abs(decreaseLo)>0.04)
				{
					if(searchDirection*decreaseLo>0)
						break;
					
				}
				else if(Math.abs(decreaseLa)<0.04)
				{
					if(decreaseAngle<20)
					{
						double distance,oppositeAngle;
						int deOppositeAngle;
					dLat=nToD(currGPS.nLatitude);
					floatAngle=2*dLat*PI_VALUE/360.0;
					decreaseLo=(111.413*Math.cos(floatAngle)-0.094*Math.cos(3*floatAngle))*decreaseLo*1000;
					decreaseLa=(111.133-0.559*Math.cos(2*floatAngle))*decreaseLa*1000;
					distance=Math.sqrt(decreaseLa*decreaseLa+decreaseLo*decreaseLo);
					// Bearing from the current fix to the record, clockwise from north: 100 m east
					// and 100 m north gives atan(1), that is 45 degrees, and southward differences
					// add 180.
					if(decreaseLa==0)
						oppositeAngle=decreaseLo<0?-PI_VALUE/2:PI_VALUE/2;
					else
						oppositeAngle=Math.atan(decreaseLo/decreaseLa);
					
					
					if(decreaseLa>=0)
					{
						if(oppositeAngle<0)
							oppositeAngle=oppositeAngle+2*PI_VALUE;
					}
					else
						oppositeAngle+=PI_VALUE;
					oppositeAngle=oppositeAngle/2/PI_VALUE*360;
					
					deOppositeAngle=Math.abs((int)oppositeAngle-compGPS.nAngle);
					if(deOppositeAngle>180)
						deOppositeAngle=360-deOppositeAngle;
					// Bearing tolerance is 8 degrees up to 300 m, beyond that atan(40/distance),
					// about 5.7 degrees at 400 m.
					double dAngle=8;
					if(distance>300)
						dAngle=Math.atan(40/distance)/2/PI_VALUE*360;
					if(deOppositeAngle<dAngle)
					{
						double alarmDistance;
						if(compGPS.shSpeed/10<7)
							alarmDistance = dAlarmDistanceL;
						else
							alarmDistance = dAlarmDistanceH;
						
						// After the first match sets currAlarmNum, later matches must be closer
						// than preDistance, so the nearest record found in the scan wins.
						if(distance<(find.currAlarmNum? find.preDistance:alarmDistance))
						{
						find.isAddPoint=false;
						find.findLocation=nStart;
						find.alarmRecord=find.findLocation;
						find.currAlarmNum=true;
						find.preDistance=distance;
						dDistance=distance;
						}
					
					}
			}
		}
		// Stops at either end of the record file.
		if(searchDirection==-1&&nStart>0||searchDirection==1&&nStart<getRecordFileCount()-1)
		{
		nStart=nStart+searchDirection;
		getRecordFromFile(compGPS, nStart);
		}
		else
			break;
		
		
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
		return;
	}
	// Tracking branch for the active alarm point, read from whichever file it came from.
	if(!find.isAddPoint)
	{
		Log.d("find.isAddpoint...................","false");
		getRecordFromFile(compGPS, find.alarmRecord);
	}
	else
	{
		Log.d("find.isAddpoint...................","true");
		getAddPointRecordFromFile(compGPS, find.alarmRecord);
	}
	double decreaseLo=nToD(compGPS.nLongitude)-nToD(currGPS.nLongitude);
	double decreaseLa=nToD(compGPS.nLatitude)-nToD(currGPS.nLatitude);
	int deAngle,deOppositeAngle;
	double oppositeAngle;
	if(compGPS.nAngle==361)
		deAngle=5;
	else deAngle=Math.abs(currGPS.nAngle-compGPS.nAngle);
	if(deAngle>180)
		deAngle=360-deAngle;
	dLat=nToD(currGPS.nLatitude);
	floatAngle=2*dLat*PI_VALUE/360.0;
	decreaseLo=(111.413*Math.cos(floatAngle)-0.094*Math.cos(3*floatAngle))*decreaseLo*1000;
	decreaseLa=(111.133-0.559*Math.cos(2*floatAngle))*decreaseLa*1000;
	double distance=Math.sqrt(decreaseLa*decreaseLa+decreaseLo*decreaseLo);
	dDistance=distance;
	// A negative preDistance marks that the previous check found the record's bearing more than 90
	// degrees from its heading.
	if(bInDirection)
		find.preDistance=-distance;
	else
		find.preDistance=distance;
	if(decreaseLa==0)
		oppositeAngle=decreaseLo<0?-PI_VALUE/2:PI_VALUE/2;
	else
		oppositeAngle=Math.atan(decreaseLo/decreaseLa);
	

	if(decreaseLa>=0)
	{
		if(oppositeAngle<0)
			oppositeAngle=oppositeAngle+2*PI_VALUE;
	}
	else
		oppositeAngle+=PI_VALUE;
	oppositeAngle=oppositeAngle/2/PI_VALUE*360;
	
	deOppositeAngle=Math.abs((int)oppositeAngle-compGPS.nAngle);
	if(deOppositeAngle>180)
		deOppositeAngle=360-deOppositeAngle;
	double alarmDistance;
	double freeAlarmDistance;
	if(compGPS.shSpeed/10<7)
	{
		alarmDistance = dAlarmDistanceL;
		freeAlarmDistance = dFreeAlarmDistance + 10;
		if(compGPS.byType == 8)
			freeAlarmDistance = dFreeAlarmDistance + 20;
	}
	else
	{
		alarmDistance = dAlarmDistanceH;
		freeAlarmDistance = dFreeAlarmDistance + 10;
		if(compGPS.byType == 8)
			freeAlarmDistance = dFreeAlarmDistance + 20;
	}
	
	// Release when past the margin and either the heading differs by more than 30 degrees or the
	// point is behind, or when beyond 1.2 times the alarm radius, which is 600 or 1200 m.
	if(distance>freeAlarmDistance&&(deAngle>30||deOppositeAngle>90)||distance>1.2*alarmDistance) 		    
	{
		find.findLocation=find.alarmRecord;
		find.currAlarmNum=false;
	}
	if(deOppositeAngle>90)
		bInDirection=true;
	else
		bInDirection=false;
	
	
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Rows are tenths of a degree of latitude and columns whole degrees of longitude: latitude
	 * 3012345 (30.12345) and longitude 12012345 (120.12345) give 301 + 120000 = 120301.
	 */
	public static int getArea(GPS_RECORD GpsRecord)    				//获取gps区域坐标
	{
	int area;
	double dLatitude,dLongitude;			
	dLatitude=GpsRecord.nLatitude/100000.0;  	//转化为度
	dLongitude=GpsRecord.nLongitude/100000.0;
	
	
	area=(int)(dLatitude*10)+((int)dLongitude)*1000;
	
	return area;
	}

}
