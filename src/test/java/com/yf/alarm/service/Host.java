package com.yf.alarm.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test side: what the device does around the app (fixes, time passing) and what the tests read back. */
public class Host {
	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Runs the main looper until the app's threads make the condition true. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	/** Lets real time pass while the main looper runs. */
	public static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Location fix(double lat, double lon, double kmh, float bearing, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed((float) (kmh / 3.6));
		location.setBearing(bearing);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A GPS fix at a point of the shipped drive. */
	public static void drive(GPS_RECORD point, double kmh, float bearing) {
		shadowOf(locationManager()).simulateLocation(fix(point.nLatitude / 100000.0 + 0.000005,
				point.nLongitude / 100000.0 + 0.000005, kmh, bearing, 5));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<Intent> sent(String action) {
		while (true) {
			List<Intent> intents = new ArrayList<Intent>();
			try {
				for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if (intent != null && action.equals(intent.getAction())) {
						intents.add(intent);
					}
				}
				return intents;
			} catch (ConcurrentModificationException e) {
				// the replay thread broadcasts while the list is read: read it again
			}
		}
	}

	public static void send(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static File ext(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static GPS_RECORD[] records(String path) throws Exception {
		RandomAccessObjectFile file = new RandomAccessObjectFile(ext(path).getPath(), "r");
		GPS_RECORD[] records = new GPS_RECORD[(int) file.getObjectNum()];
		for (int i = 0; i < records.length; i++) {
			records[i] = file.readObject();
		}
		file.close();
		return records;
	}

	/** The shipped drive, as the first start copies it out. */
	public static GPS_RECORD[] shippedDrive() throws Exception {
		return records("destData/CarRecord.dat");
	}

	/** Creates AlarmService in a fresh process and waits until both GPS modules listen. */
	public static ServiceController<AlarmService> startService() {
		ReflectionHelpers.setStaticField(AlarmService.class, "mAlarmStatus", 0);
		AlarmService.mGpsRecord = null;
		GPSModule.mFlag = 0;
		int listening = shadowOf(locationManager()).getGpsStatusListeners().size();
		ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class).create();
		await(() -> shadowOf(locationManager()).getGpsStatusListeners().size() == listening + 2);
		return controller;
	}

	/** Waits for the service to load its 31 sounds, then the sound pool reports them loaded. */
	public static SoundPool loadSounds(AlarmService service) {
		HashMap<Integer, Integer> ids = ReflectionHelpers.getField(service, "soundIDMap");
		await(() -> ids.size() == 31);
		SoundPool pool = ReflectionHelpers.getField(service, "mSoundPool");
		for (int resId : new ArrayList<Integer>(ids.keySet())) {
			shadowOf(pool).notifyResourceLoaded(resId, true);
		}
		return pool;
	}

	public static boolean played(SoundPool pool, int resId) {
		return shadowOf(pool).wasResourcePlayed(resId);
	}
}
