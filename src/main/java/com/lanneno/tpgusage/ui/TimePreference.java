/*
 * Dialog preference that stores a time of day as an "hour:minute" string. It opens a TimePicker
 * filled from the persisted value and, on a positive close, persists the picked time and then
 * notifies the change listener.
 */
package com.lanneno.tpgusage.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import com.lanneno.tpgusage.R;

public class TimePreference extends DialogPreference {

	private static final String TAG = TimePreference.class.getSimpleName();

	private TimePicker mTimePicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mTimePicker = view.findViewById(R.id.time_picker);

		// Initialize time picker.
		mTimePicker.setCurrentHour(getHour());
		mTimePicker.setCurrentMinute(getMinute());
		// 24-hour display follows the device setting. The picker still returns the hour as 0–23.
		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mTimePicker
				.getContext()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			mTimePicker.clearFocus();
			saveHourMinute(mTimePicker.getCurrentHour(),
					mTimePicker.getCurrentMinute());
		}
	}

	private int getHour() {
		// Falls back to "8:00" when nothing is persisted. Both getters expect a colon, since
		// getMinute reads the part at index 1.
		String persistedString = getPersistedString("8:00");
		Log.d(TAG, "persistedString:" + persistedString);
		String hour = persistedString.split(":")[0];
		return Integer.parseInt(hour);
	}

	private int getMinute() {
		String persistedString = getPersistedString("8:00");
		String minute = persistedString.split(":")[1];
		return Integer.parseInt(minute);
	}

	private boolean saveHourMinute(int hour, int minute) {
		// Minutes are not zero-padded: 9 and 5 are stored as "9:5", which parseInt reads back as
		// 5.
		String persistedString = "" + hour + ":" + minute;
		Log.d(TAG, "save to persistedString:" + persistedString);
		// The value is persisted before the listener is called, so a listener that reads
		// preferences sees the new time. It stays saved even if the listener returns false.
		persistString(persistedString);
		return callChangeListener(persistedString);
	}
}
