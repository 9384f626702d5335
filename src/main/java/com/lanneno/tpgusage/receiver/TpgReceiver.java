/*
 * Handles broadcasts. On the alarm action it starts a usage refresh through SyncService, unless a
 * refresh is already marked as running; the sync-receiver action is only logged. The refreshing
 * flag and wake lock are set before the service intent goes out, so an alarm that arrives in the
 * meantime is skipped.
 */
package com.lanneno.tpgusage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanneno.tpgusage.service.ServiceContract;
import com.lanneno.tpgusage.service.SyncService;
import com.lanneno.tpgusage.util.Util;

import java.util.Calendar;

public class TpgReceiver extends BroadcastReceiver {
	private static final String TAG = TpgReceiver.class.getSimpleName();
	/**
	 * Built from the simple class name, so the value is "TpgReceiver.ACTION_ALARM"; an alarm
	 * intent must carry exactly this string to trigger a refresh.
	 */
	public static final String ACTION_ALARM = TAG + ".ACTION_ALARM";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Calendar now = Calendar.getInstance();
		String at = now.getTime().toString();
		Log.e(TAG, "TpgReceiver:OnReceiver got " + intent.getComponent().getClassName() + " action=" + action + "at=" + at);

		if (action.equals(ACTION_ALARM)) {
			// refresh usage
			if(Util.isRefreshing(context) == false) {
				// Setting the flag before starting the service is what lets a repeated alarm see a
				// refresh in progress and do nothing.
				Util.setRefreshing(context, true);
				Util.controlWakeLock(context, true);
				startRefresh(context);
			}
		} else if(action.equals(ServiceContract.SYNC_RECEIVER_ACTION)){

			Log.d(TAG, "TpgReceiver:OnReceiver got SYNC_RECEIVER_ACTION");
		}
	}
		
	private void startRefresh(Context context) {
		Log.e(TAG, "TpgReceiver:startRefresh");
		
		Intent intent = new Intent(context, SyncService.class);
		intent.setAction(ServiceContract.SYNC_SERVICE_ACTION);
		// The request is tagged with SYNC_USAGE_ALARAM so the service can tell it came from the
		// alarm path.
		intent.putExtra(ServiceContract.SERVICE_API_KEY, ServiceContract.SERVICE_API.SYNC_USAGE_ALARAM);
		context.startService(intent);
	}
	
}
