package com.yf.alarm.service;

/**
 * A point given by longitude and latitude in degrees, with the radii that turn metres into
 * radians there.
 */
public class JWD {
	static double Rc = 6378137;		//赤道半径(米)
	static double Rj = 6356725;		//极半径(米)

	double m_Longitude, m_Latitude;
	double m_RadLo, m_RadLa;		//弧度
	double Ec;						//该纬度处的地球半径
	double Ed;						//该纬度圈的半径

	JWD(double longitude, double latitude) {
		m_Longitude = longitude;
		m_Latitude = latitude;
		m_RadLo = longitude * DealRecord.PI_VALUE / 180;
		m_RadLa = latitude * DealRecord.PI_VALUE / 180;
		Ec = Rj + (Rc - Rj) * (90 - m_Latitude) / 90;
		Ed = Ec * Math.cos(m_RadLa);
	}
}
