/*
 * Shows two fixed settings in a list and turns a tap into a broadcast. The first row sends setting
 * item 2 at once. The second row opens a dialog for a kilometre value and sends item 3 with that
 * text as the "mileage" extra. The tests expect the main screen and the service to act on both.
 */
package com.yf.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings list: clear the highest speed, set the odometer. Both are broadcast as
 * yf.intent.action.setting to the main screen and the service.
 */
public class SettingActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settinglayout);

		// Row order matters: the click handler treats position 0 as the highest-speed reset and
		// any other position as the odometer.
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		items.add(item(R.string.setting_clear_maxspeed, R.string.setting_clear_maxspeed_info));
		items.add(item(R.string.setting_clear_odometers, R.string.setting_clear_odometers_info));

		ListView list = (ListView) findViewById(R.id.settinglayout);
		// The "title" and "info" keys that item() puts in each map are bound, in this order, to
		// the title and info text views of each row.
		list.setAdapter(new SimpleAdapter(this, items, R.layout.settinglist,
				new String[] { "title", "info" }, new int[] { R.id.title, R.id.info }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					sendSetting(2, null);//最高速度清零
				} else {
					setOdometers();
				}
			}
		});
	}

	private HashMap<String, Object> item(int title, int info) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title", getText(title));
		map.put("info", getText(info));
		return map;
	}

	//设置里程(km)
	private void setOdometers() {
		// A new view is inflated on each call, so every dialog opens with an empty field.
		View view = getLayoutInflater().inflate(R.layout.set_odometers, null);
		final EditText etOdometers = (EditText) view.findViewById(R.id.et_odometers);
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_clear_odometers)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String mileage = etOdometers.getText().toString().trim();
						// Text that is only whitespace counts as empty and sends nothing. Any
						// other text goes out as typed, so reading it as a number is left to the
						// receivers.
						if (mileage.length() != 0) {
							sendSetting(3, mileage);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * settingItem selects the action. The mileage extra is added only when one is given, so the
	 * reset broadcast carries settingItem alone.
	 */
	private void sendSetting(int settingItem, String mileage) {
		Intent intent = new Intent(AlarmMainActivity.mActionSetting);
		intent.putExtra("settingItem", settingItem);
		if (mileage != null) {
			intent.putExtra("mileage", mileage);
		}
		sendBroadcast(intent);
	}
}
