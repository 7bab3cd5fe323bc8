/*
 * Points the app's serial settings at FIFOs, starts AlarmService through Host, writes raw detector
 * bytes or NMEA sentences into them, and checks the sounds, toasts and broadcasts that follow. Two
 * tests call the sentence parser or doCompare directly, without starting the service. Each test
 * that starts the service stores its controller, so the After hook can destroy it.
 */
package com.yf.alarm.service;

import static com.yf.alarm.service.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yf.alarm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

/** The radar detector and the GPS receiver, on FIFOs that the settings name. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortsTest {
	/**
	 * Stays null in tests that never start the service, so stop() skips them.
	 */
	private ServiceController<AlarmService> controller;

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
			// Lets real time pass with the main looper running, so work posted by the service's
			// threads after destroy runs before the next test.
			pause(400);
		}
	}

	private static File fifo(String key) throws Exception {
		File fifo = new File(Files.createTempDirectory("serial").toFile(), "tty");
		// Needs a host mkfifo that exits with 0. The key prefix picks the port: an empty prefix
		// gives DEVICE and BAUDRATE for the radar detector, and "GPS_" gives the receiver's keys.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(key + "DEVICE", fifo.getPath()).putString(key + "BAUDRATE", "9600").commit();
		return fifo;
	}

	private static void write(OutputStream out, int... bytes) throws Exception {
		byte[] code = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low 8 bits, so 0xAA becomes the byte -86.
			code[i] = (byte) bytes[i];
		}
		out.write(code);		// one read's worth
	}

	private static int toastImage() {
		// Takes the first child of the latest toast's layout as its image and returns the
		// drawable's resource id. This throws if no toast has been shown.
		ImageView image = (ImageView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void radarDetectorConnectsThenShowsBandsAndLevels() throws Exception {
		File device = fifo("");
		controller = startService();
		SoundPool pool = loadSounds(controller.get());
		OutputStream radar = new FileOutputStream(device);

		write(radar, 0xAA, 0x50);		// handshake, which is a K band code as well
		await(() -> played(pool, R.raw.connect_ok));
		await(() -> played(pool, R.raw.k));
		pause(4500);					// the K image toast is gone

		write(radar, 0xAA, 0x58);
		await(() -> played(pool, R.raw.ka));
		assertEquals(R.drawable.ka, toastImage());
		// A single Ka code plays the band sound but not yet the level sound.
		assertFalse(played(pool, R.raw.low));
		pause(1300);
		write(radar, 0xAA, 0x58);		// again while the image stands
		await(() -> played(pool, R.raw.low));
		pause(3500);

		// After alarm mode 2 is set, La codes still show the La image, but neither the band sound
		// nor the level sound plays, even when the code is repeated.
		send(new Intent("yf.intent.action.alarmModeService").putExtra("AlarmMode", 2));
		write(radar, 0xAA, 0x80);
		await(() -> toastImage() == R.drawable.la);
		pause(1300);
		write(radar, 0xAA, 0x80);
		pause(1500);
		assertFalse(played(pool, R.raw.la));
		assertFalse(played(pool, R.raw.middle));
	}

	@Test
	public void withoutSettingsTheServiceReportsAndRunsOn() {
		controller = startService();
		// Without device settings, the service shows the configuration error but still builds
		// mStartAlarm and leaves gpsCom null.
		assertTrue(ShadowToast.showedToast(app().getString(R.string.error_configuration)));
		assertNotNull(controller.get().mStartAlarm);
		assertNull(controller.get().gpsCom);
	}

	private static String gprmc(GPS_RECORD point, double kmh, double course) {
		// Adds half a unit of the record's 1e-5 degree scale, as Host.drive does. The format
		// writes ddmm.mmmm and converts km/h to knots: 60 km/h becomes 32.40 knots.
		double lat = point.nLatitude / 100000.0 + 0.000005, lon = point.nLongitude / 100000.0 + 0.000005;
		return String.format(Locale.US, "$GPRMC,120000.00,A,%02d%07.4f,N,%03d%07.4f,E,%.2f,%.1f,161226,,,A*00\r\n",
				(int) lat, (lat - (int) lat) * 60, (int) lon, (lon - (int) lon) * 60, kmh / 1.852, course);
	}

	@Test
	public void gpsReceiverSentencesRaiseTheCameraAlarm() throws Exception {
		File device = fifo("GPS_");
		controller = startService();
		AlarmService service = controller.get();
		SoundPool pool = loadSounds(service);
		GPS_RECORD[] drive = shippedDrive();
		OutputStream gps = new FileOutputStream(device);

		gps.write("$GPRMC,,V,,,,,,,,,,N*53\r\n".getBytes());		// no fix yet
		// The void sentence only starts the engine, so the test waits for it before sending a fix.
		await(() -> service.gpsCom.startAlarm != null);
		gps.write(gprmc(drive[8], 60, 75).getBytes());
		await(() -> sent("yf.intent.action.ALARM").stream().anyMatch(i -> i.getIntExtra("limitspeed", 0) == 60));
		assertTrue(played(pool, R.raw.gd_60));
	}

	@Test
	public void sentencesParseAcrossReadsAfterNoise() throws Exception {
		// The parser is built directly here, so the first-start copy never runs and the data files
		// are copied by hand.
		ext("destData").mkdirs();
		for (String name : new String[] { "GpsRecord.dat", "GpsRecordIndex.dat", "AddPointRecord.dat" }) {
			CopyRes.copyFile(app(), "destData/" + name, ext("destData/" + name).getPath());
		}
		GPSReadFromCom com = new GPSReadFromCom(app(), new Handler());
		byte[] first = "noise$GPRMC,1,A,2232.1200,N,11400.6000,E,10.0,75.0,,\n".getBytes();
		com.onDataReceived(first, first.length);		// starts the engine only
		assertNotNull(com.startAlarm);

		String sentence = "xx$GPRMC,120000.00,A,3112.3456,N,12130.0000,E,54.0,359.9,161226,,,A*00\r\n";
		// The cut falls inside the latitude, so no record is parsed yet and nLatitude stays 0.
		com.onDataReceived(sentence.substring(0, 30).getBytes(), 30);
		assertEquals(0, com.startAlarm.Gps_record.nLatitude);
		com.onDataReceived(sentence.substring(30).getBytes(), sentence.length() - 30);
		GPS_RECORD record = com.startAlarm.Gps_record;
		com.startAlarm.stopAlarm();
		assertEquals(3120576, record.nLatitude, 1);		// 31 + 12.3456 / 60 degrees
		// 121 + 30/60 gives 121.5 degrees, which is 12150000.
		assertEquals(12150000, record.nLongitude, 1);
		// 54 knots × 1.852 = 100.008, which is truncated to 100. The course 359.9 likewise becomes
		// 359.
		assertEquals(100, record.shSpeed);				// knots to km/h
		assertEquals(359, record.nAngle);
	}

	@Test
	public void bandCodesCountOnlyAfterAa() {
		AlarmService service = Robolectric.buildService(AlarmService.class).get();
		// A band code counts only after an 0xAA byte; a code before it, or with no 0xAA at all,
		// gives -1.
		assertEquals(-1, service.doCompare(new byte[] { 0x58, (byte) 0xAA }));
		assertEquals(-1, service.doCompare(new byte[] { 0x50, 0x58, 0x5B }));
		assertEquals(3, service.doCompare(new byte[] { (byte) 0xAA, 0x00, (byte) 0xAA, 0x5B }));
		assertEquals(2, service.doCompare(new byte[] { 0x11, (byte) 0xAA, 0x59 }));
	}
}
