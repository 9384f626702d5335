/*
 * Defines the names that the content provider and its clients share: the authority, content URIs,
 * MIME types, table and column names, and fixed column orders for two tables. Each nested table
 * class pairs a projection array with integer index constants, so a cursor queried with that
 * projection can be read by index without looking up column names. The provider builds its schema,
 * routes and returned types from these same constants, so a renamed constant changes both sides at
 * once.
 */
package com.lanneno.tpgusage.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class UsageContract {

    // Content provider authority
    public static final String CONTENT_AUTHORITY = "com.lanneno.tpgusage.UsageProvider";
    // Base URI
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Paths
    private static final String PATH_PLAN = "plan";
    /**
     * Each path becomes the single segment appended to the base URI, for example "plan" in the
     * plan table's CONTENT_URI; the provider's URI matcher registers the same literal strings.
     */
    private static final String PATH_USAGE = "usage";

    public UsageContract() {
    }

    /**
     * BaseColumns supplies _ID, which is this table's INTEGER PRIMARY KEY column and the numeric
     * last segment of item URIs.
     */
    public static class PlanTable implements BaseColumns {
        public static final String TABLE_NAME = "plan";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PLAN).build();

        /**
         * The directory type is returned for the collection URI, and the item type below for a URI
         * ending in a row id.
         */
        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tpgusage.plan";

        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tpgusage.plan";

        public static final String COLUMN_NAME_PLAN_ID = "plan_id";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_STATUS = "status";

        /**
         * These indexes follow the order of PROJECTION_PLAN, where number comes before type. They
         * hold only for a cursor queried with that exact projection, so reordering the array
         * without renumbering here reads the wrong columns.
         */
        public static final int PLAN_COLUMN_ID = 0;
        public static final int PLAN_COLUMN_PLAN_ID = 1;
        public static final int PLAN_COLUMN_NUMBER = 2;
        public static final int PLAN_COLUMN_TYPE = 3;
        public static final int PLAN_COLUMN_STATUS = 4;

        public static final String[] PROJECTION_PLAN = new String[] {
                _ID,
                COLUMN_NAME_PLAN_ID,
                COLUMN_NAME_NUMBER,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_STATUS
        };

    }

    /**
     * Same layout as PlanTable, applied to usage rows, which also carry a plan_id text column.
     */
    public static class UsageTable implements BaseColumns {
        public static final String TABLE_NAME = "usage";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USAGE).build();

        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tpgusage.usage";

        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tpgusage.usage";

        public static final String COLUMN_NAME_USAGE_ID = "usage_id";
        public static final String COLUMN_NAME_PLAN_ID = "plan_id";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_SYNC_DATE = "sync_date";
        public static final String COLUMN_NAME_ANYNET_CAP  = "anynet_cap";
        public static final String COLUMN_NAME_TPG_CAP = "tpg_cap";
        public static final String COLUMN_NAME_DATA_CAP = "data_cap";
        public static final String COLUMN_NAME_DEPOSIT_BALANCE = "dep_bal";

        /**
         * Indexes 0 to 9 follow PROJECTION_USAGE in order; for example, USAGE_COLUMN_DATA_CAP is
         * 8, the ninth entry, data_cap. As with plans, they hold only for that projection.
         */
        public static final int USAGE_COLUMN_ID = 0;
        public static final int USAGE_COLUMN_USAGE_ID = 1;
        public static final int USAGE_COLUMN_PLAN_ID = 2;
        public static final int USAGE_COLUMN_START_DATE = 3;
        public static final int USAGE_COLUMN_END_DATE = 4;
        public static final int USAGE_COLUMN_SYNC_DATE = 5;
        public static final int USAGE_COLUMN_ANYNET_CAP = 6;
        public static final int USAGE_COLUMN_TPG_CAP = 7;
        public static final int USAGE_COLUMN_DATA_CAP = 8;
        public static final int USAGE_COLUMN_DEPOSIT_BALANCE = 9;

        public static final String[] PROJECTION_USAGE = new String[] {
                _ID,
                COLUMN_NAME_USAGE_ID,
                COLUMN_NAME_PLAN_ID,
                COLUMN_NAME_START_DATE,
                COLUMN_NAME_END_DATE,
                COLUMN_NAME_SYNC_DATE,
                COLUMN_NAME_ANYNET_CAP,
                COLUMN_NAME_TPG_CAP,
                COLUMN_NAME_DATA_CAP,
                COLUMN_NAME_DEPOSIT_BALANCE
        };
    }

}
