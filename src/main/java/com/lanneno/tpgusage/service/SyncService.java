/*
 * Each intent runs one sync and then sends a result broadcast; only for the SYNC_USAGE_ALARAM API
 * does it also clear the refreshing flag and the wake lock. sync() works through its steps in a
 * fixed order over one jsoup session: log in, read the plan list, read the charge list and usage
 * page of each kept plan, then write to the provider. mStatus is set before each step, so an
 * exception is reported against the step it came from. Nothing is written until every plan's usage
 * has been read, so a failure before store() leaves the old rows in place.
 */
package com.lanneno.tpgusage.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanneno.tpgusage.model.Charge;
import com.lanneno.tpgusage.model.Plan;
import com.lanneno.tpgusage.model.Usage;
import com.lanneno.tpgusage.provider.UsageContract;
import com.lanneno.tpgusage.service.ServiceContract.SERVICE_API;
import com.lanneno.tpgusage.service.ServiceContract.SERVICE_ERROR;
import com.lanneno.tpgusage.service.ServiceContract.SERVICE_STATUS;
import com.lanneno.tpgusage.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Logs into the member site with the stored account, downloads the supported active plans and
 * the usage of each plan's latest charge, replaces the plan and usage rows of UsageProvider and
 * reports the result as a local SYNC_RECEIVER_ACTION broadcast.
 */
public class SyncService extends IntentService {
	static final String TAG = "SyncService";
	static final String LOGIN_PATH = "/login";
	static final String PLANS_PATH = "/plans";
	/**
	 * The plan id, or for USAGE_PATH the charge id, is appended as is to these prefixes; plan
	 * 10001 gives /charges?plan_id=10001.
	 */
	static final String CHARGES_PATH = "/charges?plan_id=";
	static final String USAGE_PATH = "/usage?chg_id=";

	// The step that is running; a failure reports it as the broadcast's status.
	private SERVICE_STATUS mStatus;

	public SyncService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This is read before the try so the finally block knows which API started the run; a
		// missing extra gives null, which is echoed in the broadcast and skips the cleanup.
		SERVICE_API api = (SERVICE_API) intent.getSerializableExtra(ServiceContract.SERVICE_API_KEY);
		try {
			SERVICE_ERROR error = sync();
			Log.d(TAG, "api=" + api + ", status=" + mStatus + ", error=" + error);

			Intent result = new Intent(ServiceContract.SYNC_RECEIVER_ACTION);
			result.putExtra(ServiceContract.SERVICE_API_KEY, api);
			result.putExtra(ServiceContract.SERVICE_STATUS_KEY, mStatus);
			result.putExtra(ServiceContract.SERVICE_ERROR_KEY, error);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		} finally {
			// This sits in finally so the alarm's refreshing flag and wake lock are released even
			// if sending the broadcast throws; other APIs leave both alone.
			if (api == SERVICE_API.SYNC_USAGE_ALARAM) {
				Util.setRefreshing(this, false);
				Util.controlWakeLock(this, false);
			}
		}
	}

	/**
	 * Returns ERROR_NONE with mStatus STATUS_DONE when the rows are replaced; otherwise mStatus
	 * tells which step failed.
	 */
	private SERVICE_ERROR sync() {
		SharedPreferences sp = getSharedPreferences(ServiceContract.PREFERENCE_FILE_TPG,
				Context.MODE_PRIVATE);
		String site = sp.getString(ServiceContract.PREFERENCE_SITE_URL,
				ServiceContract.PREFERENCE_SITE_URL_DEFAULT);
		// It is set before the first request so an IOException during log in is reported with the
		// login status.
		mStatus = SERVICE_STATUS.STATUS_LOGIN_ERROR;
		try {
			// One session is used so every later GET carries the cookies the login POST received.
			Connection session = Jsoup.newSession();
			Document login = session.newRequest().url(site + LOGIN_PATH)
					.data("username", sp.getString(ServiceContract.PREFERENCE_ACCOUNT_NAME, ""))
					.data("password", sp.getString(ServiceContract.PREFERENCE_ACCOUNT_PASSWD, ""))
					.post();
			// The site answers a refused log in with its login form again.
			if (!login.select("input[type=password]").isEmpty()) {
				// The check ignores case through toLowerCase; any other refused page counts as a
				// wrong password.
				return login.text().toLowerCase().contains("too often")
						? SERVICE_ERROR.ERROR_LOGIN_TOO_OFTEN : SERVICE_ERROR.ERROR_LOGIN_PASSWD;
			}

			mStatus = SERVICE_STATUS.STATUS_PLAN_ERROR;
			List<Plan> plans = new ArrayList<Plan>();
			for (Plan plan : PlanParser.parse(get(session, site + PLANS_PATH))) {
				if (plan.isActive() && Plan.getCommonCapMap()
						.containsKey(Plan.getPlanSubTypeString(plan.getType()))) {
					plans.add(plan);
				}
			}
			if (plans.isEmpty()) {
				// With no kept plan the status goes back to the login step, so the broadcast
				// reports STATUS_LOGIN_ERROR together with ERROR_PLAN_NOTSUPPORT.
				mStatus = SERVICE_STATUS.STATUS_LOGIN_ERROR;
				return SERVICE_ERROR.ERROR_PLAN_NOTSUPPORT;
			}

			mStatus = SERVICE_STATUS.STATUS_USAGE_ERROR;
			List<Usage> usages = new ArrayList<Usage>();
			for (Plan plan : plans) {
				Charge latest = null;
				// The latest charge is the one with the greatest start date. Because after() is
				// strict, the first one listed wins when two starts are equal. Of two charges
				// starting on the first of consecutive months, the later month's charge is kept.
				for (Charge charge : ChargeListParser.parse(get(session, site + CHARGES_PATH + plan.getId()))) {
					if (latest == null || charge.getStartDate().after(latest.getStartDate())) {
						latest = charge;
					}
				}
				// A plan with no parsable charge ends the whole sync as a server error, and the
				// usage read so far is discarded.
				if (latest == null) {
					return SERVICE_ERROR.ERROR_SERVER;
				}
				Usage usage = CapSaverUsageParser.parse(get(session, site + USAGE_PATH + latest.getId()));
				usage.setId(latest.getId());
				usage.setPlanId(plan.getId());
				usage.setStartDate(Util.calendarToDateString(latest.getStartDate()));
				usage.setEndDate(Util.calendarToDateString(latest.getEndDate()));
				usage.setSyncDate(Util.calendarToSecondString(Util.getCalendarNow()));
				usages.add(usage);
			}

			mStatus = SERVICE_STATUS.STATUS_DB_ERROR;
			store(plans, usages);
			mStatus = SERVICE_STATUS.STATUS_DONE;
			return SERVICE_ERROR.ERROR_NONE;
		} catch (HttpStatusException e) {
			Log.e(TAG, "site error: " + e);
			return SERVICE_ERROR.ERROR_SERVER;
		} catch (IOException e) {
			Log.e(TAG, "network error: " + e);
			return SERVICE_ERROR.ERROR_NETWORK;
		} catch (RuntimeException e) {
			Log.e(TAG, "sync failed: " + e);
			return mStatus == SERVICE_STATUS.STATUS_DB_ERROR
					? SERVICE_ERROR.ERROR_DB : SERVICE_ERROR.ERROR_SERVER;
		}
	}

	private static String get(Connection session, String url) throws IOException {
		return session.newRequest().url(url).execute().body();
	}

	/**
	 * Every plan and usage row is deleted before inserting, so plans dropped by the filter or gone
	 * from the site vanish, and when every insert succeeds the tables hold only this run's rows.
	 */
	private void store(List<Plan> plans, List<Usage> usages) {
		ContentResolver resolver = getContentResolver();
		resolver.delete(UsageContract.PlanTable.CONTENT_URI, null, null);
		resolver.delete(UsageContract.UsageTable.CONTENT_URI, null, null);
		for (Plan plan : plans) {
			ContentValues values = new ContentValues();
			values.put(UsageContract.PlanTable.COLUMN_NAME_PLAN_ID, plan.getId());
			values.put(UsageContract.PlanTable.COLUMN_NAME_NUMBER, plan.getPhoneNumber());
			values.put(UsageContract.PlanTable.COLUMN_NAME_TYPE, plan.getType());
			values.put(UsageContract.PlanTable.COLUMN_NAME_STATUS, plan.getStatus());
			resolver.insert(UsageContract.PlanTable.CONTENT_URI, values);
		}
		for (Usage usage : usages) {
			ContentValues values = new ContentValues();
			values.put(UsageContract.UsageTable.COLUMN_NAME_USAGE_ID, usage.getId());
			values.put(UsageContract.UsageTable.COLUMN_NAME_PLAN_ID, usage.getPlanId());
			values.put(UsageContract.UsageTable.COLUMN_NAME_START_DATE, usage.getStartDate());
			values.put(UsageContract.UsageTable.COLUMN_NAME_END_DATE, usage.getEndDate());
			values.put(UsageContract.UsageTable.COLUMN_NAME_SYNC_DATE, usage.getSyncDate());
			values.put(UsageContract.UsageTable.COLUMN_NAME_ANYNET_CAP, usage.getAnyNetworkCap());
			values.put(UsageContract.UsageTable.COLUMN_NAME_TPG_CAP, usage.getTpgCap());
			values.put(UsageContract.UsageTable.COLUMN_NAME_DATA_CAP, usage.getFreeDataCap());
			values.put(UsageContract.UsageTable.COLUMN_NAME_DEPOSIT_BALANCE, usage.getDepositBalance());
			resolver.insert(UsageContract.UsageTable.CONTENT_URI, values);
		}
	}
}
