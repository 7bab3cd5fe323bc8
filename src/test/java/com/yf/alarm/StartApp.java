/*
 * Runs a cold launch the way the device does and prints the main screen a second later, asserting
 * nothing. The run fails only if a step throws, for example if the launch intent names a class
 * that is not AlarmMainActivity.
 */
package com.yf.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.yf.alarm.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the device does: the launcher intent opens AlarmMainActivity, the service
 * it asks for starts, and one second later the screen is printed.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The activity class comes from the package's own launch intent, so the test follows
		// whatever activity the manifest marks as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		AlarmMainActivity activity = (AlarmMainActivity) Robolectric
				.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Robolectric records the service the activity asked for but does not run it.
		Intent service = shadowOf(app).getNextStartedService();
		// So it is built from that same intent and taken through onCreate and onStartCommand, with
		// flags 0 and start id 1.
		Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
		// One second of the main looper's posted work runs before the screen is read.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("== " + activity.getTitle() + " (service " + service.getComponent().getShortClassName() + " started)");
		System.out.println("status:  " + text(activity, R.id.tevGpsStatus) + "  signal " + image(activity, R.id.tevGpsImage));
		System.out.println("speed:   " + image(activity, R.id.numLeft) + " " + image(activity, R.id.numMid) + " " + image(activity, R.id.numRight));
		System.out.println("heading: " + text(activity, R.id.tevDirect));
		System.out.println(text(activity, R.id.tevHighSpeed));
		System.out.println(text(activity, R.id.tevMileage));
		System.out.println("[" + text(activity, R.id.btnSetting) + "]");
	}

	private static String text(AlarmMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String image(AlarmMainActivity activity, int id) {
		Drawable drawable = ((ImageView) activity.findViewById(id)).getBackground();
		// Prints the resource entry name of the background rather than its numeric id, or "-" when
		// the view has no background.
		return drawable == null ? "-" : activity.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
	}
}
