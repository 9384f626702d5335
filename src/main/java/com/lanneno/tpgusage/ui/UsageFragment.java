/*
 * Shows one plan's usage details. onCreate reads the plan id argument and loads the plan row, the
 * usage row and the cap for the plan's type, and onCreateView then fills the detail layout from
 * them. getUsageInfo and getPlanInfo each query a provider table filtered by plan_id and copy the
 * first row into a new model object. The call and data sections each turn a remaining amount into
 * used text and a used percentage against the cap. Both progress bars share one elapsed-days
 * percentage as secondary progress.
 */
package com.lanneno.tpgusage.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.model.Plan;
import com.lanneno.tpgusage.model.Usage;
import com.lanneno.tpgusage.provider.UsageContract;
import com.lanneno.tpgusage.util.Util;

import java.util.Map;

/**
 * When the arguments lack ARG_ITEM_ID, every field stays null and onCreateView returns the
 * inflated layout unfilled.
 */
public class UsageFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Log tag for the debug lines written by the two query helpers.
     */
    private static final String TAG = "UsageFragment";

    /**
     * Null means no plan was chosen, so nothing is loaded or shown.
     */
    private String mPlanId;
    private Usage mUsage;
    private Plan mPlan;
    /**
     * Call and data maximums for the plan's type, against which the used amounts are measured.
     */
    private Plan.PlanCommonCap mPlanCap;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UsageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments Bundle, since getArguments() returns null
        // otherwise and this call would throw.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the usage based on plan id
            mPlanId = getArguments().getString(ARG_ITEM_ID);
        }

        if (mPlanId != null) {
            // The plan is loaded first because its type selects the cap on the next lines.
            mPlan = getPlanInfo(mPlanId);
            mUsage = getUsageInfo(mPlanId);
            mPlanCap = getCapInfo(mPlan.getType());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_detail,
                container, false);

        // Show the usage info
        if (mPlanId != null) {
            // The start, end and sync dates on this object feed Util.getDateDifference, which
            // returns 0 when a date fails to parse.
            Usage usage = getUsageInfo(mPlanId);
            int totalDate = 0, remainingDate = 0;
            float usedCap = 0, remainingCap = 0;
            int progressDay = 0, progressPercentageUsed = 0, progressData = 0;

            // Get date related information.
            totalDate = Util.getDateDifference(usage.getStartDate(), usage.getEndDate(), true);
            // The sync date is cut to the end date's length before parsing, so only its leading
            // date part is compared; the result is the number of whole days left.
            remainingDate = Util.getDateDifference(usage.getSyncDate(), usage.getEndDate(), false);

            ((TextView)rootView.findViewById(R.id.usage_deposit)).
                setText("$" + usage.getDepositBalance().toString());

            // A call cap of -1 marks unknown usage, so the numbers stay zero and both bars of this
            // section show empty.
            if (usage.getAnyNetworkCap() == -1) {
                // Don't get the usage cap
                usedCap = 0;
                remainingCap = 0;
                progressPercentageUsed = 0;
                progressDay = 0;
            } else {
                // Main cap usage information
                remainingCap = usage.getAnyNetworkCap();
                // Used is the cap minus the remaining amount, clamped to 0..cap; for example a cap
                // of 50 with 12.5 remaining gives 37.5 used.
                usedCap = mPlanCap.getCall() - usage.getAnyNetworkCap();
                if (usedCap < 0) {
                    usedCap = 0;
                } else if (usedCap > mPlanCap.getCall()) {
                    usedCap = mPlanCap.getCall();
                }
                // Float division, then truncation: 37.5 * 100 / 50 gives 75.
                progressPercentageUsed = (int) ((usedCap * 100 / mPlanCap
                        .getCall()));
                if (progressPercentageUsed < 0) {
                    progressPercentageUsed = 0;
                } else if (progressPercentageUsed > 100) {
                    progressPercentageUsed = 100;
                }

                // Date remaining information
                if (totalDate == 0) {
                    // A zero span would divide by zero on the formula below.
                    progressDay = 0;
                } else if (totalDate < 0) {
                    // A negative span means the end date is before the start date.
                    progressDay = 0;
                } else {
                    // Integer math, for example a 30-day span with 12 days left gives 18 * 100 /
                    // 30 = 60.
                    progressDay = (totalDate - remainingDate) * 100 / totalDate;
                    if (progressDay < 0) {
                        progressDay = 0;
                    } else if (progressDay > 100) {
                        progressDay = 100;
                    }
                }
            }
            // Show usage value and remaining value
            String mainUsageCap = String.format("%.2f", usedCap);
            // The limit always comes from the cap, even when usage is unknown; both strings are
            // overwritten just below in that case.
            String mainLimitCap = String.format("%.2f", mPlanCap.getCall());
            String usageCapShown = "$" + mainUsageCap + "/$" + mainLimitCap;
            String remainningCapShown = String.format(
                    "$%.2f remaining", remainingCap);

            // In the unknown case, placeholder text replaces the amounts so zeroes are not shown
            // as real values.
            if (usage.getAnyNetworkCap() == -1) {
                usageCapShown = "unknown usage";
                remainningCapShown = "no remaining info";
            }

            ((TextView) rootView.findViewById(R.id.usage_maincap))
                    .setText(usageCapShown);
            ((TextView) rootView.findViewById(R.id.reamining_maincap))
                    .setText(remainningCapShown);
            ((ProgressBar) rootView.findViewById(R.id.progress_main_cap))
                    .setProgress(progressPercentageUsed);
            ((ProgressBar) rootView.findViewById(R.id.progress_main_cap))
                .setSecondaryProgress(progressDay);

            // The same variables are reused for data, and this branch resets them so the call
            // figures do not carry over.
            if (usage.getFreeDataCap() == -1) {
                usedCap = 0;
                remainingCap = 0;
                progressData = 0;
            } else {
                // Data cap information.
                remainingCap = usage.getFreeDataCap();
                // Same clamp as for calls, in MB: a 1000 MB cap with 250 remaining gives 750 used
                // and 75 percent.
                usedCap = mPlanCap.getData() - usage.getFreeDataCap();

                if (usedCap < 0) {
                    usedCap = 0;
                } else if (usedCap > mPlanCap.getData()) {
                    usedCap = mPlanCap.getData();
                }
                // Float division truncated to an int, then clamped to 0..100 for the bar.
                progressData = (int) ((usedCap * 100 / mPlanCap.getData()));
                if (progressData < 0) {
                    progressData = 0;
                } else if (progressData > 100) {
                    progressData = 100;
                }
            }
            // Show the data usage in MBs.
            usageCapShown = String.format("%.2f", usedCap) + "MB/"
                    + mPlanCap.getData().toString() + "MB";
            // The used text above prints the cap through toString(), so it lacks the two-decimal
            // format used for the other amounts.
            remainningCapShown = String.format(
                    "%.2fMB remaining", remainingCap);

            if (usage.getFreeDataCap() == -1) {
                usageCapShown = "unknown usage";
                remainningCapShown = "no remaining info";
            }
            ((TextView) rootView.findViewById(R.id.usage_datacap))
                    .setText(usageCapShown);
            ((TextView) rootView.findViewById(R.id.reamining_datacap))
                    .setText(remainningCapShown);
            ((ProgressBar) rootView.findViewById(R.id.progress_data_cap))
                    .setProgress(progressData);
            ((ProgressBar) rootView.findViewById(R.id.progress_data_cap))
                .setSecondaryProgress(progressDay);

            // Plan number
            ((TextView) rootView.findViewById(R.id.usage_number))
                    .setText(mPlan.getPhoneNumber());
            // Remaining days
            String remainingDays = remainingDate + " days";
            ((TextView) rootView.findViewById(R.id.usage_remaining_days))
                    .setText(remainingDays);
            // Rollover date
            ((TextView) rootView.findViewById(R.id.usage_rollover))
                    .setText(usage.getEndDate());
            // Updated date
            ((TextView) rootView.findViewById(R.id.usage_updated))
                    .setText(usage.getSyncDate());
        }

        // Returned as is, unfilled, when no plan id was given.
        return rootView;
    }

    /**
     * Queries the usage table for rows whose plan_id equals the given id and copies the first row
     * into a new Usage.
     */
    Usage getUsageInfo(String planNumber) {
        Usage usageOut = new Usage();
        String id = null;
        String chargeNumber = null;

        ContentResolver resolver = getActivity().getContentResolver();

        String selection = "plan_id = " + planNumber;
        Cursor cursor = resolver
                .query(UsageContract.UsageTable.CONTENT_URI,
                        UsageContract.UsageTable.PROJECTION_USAGE, selection,
                        null, null);

        // Only the first row is read; with no match, the returned Usage keeps whatever defaults
        // its constructor sets.
        if (cursor.moveToNext()) {
            // Only one
            id = planNumber;
            // The row's usage id becomes the Usage id, while the plan id is also taken from the
            // row.
            chargeNumber = cursor.getString(UsageContract.UsageTable.USAGE_COLUMN_USAGE_ID);
            usageOut.setId(chargeNumber);
            usageOut.setPlanId(cursor.getString(UsageContract.UsageTable.USAGE_COLUMN_PLAN_ID));
            usageOut.setStartDate(cursor.getString(UsageContract.UsageTable.USAGE_COLUMN_START_DATE));
            usageOut.setEndDate(cursor.getString(UsageContract.UsageTable.USAGE_COLUMN_END_DATE));
            usageOut.setSyncDate(cursor.getString(UsageContract.UsageTable.USAGE_COLUMN_SYNC_DATE));
            usageOut.setDepositBalance(cursor.getFloat(UsageContract.UsageTable.USAGE_COLUMN_DEPOSIT_BALANCE));
            usageOut.setAnyNetworkCap(cursor.getFloat(UsageContract.UsageTable.USAGE_COLUMN_ANYNET_CAP));
            usageOut.setFreeDataCap(cursor.getFloat(UsageContract.UsageTable.USAGE_COLUMN_DATA_CAP));

            Log.d(TAG, "planId=" + id + ", chargeId=" + chargeNumber);
        }

        // Closed whether or not a row was found.
        cursor.close();

        return usageOut;
    }

    /**
     * Reads the first plan row matching the id into a new Plan, whose type then selects the cap in
     * getCapInfo.
     */
    Plan getPlanInfo(String planNumber) {
        Plan planOut = new Plan();
        String id = null;
        String planType = null;

        ContentResolver resolver = getActivity().getContentResolver();

        String selection = "plan_id = " + planNumber;
        Cursor cursor = resolver
                .query(UsageContract.PlanTable.CONTENT_URI,
                        UsageContract.PlanTable.PROJECTION_PLAN, selection,
                        null, null);

        if (cursor.moveToNext()) {
            // Only one
            id = planNumber;
            String number = cursor.getString(UsageContract.PlanTable.PLAN_COLUMN_NUMBER);
            String status = cursor.getString(UsageContract.PlanTable.PLAN_COLUMN_STATUS);
            planType = cursor.getString(UsageContract.PlanTable.PLAN_COLUMN_TYPE);
            // The id is taken from the argument rather than the row, since the row matched on it.
            planOut.setId(id);
            planOut.setPhoneNumber(number);
            planOut.setStatus(status);
            planOut.setType(planType);

            Log.d(TAG, "planId=" + id + ", type=" + planType);
        }

        cursor.close();

        return planOut;
    }

    /**
     * Maps the plan type to its sub type and looks up the shared cap; a sub type absent from the
     * map yields null.
     */
    Plan.PlanCommonCap getCapInfo(String type) {
        // Get sub type from main type
        String subType = Plan.getPlanSubTypeString(type);

        Map<String, Plan.PlanCommonCap> capMap = Plan.getCommonCapMap();
        Plan.PlanCommonCap capOut = capMap.get(subType);
        return capOut;
    }

}
