package com.yf.alarm.service;

public class SoundHelper {
	public static int[] TrafficLight = {
		R.raw.safety_5s,
		R.raw.safety_4s,
		R.raw.safety_3s,
		R.raw.safety_2s,
		R.raw.safety_1s,
		R.raw.safety_5s_dl,
		R.raw.safety_3s_dl,
		R.raw.safety_50,
		R.raw.safety_100,
		R.raw.safety_200
	};
	
	public static int[] Radar = {
		R.raw.radar_5s,
		R.raw.radar_4s,
		R.raw.radar_3s,
		R.raw.radar_2s,
		R.raw.radar_1s,
		R.raw.radar_5s_dl,
		R.raw.radar_3s_dl,
		R.raw.radar_50,
		R.raw.radar_100,
		R.raw.radar_200
	};
	public static int[] Fixed = {
		R.raw.fixed_5s,
		R.raw.fixed_4s,
		R.raw.fixed_3s,
		R.raw.fixed_2s,
		R.raw.fixed_1s,
		R.raw.fixed_5s_dl,
		R.raw.fixed_3s_dl,
		R.raw.fixed_50,
		R.raw.fixed_100,
		R.raw.fixed_200
	};
	public static int[] Flow = {
		R.raw.gf_5s,
		R.raw.gf_4s,
		R.raw.gf_3s,
		R.raw.gf_2s,
		R.raw.gf_1s,
		R.raw.gf_5s_dl,
		R.raw.gf_3s_dl,
		R.raw.gf_50,
		R.raw.gf_100,
		R.raw.gf_200
	};
	public static int ding = R.raw.ding;
	public static int GPS_Init = R.raw.gps_init;
	public static int GPS_Lost = R.raw.gps_lost;
	public static int GPS_Ok = R.raw.gps_ok;
	public static int DriveLongTime = R.raw.chaochang_dl;
	public static int OverSpeed = R.raw.chaosu;
	public static int RadarInfo = R.raw.radar_info;
	public static int SelfWaring = R.raw.safe_warning;
	public static int VoltageLess = R.raw.dianya_di;
	public static int ConnectOk = R.raw.connect;
	public static int ka_p = R.raw.kap;
	public static int k = R.raw.k;
	public static int ku = R.raw.ku;
	public static int la = R.raw.la;
	public static int x = R.raw.x;
	public static int low = R.raw.low;
	public static int mid = R.raw.mid;
	public static int hig = R.raw.hig;
	
}
