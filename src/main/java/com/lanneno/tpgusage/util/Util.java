package com.lanneno.tpgusage.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers. The wake lock and the refresh flag are process-wide state shared by every
 * caller.
 */
public class Util {
    private static final String TAG = "Util";
    private static PowerManager.WakeLock mWakeLock = null;
    private static boolean mRefreshStatus = false;


    /**
     * Convert a date string to a calendar.
     *
     * @param data
     *            The data string such as "2070-03-07" or "1970-08-10"
     * @return The calendar which is built based on the string.
     */
    public static Calendar stringToCalendar(String data) {
        // Get the year
        String[] items = data.split("-");

        int year = Integer.parseInt(items[0]);
        // Calendar months start at 0, so "2070-03-07" gives month 2.
        int month = Integer.parseInt(items[1]) - 1;
        int day = Integer.parseInt(items[2]);

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        // Calendar.getInstance keeps the current milliseconds and set() does not clear them.
        // Zeroing them lets two calendars built from the same string compare equal.
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * Get a date string from a calendar.
     *
     * @param calendar
     *            The calendar which has full calendar info.
     * @return A string with only date. eg. 01 Jan 2012
     */
    public static String calendarToDateString(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

        return dateFormat.format(calendar.getTime());
    }

    public static String calendarToSecondString(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd MMM yyyy HH:mm:ss");

        return dateFormat.format(calendar.getTime());
    }

    public static Calendar getCalendarNow() {
        return Calendar.getInstance();
    }

    /**
     * Creates one partial wake lock on first use. Acquiring only when it is not held keeps at most
     * one hold, so a single release frees it. The 600000 ms (10 minute) timeout frees it if no
     * release comes. This method always returns true.
     */
    public static boolean controlWakeLock(Context context, boolean isLock) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.
                getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "service_wake_lock");
        }
        if (isLock) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire(600000);
            }

        } else {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        return true;
    }

    /**
     * @param context
     * @return true if in the process of refresh.
     */
    public static boolean isRefreshing(Context context) {
        return mRefreshStatus;
    }


    /**
     * Set whether a refresh is in progress.
     * @param context
     * @param status true if in the process of refresh.
     */
    public static void setRefreshing(Context context, boolean status) {
        mRefreshStatus = status;
    }


    /**
     * Get the days remaining between synch date and rollover date.
     * @param start the given start date.
     * @param end the given end date.
     * @param isSameFormat true => both start and date string have same format.
     *                     false =>  start sting format is longer than the end.
     * @return the day difference.
     */
    public static int getDateDifference(String start, String end,
        boolean isSameFormat) {

        int remainingDate = 0;
        try {
            // Parsing uses the default locale, so month abbreviations must match that locale.
            SimpleDateFormat formatStart = new SimpleDateFormat("dd MMM yyyy");
            String startDate = start;
            // Example: the end date "07 Mar 2070" has 11 characters, so "07 Mar 2070 10:15:00" is
            // cut to "07 Mar 2070".
            if (isSameFormat == false) {
                startDate = start.substring(0, end.length());
            }
            SimpleDateFormat formatEnd = new SimpleDateFormat("dd MMM yyyy");
            Date date1 = formatStart.parse(startDate);
            Date date2 = formatEnd.parse(end);

            long diff = date2.getTime() - date1.getTime();

            // Whole days, truncated toward zero. The result is negative when end is before start.
            remainingDate = (int) (diff / DateUtils.DAY_IN_MILLIS);
        } catch (Exception e) {
            Log.e(TAG, "getDateDifference got Exception e = " + e);
            remainingDate = 0;
        }

        return remainingDate;

    }

    /**
     * Check if the device is honeycomb or higher version.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Check if the device is large screen device.
     * @param context The application or activity context.
     * @return True if device has large screen.
     */
    public static boolean isTablet(Context context) {
        // Compares only the screen-size bits, so large and xlarge layouts both count.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Set activated status to view safely with HC.
     *
     * @param view
     *            The view which need to be set selected.
     * @param status
     *            The selected status. True => selected.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setActivatedCompat(View view, boolean status) {
        // setActivated exists from Honeycomb on. On older devices this does nothing.
        if (Util.hasHoneycomb()) {
            view.setActivated(status);
        }
    }

}
