/*
 * Preference screen that keeps a daily repeating alarm aimed at TpgReceiver in step with the
 * "refresh_state" switch and the "refresh_time" value, shows the chosen time as a 12-hour summary,
 * and handles logout. A change to either preference calls handleRefreshFlag, which either
 * schedules the alarm at the next occurrence of the stored time or cancels it. Both paths build
 * the PendingIntent from the same component, action and request code 0, so a cancel matches the
 * scheduled alarm. Logout broadcasts SYNC_LOGOUT locally, marks the account as not done in the
 * "tpginfo" preferences and switches to LoginActivity.
 */
package com.lanneno.tpgusage.ui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.receiver.TpgReceiver;
import com.lanneno.tpgusage.service.ServiceContract;

import java.util.Calendar;
import java.util.Date;

public class SettingActivity extends PreferenceActivity {
	private static final String TAG = SettingActivity.class.getSimpleName();

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Runs only on API levels above HONEYCOMB.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

		addPreferencesFromResource(R.xml.preferences);
		
		setRefreshFlag();
		setRefreshSummary();
		setLogout();
	}
	
	protected void setRefreshFlag(){
        Preference pr = findPreference("refresh_state");
        // The listener runs before the new value is stored, so handleRefreshFlag gets newValue
        // directly. Returning true lets the value be saved.
        pr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		
        		Boolean b = (Boolean)newValue;
        		
        		handleRefreshFlag(b);
        		
        		return true;
        	}
        });    		
	}
	
	protected void setLogout(){
        Preference pr = findPreference("logout");
        pr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference pr) {
        		doLogout();
        		return true;
        	}
        });    		
	}
	
	protected void doLogout(){
		// send logout broadcast.
		sendLogoutBroadcast();
		
		// clean login info in preference.
		SharedPreferences tpgPreference = getSharedPreferences("tpginfo",
	            Context.MODE_PRIVATE);
		SharedPreferences.Editor accountEditor = tpgPreference.edit();
		accountEditor.putString("account_status", "account_status_not_done");
		accountEditor.commit();
		
		// redirect to login activity.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void sendLogoutBroadcast() {

        Intent intent = new Intent("com.lanneno.tpgusage.ACTION_RECEIVER");
        intent.putExtra("service_api", ServiceContract.SERVICE_API.SYNC_LOGOUT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }	
	
	protected void handleRefreshFlag(boolean state){
		Log.d(TAG,"handleRefreshFlag state=" + state);
		
		if(state){
	        // Falls back to "9:00" when no time has been saved.
	        String refreshTime = getPreferenceManager().getSharedPreferences().getString("refresh_time", "9:00");
			// set refresh alarm
			setRefreshAlarm(refreshTime);
		} else {
			cancleRefreshAlarm(this);
		}
	}
	
	/**
	 * Turns "hour:minute" into 12-hour text. For example, "13:5" gives 13 and 5, the minute is
	 * padded to "05", the hour shows as 1, so the result is "1:05 PM". "0:30" gives "12:30 AM". A
	 * string without exactly one colon falls back to 9:00 and gives "9:00 AM".
	 */
	protected String getTimeString(String refreshTime){
		String summary="";
        int hour=9,minute=0;
        String[] items = refreshTime.split(":");
        if(items.length==2){
        	hour = Integer.parseInt(items[0]);
        	minute = Integer.parseInt(items[1]);
        }
        
        String strMinute;
        if(minute<10){
        	strMinute = "0" + minute;
        } else {
        	strMinute = "" + minute;
        }
        // 12-hour clock: 0 and 12 are shown as 12
        int displayHour = hour % 12 == 0 ? 12 : hour % 12;
        if(hour>=12){
        	summary = displayHour + ":" + strMinute + " PM";
        } else {
        	summary = displayHour + ":" + strMinute + " AM";
        }

        return summary;
	}
	
	protected void setRefreshSummary(){
        String refreshTime = getPreferenceManager().getSharedPreferences().getString("refresh_time", "9:00");
        
        String summary = getTimeString(refreshTime);
        
        Preference pr = findPreference("refresh_time");
        pr.setSummary(summary);
        pr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pr, Object value) {
				
				String summary = getTimeString((String)value);
				// TimePreference persists the new time before calling this listener, so
				// handleRefreshFlag reads the new "refresh_time". The current switch value decides
				// between rescheduling and cancelling.
				boolean state = getPreferenceManager().getSharedPreferences().getBoolean("refresh_state", false);
				Log.d(TAG,"onPreferenceChange new value:"+summary+", state="+state);
				pr.setSummary(summary);
				
				handleRefreshFlag(state);
				
				return true;
			}
        });
	}
	  
	private boolean cancleRefreshAlarm(Context c){
		
		AlarmManager am = (AlarmManager)c.getSystemService(ALARM_SERVICE);
    	Intent intent = new Intent(c,TpgReceiver.class);
    	// must match the alarm intent, including its action
    	intent.setAction(TpgReceiver.ACTION_ALARM);
    	// The same component, action, request code 0 and FLAG_UPDATE_CURRENT give a PendingIntent
    	// equal to the scheduled one, which AlarmManager.cancel needs to match.
    	PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
		return true;
	}
	
	private boolean setRefreshAlarm(String timeValue){
		boolean ret=false;
		if(timeValue != null){
			String[] items = timeValue.split(":");
			// Returns false for null input or for input without exactly one colon. In that case no
			// alarm is set.
			if(items.length==2){
				int hour = Integer.parseInt(items[0]);
				int minute = Integer.parseInt(items[1]);
				ret = setAlarmByCalendar(hour, minute, this);
			}
		}
		
		return ret;
	}
	
	private boolean setAlarmByCalendar(int hour, int minute, Context c) {
		
		Log.e(TAG,"setAlarmByCalendar hour="+hour+", minute="+minute);
		
		Calendar updateTime = Calendar.getInstance();
		Date dateNow = updateTime.getTime();
		Log.e(TAG,"setAlarmByCalendar now="+updateTime.getTime().toString());

		// Only the hour and minute are replaced, so seconds and milliseconds stay those of now.
		// For example, at 10:15:42 with "9:00", today's 9:00:42 is already past, so the first
		// alarm falls on tomorrow at 9:00:42.
		updateTime.set(Calendar.HOUR_OF_DAY, hour);
		updateTime.set(Calendar.MINUTE, minute);
		
		Date dateAlarm = updateTime.getTime();
		if(dateAlarm.before(dateNow)){
			updateTime.add(Calendar.DAY_OF_MONTH, 1);
		}

		String alaramTime = updateTime.getTime().toString();
		
    	Intent intent = new Intent(c,TpgReceiver.class);
    	intent.setAction(TpgReceiver.ACTION_ALARM);
    	PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long mtime = updateTime.getTimeInMillis();
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // Repeats every 24 hours. Setting it again with an equal PendingIntent replaces the
        // earlier alarm.
        am.setRepeating(AlarmManager.RTC_WAKEUP, mtime, DateUtils.DAY_IN_MILLIS, pi);

		Log.e(TAG,"setAlarmByCalendar mtime="+mtime+", date="+alaramTime);
		
        return true;
	}
	
	private boolean setAlarm(int hour, int minute, Context c) {
		Time nowTime = new Time();
		nowTime.setToNow();
		Time startTime = new Time(nowTime);
		startTime.hour=hour;
		startTime.minute=minute;
		
		long spanToStart = spanInMillis(nowTime, startTime);
		
    	Intent intent = new Intent(c,TpgReceiver.class);
    	intent.setAction(TpgReceiver.ACTION_ALARM);
    	PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long time = SystemClock.currentThreadTimeMillis() + spanToStart;
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);

		Log.d(TAG,"setAlarm time="+time);
        return true;
	}
	
    /**
     * @return the span in milliseconds between start and end
     */
    private long spanInMillis(Time start, Time end) {
        // A negative span means the end time is earlier in the day, so it wraps to the next day.
        // For example, start 10:00 and end 9:00 give -1 h, which becomes 23 h.
        long span = end.toMillis(true) - start.toMillis(true);
        if (span < 0) {
            span = DateUtils.DAY_IN_MILLIS - Math.abs(span);
        }
        return span;
    }	
	
}
