package com.yf.alarm.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host side: a device gives an app that targets SDK 17 the GpsStatus listeners it asks for;
 * Robolectric at SDK 35 refuses them. This keeps them, and satellites() plays a satellite
 * report to them as the GPS engine would.
 */
@Implements(LocationManager.class)
public class LegacyGpsShadow extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
	private GnssStatus status = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus gpsStatus) {
		return GpsStatus.create(status, 0);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return listeners;
	}

	/** A report of total satellites in view, the first used of them in the fix. */
	public void satellites(int total, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < total; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 10 * i, true, true,
					i < used, false, 0, false, 0);
		}
		status = builder.build();
		for (GpsStatus.Listener listener : listeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	public static LegacyGpsShadow of(LocationManager manager) {
		return (LegacyGpsShadow) org.robolectric.shadow.api.Shadow.extract(manager);
	}
}
