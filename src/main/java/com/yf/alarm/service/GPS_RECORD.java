/*
 * One fix: coordinates in 1e-5 degrees, course in degrees, speed in km/h.
 */
package com.yf.alarm.service;

public class GPS_RECORD
{                    
    
    int nLatitude;
    int nLongitude;
    int nAngle;                      
    short shSpeed;
    byte byRetain;
    byte byType;
}
