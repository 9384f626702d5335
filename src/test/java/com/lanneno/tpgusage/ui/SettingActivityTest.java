/*
 * Clicks rows of SettingActivity's preference screen by position and checks the shadow
 * AlarmManager and the tpginfo preferences. The first test turns the refresh switch on, picks a
 * new time in the TimePreference dialog, then turns the switch off. After each step it expects
 * exactly one daily RTC_WAKEUP alarm aimed at TpgReceiver at the chosen hour and minute, or no
 * alarm. The second test logs out while a HomeActivity is open and expects that activity finished,
 * the account status reset and the login form started.
 */
package com.lanneno.tpgusage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.receiver.TpgReceiver;
import com.lanneno.tpgusage.service.ServiceContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** The daily refresh alarm and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    // Rows of the preference screen, in the order of res/xml/preferences.xml.
    private static final int ROW_REFRESH_STATE = 0;
    private static final int ROW_REFRESH_TIME = 1;
    private static final int ROW_LOGOUT = 2;

    private static void click(SettingActivity settings, int row) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The row index is passed as both position and id, with a null parent and view, so the
        // click goes to the preference at that index.
        screen.onItemClick(null, null, row, row);
        // Idling the main looper runs work the click posted, such as showing the time dialog,
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads the scheduled alarms without taking them out of the queue.
    private static ShadowAlarmManager alarms(SettingActivity settings) {
        return shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
    }

    private static void assertDailyAlarmAt(SettingActivity settings, int hour, int minute) {
        // Exactly one alarm must exist, so a new time must replace the earlier alarm rather than
        // add a second.
        assertEquals(1, alarms(settings).getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms(settings).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // A trigger up to a minute before now still passes, which covers a chosen time in the
        // current minute.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis() - 60000);
        // The saved intent of the alarm's PendingIntent shows which receiver and action the alarm
        // fires.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TpgReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(TpgReceiver.ACTION_ALARM, intent.getAction());
    }

    @Test
    public void switchSetsDailyAlarmAndNewTimeReschedules() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // Before any time is chosen, the summary shows 9:00 in 12-hour form.
        assertEquals("9:00 AM", settings.findPreference("refresh_time").getSummary());

        click(settings, ROW_REFRESH_STATE);
        assertDailyAlarmAt(settings, 9, 0);

        click(settings, ROW_REFRESH_TIME);
        TimePreference time = (TimePreference) settings.findPreference("refresh_time");
        AlertDialog dialog = (AlertDialog) time.getDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // The picker takes the hour in 24-hour form, so 13 becomes 1 PM in the summary.
        picker.setCurrentHour(13);
        picker.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1:05 PM", time.getSummary());
        // The stored value is hour:minute with no zero padding, so 13:05 is saved as "13:5".
        assertEquals("13:5", time.getSharedPreferences().getString("refresh_time", null));
        assertDailyAlarmAt(settings, 13, 5);

        // A second click turns the switch off, and an empty queue means the alarm was cancelled.
        click(settings, ROW_REFRESH_STATE);
        assertNull(alarms(settings).peekNextScheduledAlarm());
    }

    @Test
    public void logoutFinishesHomeAndOpensLoginForm() {
        // HomeActivity is created first so that logging out has an open activity to finish.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        click(settings, ROW_LOGOUT);

        assertTrue(home.isFinishing());
        assertEquals(ServiceContract.PREFERENCE_ACCOUNT_STATUS_NOT_DONE,
                settings.getSharedPreferences("tpginfo", Context.MODE_PRIVATE)
                        .getString("account_status", null));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login button shows the form itself appears this time rather than a redirect, because
        // the account status is now not done.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.login));
    }
}
