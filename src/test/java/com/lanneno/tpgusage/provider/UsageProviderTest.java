/*
 * The provider is exercised through the application's ContentResolver, so URI matching, row-URI
 * filtering, argument binding and MIME types are checked as callers see them. The first test walks
 * one sequence of inserts, queries, updates and deletes on the plan table and then on one usage
 * row, and each assertion depends on the rows the earlier steps left. The second test checks
 * getType and the URIs that refuse insert or query.
 */
package com.lanneno.tpgusage.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lanneno.tpgusage.provider.UsageContract.PlanTable;
import com.lanneno.tpgusage.provider.UsageContract.UsageTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest registers it, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class UsageProviderTest {
    /**
     * The counts below assume the plan table starts empty.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertPlan(String planId, String number) {
        ContentValues values = new ContentValues();
        values.put(PlanTable.COLUMN_NAME_PLAN_ID, planId);
        values.put(PlanTable.COLUMN_NAME_NUMBER, number);
        return resolver.insert(PlanTable.CONTENT_URI, values);
    }

    /**
     * The cursor is closed after counting; a null selection counts every row the URI covers.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertQueryUpdateDeleteOnTableAndRowUris() {
        Uri first = insertPlan("10001", "0412");
        Uri second = insertPlan("10002", "0498");
        // insert returns the table URI with the new row id appended, so stripping the trailing
        // digits must give back CONTENT_URI.
        assertEquals(PlanTable.CONTENT_URI, Uri.parse(first.toString().replaceAll("/\\d+$", "")));

        assertEquals(2, count(PlanTable.CONTENT_URI, null));
        assertEquals(1, count(first, null));
        // On a row URI the caller's selection is ANDed with the _ID filter.
        assertEquals(0, count(first, PlanTable.COLUMN_NAME_PLAN_ID + "=?", "10002"));
        // Arguments stay bound: a quote is data, not SQL.
        assertEquals(0, count(PlanTable.CONTENT_URI, PlanTable.COLUMN_NAME_PLAN_ID + "=?", "x' OR '1'='1"));

        ContentValues values = new ContentValues();
        values.put(PlanTable.COLUMN_NAME_NUMBER, "0400");
        // Updates act only on rows that both the URI and the selection match. The second row alone
        // gives 1. The first row, whose number is 0412, fails number=0498 and gives 0. The table
        // URI with no selection changes both rows.
        assertEquals(1, resolver.update(second, values, null, null));
        assertEquals(0, resolver.update(first, values, PlanTable.COLUMN_NAME_NUMBER + "=?",
                new String[] {"0498"}));
        assertEquals(2, resolver.update(PlanTable.CONTENT_URI, values, null, null));

        // After the first row is deleted only the second is left, and deleting it by plan id
        // empties the table.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count(PlanTable.CONTENT_URI, null));
        assertEquals(1, resolver.delete(PlanTable.CONTENT_URI, PlanTable.COLUMN_NAME_PLAN_ID + "=?",
                new String[] {"10002"}));

        ContentValues usage = new ContentValues();
        usage.put(UsageTable.COLUMN_NAME_USAGE_ID, "50012");
        // A float column is read back unchanged through the projection's column indexes.
        usage.put(UsageTable.COLUMN_NAME_DATA_CAP, 640.0f);
        Uri usageRow = resolver.insert(UsageTable.CONTENT_URI, usage);
        Cursor c = resolver.query(usageRow, UsageTable.PROJECTION_USAGE, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("50012", c.getString(UsageTable.USAGE_COLUMN_USAGE_ID));
        assertEquals(640.0f, c.getFloat(UsageTable.USAGE_COLUMN_DATA_CAP), 0.0f);
        c.close();
        assertEquals(1, resolver.update(usageRow, usage, null, null));
        assertEquals(1, resolver.delete(usageRow, null, null));
        assertFalse(count(UsageTable.CONTENT_URI, null) > 0);
    }

    @Test
    public void getTypeAndRefusedInserts() {
        assertEquals(PlanTable.CONTENT_TYPE, resolver.getType(PlanTable.CONTENT_URI));
        assertEquals(PlanTable.CONTENT_ITEM_TYPE, resolver.getType(Uri.withAppendedPath(PlanTable.CONTENT_URI, "1")));
        assertEquals(UsageTable.CONTENT_TYPE, resolver.getType(UsageTable.CONTENT_URI));
        assertEquals(UsageTable.CONTENT_ITEM_TYPE, resolver.getType(Uri.withAppendedPath(UsageTable.CONTENT_URI, "1")));

        Uri unknown = Uri.withAppendedPath(UsageContract.BASE_CONTENT_URI, "charge");
        // Inserts are refused on row URIs as well as on a path the provider does not match, each
        // with UnsupportedOperationException.
        for (Uri uri : new Uri[] {Uri.withAppendedPath(PlanTable.CONTENT_URI, "1"),
                Uri.withAppendedPath(UsageTable.CONTENT_URI, "1"), unknown}) {
            try {
                resolver.insert(uri, new ContentValues());
                fail("insert accepted at " + uri);
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query accepted at " + unknown);
        } catch (UnsupportedOperationException expected) {
        }
    }
}
