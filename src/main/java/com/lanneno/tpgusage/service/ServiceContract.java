/*
 * Holds the names and values that components pass to one another: intent actions, the
 * SharedPreferences file and key names with their paired done/not-done values, the default
 * member-site address, and the intent extra keys. It also defines enums for the requested
 * operation, the result status and the error cause.
 */
package com.lanneno.tpgusage.service;

public class ServiceContract {
	public static final String SYNC_SERVICE_ACTION = "com.lanneno.tpgusage.ACTION_SERVICE";
	public static final String SYNC_RECEIVER_ACTION = "com.lanneno.tpgusage.ACTION_RECEIVER";
	public static final String PREFERENCE_FILE_TPG = "tpginfo";
	public static final String PREFERENCE_ACCOUNT_NAME = "account_name";
	public static final String PREFERENCE_ACCOUNT_PASSWD = "account_passwd";
	public static final String PREFERENCE_ACCOUNT_STATUS = "account_status";
	/**
	 * These are values stored under PREFERENCE_ACCOUNT_STATUS, and the sync pair below plays the
	 * same role for PREFERENCE_SYNC_STATUS.
	 */
	public static final String PREFERENCE_ACCOUNT_STATUS_DONE = "account_status_done";
	public static final String PREFERENCE_ACCOUNT_STATUS_NOT_DONE = "account_status_not_done";
	public static final String PREFERENCE_SYNC_STATUS = "sync_status";
	public static final String PREFERENCE_SYNC_STATUS_DONE = "sync_status_done";
	public static final String PREFERENCE_SYNC_STATUS_NOT_DONE = "sync_status_not_done";
    public static final String PREFERENCE_REFRESH_ON_GOING = "refresh_status";
	// Address of the member site that SyncService logs into and reads.
	public static final String PREFERENCE_SITE_URL = "site_url";
	public static final String PREFERENCE_SITE_URL_DEFAULT = "https://cyberstore.tpg.com.au";

	/**
	 * A value of this enum is sent as the SERVICE_API_KEY extra. TpgReceiver sends
	 * SYNC_USAGE_ALARAM together with SYNC_SERVICE_ACTION.
	 */
	public static enum SERVICE_API {
		SYNC_ALL, SYNC_USAGE, SYNC_USAGE_ALARAM, SYNC_LOGOUT,
	}
	
	public static final String SERVICE_API_KEY = "service_api";
	public static final String SERVICE_STATUS_KEY = "service_status";
	public static final String SERVICE_ERROR_KEY = "service_error";
	
	/**
	 * Status and error are separate enums, each with its own extra key: SERVICE_STATUS_KEY and
	 * SERVICE_ERROR_KEY.
	 */
	public static enum SERVICE_STATUS {
		STATUS_DONE,
		STATUS_LOGIN_ERROR,
		STATUS_PLAN_ERROR,
		STATUS_USAGE_ERROR,
		STATUS_DB_ERROR,
	}

	public static enum SERVICE_ERROR {
		ERROR_NONE,
		ERROR_LOGIN_PASSWD,
		ERROR_LOGIN_TOO_OFTEN,
		ERROR_PLAN_NOTSUPPORT,
		ERROR_SERVER,
		ERROR_NETWORK,
		ERROR_DB,
	}
}
