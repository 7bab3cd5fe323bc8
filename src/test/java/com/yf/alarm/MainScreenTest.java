/*
 * Robolectric tests of the main activity and the settings screen. They feed fake location fixes
 * and satellite reports through the location manager, then read back the text and background
 * images the views show. Broadcasts sent between the screens and the service are counted to check
 * what each action sends.
 */
package com.yf.alarm;

import static com.yf.alarm.service.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yf.alarm.host.LegacyGpsShadow;
import com.yf.alarm.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The screens: speedometer, settings, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * setup() takes the activity through create, start and resume, so its listeners are registered
	 * before any fix is simulated.
	 */
	private static AlarmMainActivity start() {
		return Robolectric.buildActivity(AlarmMainActivity.class).setup().get();
	}

	private static String text(AlarmMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource the view's background was created from, or 0 when there is none,
	 * so tests can compare it with R.drawable ids.
	 */
	private static int image(AlarmMainActivity activity, int id) {
		Drawable drawable = ((ImageView) activity.findViewById(id)).getBackground();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Runs one second of the main looper's posted work, after which the tests expect the saved
	 * highest speed and mileage on screen.
	 */
	private static void savedValuesShown() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Whether the signal image's blinking thread still runs, given time to end. */
	private static boolean blinking(AlarmMainActivity activity) throws InterruptedException {
		// The blinking thread is private, so it is read by reflection. join waits up to 1.5 s for
		// it to end before isAlive is checked.
		Thread blinker = ReflectionHelpers.getField(activity, "mGpsChangeImage");
		blinker.join(1500);
		return blinker.isAlive();
	}

	/**
	 * Longitude is fixed at 114.0, so only latitude moves the car, northward as it grows.
	 */
	private static void locate(double lat, double kmh, float bearing, float accuracy) {
		shadowOf(locationManager()).simulateLocation(fix(lat, 114.0, kmh, bearing, accuracy));
		pause(0);
	}

	@Test
	public void speedometerShowsFixesSatellitesAndSavedValues() throws Exception {
		// The saved mileage is in metres and shown as whole kilometres: 12950 shows as 12 km. The
		// 60 m fix later brings it to 13010, shown as 13 km.
		app().getSharedPreferences("common", 0).edit().putString("HSpeed", "50").putString("Mileage", "12950").commit();
		AlarmMainActivity activity = start();
		savedValuesShown();
		assertEquals("Highest speed: 50 km/h", text(activity, R.id.tevHighSpeed));
		assertEquals("Mileage: 12 km", text(activity, R.id.tevMileage));

		// 8 satellites in view with 3 used gives no fix yet: the status reads as locating, the
		// left speed digit shows 0, and the signal image blinks.
		LegacyGpsShadow.of(locationManager()).satellites(8, 3);
		assertEquals(activity.getString(R.string.locationing), text(activity, R.id.tevGpsStatus));
		assertEquals(R.drawable.num0, image(activity, R.id.numLeft));
		await(() -> image(activity, R.id.tevGpsImage) == R.drawable.xh1);	// blinking

		double metre = 1 / 110738.0;
		// 123.1 km/h shows as the digits 1, 2, 3 and becomes the highest speed. A bearing of 30
		// lies in the north-east sector, between 22.6 and 67.5.
		locate(22.5, 123.1, 30, 10);
		assertEquals(activity.getString(R.string.location), text(activity, R.id.tevGpsStatus));
		assertEquals(R.drawable.num1, image(activity, R.id.numLeft));
		assertEquals(R.drawable.num2, image(activity, R.id.numMid));
		assertEquals(R.drawable.num3, image(activity, R.id.numRight));
		assertEquals(activity.getString(R.string.comapss_east_north), text(activity, R.id.tevDirect));
		assertEquals("Highest speed: 123 km/h", text(activity, R.id.tevHighSpeed));
		await(() -> image(activity, R.id.tevGpsImage) == R.drawable.xh4);	// settled
		// Once a fix has settled the signal image, a later satellite report must not leave the
		// blinking thread running.
		LegacyGpsShadow.of(locationManager()).satellites(8, 6);
		assertFalse(blinking(activity));

		// The first fix at 60 m north has 100 m accuracy and adds nothing. The same point at 10 m
		// accuracy then adds the 60 m, so the inaccurate fix did not move the point the distance
		// is measured from.
		locate(22.5 + 60 * metre, 80, 30, 100);	// too inaccurate to count
		assertEquals("Mileage: 12 km", text(activity, R.id.tevMileage));
		locate(22.5 + 60 * metre, 80, 30, 10);
		assertEquals("Mileage: 13 km", text(activity, R.id.tevMileage));
		// 80 km/h is below the 123 already reached, so the highest speed stays.
		assertEquals("Highest speed: 123 km/h", text(activity, R.id.tevHighSpeed));
	}

	@Test
	public void headingFallsInEightSectors() {
		AlarmMainActivity activity = start();
		// Each boundary bearing, such as 22.5 or 337.5, falls in the sector below it; only a
		// bearing past the boundary, such as 22.6, moves to the next one.
		float[] bearings = { 0, 22.5f, 22.6f, 67.5f, 67.6f, 112.5f, 157.5f, 202.5f, 247.5f, 292.5f, 337.5f, 337.6f };
		int[] texts = { R.string.comapss_north, R.string.comapss_north, R.string.comapss_east_north,
				R.string.comapss_east_north, R.string.comapss_east, R.string.comapss_east,
				R.string.comapss_east_south, R.string.comapss_south, R.string.comapss_west_south,
				R.string.comapss_west, R.string.comapss_west_north, R.string.comapss_north };
		for (int i = 0; i < bearings.length; i++) {
			locate(22.5, 50, bearings[i], 100);
			assertEquals("bearing " + bearings[i], activity.getString(texts[i]), text(activity, R.id.tevDirect));
		}
	}

	@Test
	public void gpsOffOpensTheLocationSettingsAndStartsAnyway() {
		// With GPS off the activity shows a toast and opens the system location settings. It still
		// starts AlarmService, the next service it asks for.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		assertEquals(app().getString(R.string.setting_gps_no_setting), ShadowToast.getTextOfLatestToast());
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertEquals(AlarmService.class.getName(), shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingsReachTheMainScreen() {
		// The saved values 99 and 5000 are replaced by the settings, which shows that the
		// broadcasts, not the saved preferences, set what the screen reads.
		app().getSharedPreferences("common", 0).edit().putString("HSpeed", "99").putString("Mileage", "5000").commit();
		AlarmMainActivity main = start();
		savedValuesShown();
		main.findViewById(R.id.btnSetting).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		// The settings activity is built from the intent the button really started, as a device
		// would open it.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.settinglayout);

		// Clicking with a null view at position 0 selects the highest-speed reset, whose broadcast
		// the main screen turns into 0 km/h.
		list.performItemClick(null, 0, 0);
		pause(0);
		assertEquals("Highest speed: 0 km/h", text(main, R.id.tevHighSpeed));

		list.performItemClick(null, 1, 1);
		// "12.5" km shows as 12 km, since only whole kilometres are displayed.
		enterOdometer("12.5");
		assertEquals("Mileage: 12 km", text(main, R.id.tevMileage));

		// The count of setting broadcasts is taken before an empty entry, which must not add one.
		int sent = sent(AlarmMainActivity.mActionSetting).size();
		list.performItemClick(null, 1, 1);
		enterOdometer("");
		assertEquals(sent, sent(AlarmMainActivity.mActionSetting).size());
	}

	/**
	 * Fills the field of the latest dialog and presses its OK button, then pauses so the broadcast
	 * reaches the main screen.
	 */
	private static void enterOdometer(String km) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_odometers)).setText(km);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause(0);
	}

	@Test
	public void leavingTellsTheService() throws Exception {
		ActivityController<AlarmMainActivity> controller = Robolectric.buildActivity(AlarmMainActivity.class).setup();
		// Each lifecycle step sends the service a keep_service value: "show" on resume,
		// "backstage" on pause.
		assertEquals("show", lastKeepService());
		// A report without a fix starts the blinking thread, so the test can check that destroying
		// the activity ends it.
		LegacyGpsShadow.of(locationManager()).satellites(8, 3);		// blinking until a fix
		controller.pause();
		assertEquals("backstage", lastKeepService());
		controller.resume();
		assertEquals("show", lastKeepService());

		controller.get().onBackPressed();
		// In the leave dialog the negative button sends "no" and the neutral button sends "yes";
		// both finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pause(0);
		assertEquals("no", lastKeepService());
		assertTrue(controller.get().isFinishing());
		controller.stop().destroy();
		assertFalse(blinking(controller.get()));

		AlarmMainActivity again = start();
		again.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		pause(0);
		assertEquals("yes", lastKeepService());
		assertTrue(again.isFinishing());
	}

	/**
	 * Returns the keep_service extra of the last broadcast to the service's action, and throws if
	 * none has been sent.
	 */
	private static String lastKeepService() {
		List<Intent> sent = sent(AlarmService.mActionService);
		return sent.get(sent.size() - 1).getStringExtra("keep_service");
	}
}
