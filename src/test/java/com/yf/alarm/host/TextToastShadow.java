package com.yf.alarm.host;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host side: on a device a text toast of an app that targets SDK 17 carries its view (a
 * LinearLayout that AlarmService.checkPin adds an image to); Robolectric's makes none.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}
