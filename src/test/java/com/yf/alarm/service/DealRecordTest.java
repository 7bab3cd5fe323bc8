package com.yf.alarm.service;

import static com.yf.alarm.service.Host.ext;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The rules the camera alarm rests on, on a small database of its own. */
@RunWith(RobolectricTestRunner.class)
public class DealRecordTest {
	private static final double METRE = 1 / 110738.0;		// of latitude, here
	private DealRecord deal;

	private static GPS_RECORD record(double lat, double lon, int angle, int type, int speed) {
		GPS_RECORD record = new GPS_RECORD();
		record.nLatitude = (int) Math.round(lat * 100000);
		record.nLongitude = (int) Math.round(lon * 100000);
		record.nAngle = angle;
		record.byType = (byte) type;
		record.shSpeed = (short) speed;
		return record;
	}

	private static void write(String path, GPS_RECORD... records) throws Exception {
		RandomAccessObjectFile file = new RandomAccessObjectFile(ext(path).getPath(), "rw");
		for (GPS_RECORD record : records) {
			file.writeObject(record);
		}
		file.close();
	}

	@Before
	public void database() throws Exception {
		ext("destData").mkdirs();
		// Areas 114225 (22.5 to 22.6 N) and 114226, sorted by area, then longitude.
		write("destData/GpsRecord.dat",
				record(22.501, 114.3, 0, 5, 60),
				record(22.55, 114.5, 358, 5, 60),
				record(22.55, 114.6, 0, 8, 60),
				record(22.55, 114.7, 0, 5, 80),
				record(22.699, 114.3, 180, 5, 60));
		DataOutputStream index = new DataOutputStream(new FileOutputStream(ext("destData/GpsRecordIndex.dat")));
		index.writeInt(0);
		index.writeInt(4);
		index.writeInt(5);		// past the last area
		index.close();
		write("destData/AddPointRecord.dat", record(22.3995, 114.3, 0, 0, 50));
		deal = new DealRecord();
		deal.LoadRecordFile(ext("destData/GpsRecord.dat").getPath());
		deal.LoadAddPointRecordFile(ext("destData/AddPointRecord.dat").getPath());
	}

	private boolean alarms(double lat, double lon, int angle, int preAngle) {
		deal.preAngle = preAngle;
		deal.AlarmCalculate(record(lat, lon, angle, 0, 50));
		return deal.find.currAlarmNum;
	}

	@Test
	public void areasAndIndexLookupsAtTheEdgesOfTheFile() {
		assertEquals(121312, DealRecord.getArea(record(31.23456, 121.45678, 0, 0, 0)));
		assertEquals(114225, deal.nRecordStartArea);
		assertEquals(2, deal.nRecordNumArea);
		assertEquals(-1, deal.getIndexFromIndexFile(3));

		assertTrue(alarms(22.4995, 114.3, 0, 0));		// one area below: the first area's camera
		assertEquals(0, deal.find.findLocation);
		forget();
		assertTrue(alarms(22.7005, 114.3, 180, 180));	// one area above, heading south: read backwards from the end
		assertEquals(4, deal.find.findLocation);
		forget();
		assertTrue(alarms(22.399, 114.3, 0, 0));		// farther: only the added points
		assertTrue(deal.find.isAddPoint);
	}

	/** The engine forgets the alarm it tracks. */
	private void forget() {
		deal.find = new GPS_FIND_LOCA();
	}

	@Test
	public void headingsWrapAroundNorth() {
		assertTrue(alarms(22.548, 114.5, 3, 355));		// 3 against a 358 camera, 8 degrees of turn
		forget();
		assertFalse(alarms(22.548, 114.5, 3, 340));		// a turn of 23 degrees waits a round
	}

	/** Whether an alarm on the record ends with the car this far south of it and so headed. */
	private boolean released(int record, double metresSouth, int heading) {
		GPS_RECORD camera = new GPS_RECORD();
		deal.getRecordFromFile(camera, record);
		deal.find.currAlarmNum = true;
		deal.find.isAddPoint = false;
		deal.find.alarmRecord = record;
		deal.AlarmComp(record(camera.nLatitude / 100000.0 - metresSouth * METRE, camera.nLongitude / 100000.0, heading, 0, 50), 0);
		return !deal.find.currAlarmNum;
	}

	@Test
	public void releaseDistancesByTypeAndSpeed() {
		assertTrue(released(1, 35, 90));			// turned away past 30 m
		assertFalse(released(2, 35, 90));			// a traffic light holds to 40 m
		assertTrue(released(2, 45, 90));
		assertFalse(released(1, 35, 350));			// still heading to it
		assertTrue(released(0, 650, 0));			// a 60 limit warns from 500 m, ends past 600
		assertFalse(released(3, 650, 0));			// an 80 limit warns from 1000 m
		assertTrue(released(3, 1250, 0));
	}

	@Test
	public void recordsReadBackAsWritten() throws Exception {
		GPS_RECORD written = record(-33.86785, -151.20732, 361, 8, 120);
		written.byRetain = 7;
		write("destData/Round.dat", record(1, 2, 3, 4, 5), written);
		assertFalse(new String(Files.readAllBytes(ext("destData/Round.dat").toPath()), "ISO-8859-1")
				.contains(new String(RandomAccessObjectFile.int2bytes(written.nLatitude), "ISO-8859-1")));
		RandomAccessObjectFile file = new RandomAccessObjectFile(ext("destData/Round.dat").getPath(), "r");
		assertEquals(2, file.getObjectNum());
		file.seek(1);
		GPS_RECORD read = file.readObject();
		file.close();
		assertEquals(written.nLatitude, read.nLatitude);
		assertEquals(written.nLongitude, read.nLongitude);
		assertEquals(361, read.nAngle);
		assertEquals(120, read.shSpeed);
		assertEquals(8, read.byType);
		assertEquals(7, read.byRetain);
	}
}
