/*
 * Plain data holder: five package-private fields, no methods or logic.
 */
package com.yf.alarm.service;

public class GPS_FIND_LOCA
{              
   int   findLocation;
   double  preDistance;
   boolean        isAddPoint;
   boolean        currAlarmNum;
   int          alarmRecord;
}
