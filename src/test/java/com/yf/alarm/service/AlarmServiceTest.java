/*
 * Robolectric tests of AlarmService. Each test starts the service, plays records from the shipped
 * drive to it as location fixes, and sends it the broadcasts the screens would send. The tests
 * then check what it broadcasts, the sounds it plays, the files it writes and the preferences it
 * saves. Several tests reach into the service's fields, such as the engine, the highest speed and
 * the mileage.
 */
package com.yf.alarm.service;

import static com.yf.alarm.service.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.media.SoundPool;

import com.yf.alarm.R;
import com.yf.alarm.host.LegacyGpsShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;

/** The service's jobs, from its start, driven by fixes and the broadcasts other parts send. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	private ServiceController<AlarmService> controller;

	@After
	public void stop() {
		// Stays null in tests that build their own service, which destroy it themselves.
		if (controller != null) {
			controller.destroy();
			pause(400);		// the engine's last round ends in this test
		}
	}

	@Test
	public void firstStartCopiesTheDatabaseLoadsSoundsAndRebroadcastsTheMode() throws Exception {
		app().getSharedPreferences("common", 0).edit().putInt("AlarmMode", 2).commit();
		// The first start copies four data files to external storage. The shipped camera file
		// holds 5 records.
		controller = startService();
		for (String name : new String[] { "GpsRecord.dat", "GpsRecordIndex.dat", "CarRecord.dat", "AddPointRecord.dat" }) {
			assertTrue(name, ext("destData/" + name).exists());
		}
		assertEquals(5, records("destData/GpsRecord.dat").length);
		loadSounds(controller.get());

		// A start command rebroadcasts the saved alarm mode, here 2, for the main screen.
		controller.startCommand(0, 1);
		assertEquals(2, sent("yf.intent.action.alarmMode").get(0).getIntExtra("AlarmMode", 0));

		// A second start keeps what is on storage.
		controller.destroy();
		// "kept" is 4 bytes long, so a length of 4 after the restart shows the copy did not
		// overwrite the existing file.
		new FileWriter(ext("destData/AddPointRecord.dat")).append("kept").close();
		controller = startService();
		assertEquals(4, ext("destData/AddPointRecord.dat").length());
	}

	@Test
	public void fixesAlongTheDriveAlarmThenCountDownThenRelease() throws Exception {
		controller = startService();
		SoundPool pool = loadSounds(controller.get());
		GPS_RECORD[] drive = shippedDrive();

		// drive() sends a shipped record as a fix with the given speed in km/h and bearing in
		// degrees.
		drive(drive[8], 60, 75);		// 390 m before the fixed 60 camera
		await(() -> sent("yf.intent.action.ALARM").size() == 1);
		Intent alarm = sent("yf.intent.action.ALARM").get(0);
		assertEquals(60, alarm.getIntExtra("limitspeed", 0));
		// The camera's limit of 60 and type 5 travel as extras of the ALARM broadcast.
		assertEquals(5, alarm.getIntExtra("alarmType", 0));
		assertTrue(played(pool, R.raw.gd_60));

		drive(drive[12], 60, 75);
		// Moving closer only sends DISTANCE updates, here below 200 m; the alarm stays open.
		await(() -> sent("yf.intent.action.DISTANCE").stream()
				.anyMatch(i -> i.getIntExtra("distance", 0) < 200));
		assertTrue(sent("yf.intent.action.CLOSEALARM").isEmpty());

		drive(drive[17], 60, 75);		// past it
		await(() -> sent("yf.intent.action.CLOSEALARM").size() == 1);
		assertTrue(played(pool, R.raw.ding));
	}

	@Test
	public void alarmModeOneAlarmsOnlyAtTheLimitAndModeTwoStaysSilent() throws Exception {
		controller = startService();
		AlarmService service = controller.get();
		SoundPool pool = loadSounds(service);
		GPS_RECORD[] drive = shippedDrive();

		// A mode change is both saved to preferences and rebroadcast to the screens.
		send(new Intent("yf.intent.action.alarmModeService").putExtra("AlarmMode", 1));
		assertEquals(1, app().getSharedPreferences("common", 0).getInt("AlarmMode", 0));
		assertEquals(1, sent("yf.intent.action.alarmMode").get(0).getIntExtra("AlarmMode", 0));

		// In mode 1, 40 km/h is under the 60 limit, so the camera is found but no ALARM is sent.
		drive(drive[8], 40, 75);
		awaitCamera(service);
		assertTrue(sent("yf.intent.action.ALARM").isEmpty());

		// Status 0 starts a new engine, which forgets the camera already tracked so the same one
		// can alarm again.
		send(new Intent(AlarmService.mActionAlarmStatus).putExtra("status", 0));	// a new engine
		drive(drive[9], 100, 75);
		await(() -> sent("yf.intent.action.ALARM").size() == 1);
		assertTrue(played(pool, R.raw.gd_60));

		send(new Intent("yf.intent.action.alarmModeService").putExtra("AlarmMode", 2));
		send(new Intent(AlarmService.mActionAlarmStatus).putExtra("status", 0));
		// Clearing the sound record lets the next check see only what mode 2 plays.
		shadowOf(pool).clearPlayed();
		drive(drive[10], 100, 75);
		awaitCamera(service);
		// In mode 2 the count stays at 1 even at 100 km/h and no voice plays, though the camera is
		// found.
		assertEquals(1, sent("yf.intent.action.ALARM").size());
		assertFalse(played(pool, R.raw.gd_60));
	}

	/** Waits until the engine has found a camera and told the service. */
	private static void awaitCamera(AlarmService service) {
		// Waits for the engine's flag that a camera is tracked, then 400 ms for the service to act
		// on it.
		await(() -> service.mStartAlarm.dealRecord.find.currAlarmNum);
		pause(400);
	}

	@Test
	public void alarmControlReplaysTheDriveAndStopsAndRestartsTheEngine() throws Exception {
		controller = startService();
		AlarmService service = controller.get();
		loadSounds(service);

		// Status 2 replays the shipped drive. Its first record comes out as location_lat and
		// location_lon broadcasts and reaches the 60 camera.
		send(new Intent(AlarmService.mActionAlarmStatus).putExtra("status", 2));
		await(() -> sent("yf.intent.action.ALARM").size() == 1);
		assertEquals(60, sent("yf.intent.action.ALARM").get(0).getIntExtra("limitspeed", 0));
		assertEquals(shippedDrive()[0].nLatitude, sent("location_lat").get(0).getIntExtra("location_lat", 0));
		assertEquals(shippedDrive()[0].nLongitude, sent("location_lon").get(0).getIntExtra("location_lon", 0));

		// Status 3 stops the replay: the count of location broadcasts does not grow over a further
		// 400 ms.
		send(new Intent(AlarmService.mActionAlarmStatus).putExtra("status", 3));
		pause(400);
		int replayed = sent("location_lat").size();
		pause(400);
		assertEquals(replayed, sent("location_lat").size());

		StartAlarm engine = service.mStartAlarm;
		// Status 1 stops the engine and clears the service's reference to it; status 0 then
		// creates a new, running engine.
		send(new Intent(AlarmService.mActionAlarmStatus).putExtra("status", 1));
		assertNull(service.mStartAlarm);
		assertTrue(engine.mIsStop);
		send(new Intent(AlarmService.mActionAlarmStatus).putExtra("status", 0));
		assertNotNull(service.mStartAlarm);
		assertFalse(service.mStartAlarm.mIsStop);
	}

	@Test
	public void fixesAreLoggedAndKeepMileageAndHighestSpeed() throws Exception {
		controller = startService();
		AlarmService service = controller.get();
		// A satellite status broadcast is sent even before any fix.
		await(() -> !sent("yf.intent.action.STATELLITE_STATUS").isEmpty());	// no fix yet

		GPS_RECORD[] drive = shippedDrive();
		drive(drive[100], 72, 75);
		// Each fix is appended to CarRecord.dat. Highest speed and mileage are kept as strings,
		// and about 55 m lie between records 100 and 101.
		drive(drive[101], 90, 75);
		GPS_RECORD[] log = records("CarRecordData/CarRecord.dat");
		GPS_RECORD last = log[log.length - 1];
		assertEquals(drive[101].nLatitude, last.nLatitude);
		assertEquals(drive[101].nLongitude, last.nLongitude);
		assertEquals(90, last.shSpeed);
		assertEquals(75, last.nAngle);
		assertEquals("90", service.mHighestSpeed);
		assertEquals(55, Integer.parseInt(service.mMileage), 1);

		// keep_service "yes" writes the highest speed and mileage to the "common" preferences.
		send(new Intent(AlarmService.mActionService).putExtra("keep_service", "yes"));
		assertEquals("90", app().getSharedPreferences("common", 0).getString("HSpeed", ""));
		assertEquals(service.mMileage, app().getSharedPreferences("common", 0).getString("Mileage", ""));

		// The synthetic drive: 370 points, 55.6 m apart on bearing 75.
		ext("CarRecordData/CarRecord.dat").delete();
		service.mStartAlarm.getTestGpsData();
		GPS_RECORD[] test = records("CarRecordData/CarRecord.dat");
		assertEquals(370, test.length);
		// The difference over 100 steps is turned from degrees times 100000 into metres with the
		// test's metres-per-degree figures, then divided by 100 to give one step.
		double north = (test[200].nLatitude - test[100].nLatitude) / 100000.0 * 110738 / 100;
		double east = (test[200].nLongitude - test[100].nLongitude) / 100000.0 * 102869 / 100;
		assertEquals(55.6, Math.hypot(north, east), 0.5);
		// atan2(east, north) gives a compass bearing, clockwise from north, to compare with 75.
		assertEquals(75, Math.toDegrees(Math.atan2(east, north)), 0.5);
	}

	@Test
	public void addedPointIsCapturedWrittenAndAlarmed() throws Exception {
		controller = startService();
		SoundPool pool = loadSounds(controller.get());
		GPS_RECORD[] drive = shippedDrive();

		int toasts = ShadowToast.shownToastCount();
		// Without a fix, both the add-point button and the status request only show a no_location
		// toast, two toasts in all.
		send(new Intent("yf.intent.action.addpointbutton"));
		assertEquals(app().getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
		send(new Intent("yf.intent.action.addpointstatus"));
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(app().getString(R.string.no_location), ShadowToast.getTextOfLatestToast());

		LegacyGpsShadow.of(locationManager()).satellites(8, 6);
		new FileWriter(ext("destData/Record.mp3")).append("voice").close();
		// The button arms a capture that the next fix completes. The point is written to
		// AddPointRecord.dat and Record.mp3 is renamed Record0.mp3.
		send(new Intent("yf.intent.action.addpointbutton"));
		drive(drive[330], 50, 75);
		assertEquals(drive[330].nLatitude, records("destData/AddPointRecord.dat")[0].nLatitude);
		assertTrue(ext("destData/Record0.mp3").exists());
		// The car stands on the new point, so the point alarms at once.
		await(() -> sent("yf.intent.action.addpointAlarm").size() == 1);	// standing on it

		send(new Intent("yf.intent.action.addpointstatus"));
		assertEquals(app().getString(R.string.vol_complete), ShadowToast.getTextOfLatestToast());
		// After a status request, the "Record" preferences hold an entry under key "0".
		assertNotNull(app().getSharedPreferences("Record", 0).getString("0", null));
		assertEquals(drive[330].nLongitude, records("destData/AddPointRecord.dat")[1].nLongitude);

		// Moving away closes the point's alarm with the ding, and coming back alarms it again.
		drive(drive[333], 50, 75);		// leaving it
		await(() -> sent("yf.intent.action.addpointCloseAlarm").size() == 1);
		assertTrue(played(pool, R.raw.ding));
		drive(drive[325], 50, 75);		// driving back to it
		await(() -> sent("yf.intent.action.addpointAlarm").size() == 2);
		String voice = ext("destData/Record0.mp3").getPath();
		// The recorded voice plays from the external sound pool once its load is reported
		// complete.
		shadowOf(AlarmService.MSoundPoolExtern).notifyPathLoaded(voice, true);
		assertTrue(shadowOf(AlarmService.MSoundPoolExtern).wasPathPlayed(voice));
	}

	@Test
	public void leavingSavesAndShowsOrDropsTheNotification() throws Exception {
		controller = startService();
		AlarmService service = controller.get();
		service.mHighestSpeed = "88";
		service.mMileage = "4321";
		// "yes" saves the values and puts the service in the foreground with a notification.
		// "show" drops the foreground and "backstage" restores it.
		send(new Intent(AlarmService.mActionService).putExtra("keep_service", "yes"));
		assertEquals("88", app().getSharedPreferences("common", 0).getString("HSpeed", ""));
		assertEquals("4321", app().getSharedPreferences("common", 0).getString("Mileage", ""));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		send(new Intent(AlarmService.mActionService).putExtra("keep_service", "show"));
		assertTrue(shadowOf(service).isForegroundStopped());
		send(new Intent(AlarmService.mActionService).putExtra("keep_service", "backstage"));
		assertFalse(shadowOf(service).isForegroundStopped());

		service.mMileage = "5000";
		StartAlarm engine = service.mStartAlarm;
		// "no" saves the mileage, drops the foreground, stops the engine and stops the service.
		send(new Intent(AlarmService.mActionService).putExtra("keep_service", "no"));
		assertEquals("5000", app().getSharedPreferences("common", 0).getString("Mileage", ""));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(engine.mIsStop);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void settingsResetHighestSpeedAndSetMileage() throws Exception {
		controller = startService();
		AlarmService service = controller.get();
		service.mHighestSpeed = "120";
		send(new Intent("yf.intent.action.setting").putExtra("settingItem", 2));
		assertEquals("0", service.mHighestSpeed);
		// A mileage of "1.5" km is stored as "1500" metres. A later start command saves it to
		// preferences.
		send(new Intent("yf.intent.action.setting").putExtra("settingItem", 3).putExtra("mileage", "1.5"));
		assertEquals("1500", service.mMileage);
		controller.startCommand(0, 1);
		assertEquals("1500", app().getSharedPreferences("common", 0).getString("Mileage", ""));
	}

	@Test
	public void screenOffAndOnRemoveAndAddTheGpsModuleListeners() throws Exception {
		controller = startService();
		GPS_RECORD[] drive = shippedDrive();
		// One fix adds two records, one from each listener.
		drive(drive[50], 60, 75);
		int logged = records("CarRecordData/CarRecord.dat").length;
		assertEquals(2, logged);		// the service's own listener and GPSModule's

		// Screen off removes one listener, so a fix adds one record. Screen on adds it back, so
		// the next fix adds two.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		drive(drive[51], 60, 75);
		assertEquals(logged + 1, records("CarRecordData/CarRecord.dat").length);
		send(new Intent(Intent.ACTION_SCREEN_ON));
		drive(drive[52], 60, 75);
		assertEquals(logged + 3, records("CarRecordData/CarRecord.dat").length);
	}

	@Test
	public void destroyingEndsTheThreadsAndLeavesGpsClosed() throws Exception {
		// The listener count is taken first, so the check below counts only what this service
		// leaves behind.
		int listening = shadowOf(locationManager()).getGpsStatusListeners().size();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ServiceController<AlarmService> once = Robolectric.buildService(AlarmService.class).create();
		// Both threads are read by reflection before destroy, so the test can check afterwards
		// that they ended.
		Thread status = ReflectionHelpers.getField(once.get(), "threadRefesh");
		Thread retry = ReflectionHelpers.getField(ReflectionHelpers.getField(once.get(), "mAlarmProcessModule"), "threadOpenGPS");
		once.destroy();
		// Enabling GPS after destroy checks that the retry thread does not reopen GPS once the
		// service has gone.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		pause(2500);		// past the retry's 2 s
		assertEquals(listening + 1, shadowOf(locationManager()).getGpsStatusListeners().size());	// com.yf.common.Gps's only
		assertFalse(status.isAlive());
		assertFalse(retry.isAlive());
	}
}
