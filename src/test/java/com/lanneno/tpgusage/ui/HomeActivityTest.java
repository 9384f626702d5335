/*
 * HomeActivity is driven from launch through its first sync against the member site, which is
 * started with the first account before each test and stopped after it. Each test runs the sync
 * the screen started through TestSite, then polls until the plan list's cursor holds the expected
 * row count, so the assertions see the list after the provider's change has reached the loader.
 * Later tests build on this to check the usage screen's figures, the refresh menu's progress view,
 * back navigation and the two-pane layout on a large screen.
 */
package com.lanneno.tpgusage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.provider.UsageContract;
import com.lanneno.tpgusage.service.TestSite;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** First sync and the plan list, a plan's usage, manual refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSite.start(app, "alice", "secret1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the launcher, logged in with sync not done, and runs the sync HomeActivity starts. */
    private ListView startAndSync() throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The account stored by TestSite makes LoginActivity forward at once, and the intent it
        // started becomes HomeActivity's launch intent.
        activity = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        TestSite.runStartedSync(app);
        return waitForRows(2);
    }

    private ListView waitForRows(int rows) throws InterruptedException {
        PlanListFragment list = (PlanListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.plan_list);
        // The cursor comes from a loader off the main thread, so the loop idles the main looper
        // and sleeps for up to ten seconds; a closed cursor counts as not loaded.
        long deadline = System.currentTimeMillis() + 10000;
        while ((list.mAdapter.getCursor() == null || list.mAdapter.getCursor().isClosed()
                || list.mAdapter.getCount() != rows) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(rows, list.mAdapter.getCount());
        ListView listView = list.getListView();
        // Measuring and laying out at 480 by 800 creates the row views, without which getChildAt
        // returns null.
        listView.measure(0, 0);
        listView.layout(0, 0, 480, 800);
        return listView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstSyncListsSupportedActivePlansAndStoresUsage() throws Exception {
        ListView listView = startAndSync();

        // Row 0 carries the type and number of the first kept plan and row 1 the second; the usage
        // row for plan 10001 holds its latest charge's period and the figures parsed from its
        // usage page.
        assertEquals("TPG usage has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Cap Saver $49", text(listView.getChildAt(0), R.id.text));
        assertEquals("0412 345 678", text(listView.getChildAt(0), R.id.text2));
        assertEquals("Talk & Text Medium", text(listView.getChildAt(1), R.id.text));

        Cursor c = app.getContentResolver().query(UsageContract.UsageTable.CONTENT_URI,
                UsageContract.UsageTable.PROJECTION_USAGE, "plan_id = ?",
                new String[] {"10001"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("50012", c.getString(UsageContract.UsageTable.USAGE_COLUMN_USAGE_ID));
        assertEquals("01 Dec 2026", c.getString(UsageContract.UsageTable.USAGE_COLUMN_START_DATE));
        assertEquals("31 Dec 2026", c.getString(UsageContract.UsageTable.USAGE_COLUMN_END_DATE));
        assertEquals(1234.56f, c.getFloat(UsageContract.UsageTable.USAGE_COLUMN_DEPOSIT_BALANCE), 0.001f);
        assertEquals(112.5f, c.getFloat(UsageContract.UsageTable.USAGE_COLUMN_ANYNET_CAP), 0.001f);
        assertEquals(640f, c.getFloat(UsageContract.UsageTable.USAGE_COLUMN_DATA_CAP), 0.001f);
        // There is one usage row per plan, since each sync stores only the latest charge.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void refusedLoginShowsItsToast() throws Exception {
        server.stop(0);
        server = TestSite.start(app, "alice", "wrong");
        // The activity is built without LoginActivity's intent; the stored account with the wrong
        // password is refused, and the screen reports it in a toast.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSite.runStartedSync(app);
        assertEquals("TPG refresh failed due to log in error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuRefreshShowsProgressAndReloadsList() throws Exception {
        startAndSync();
        ContentValues stale = new ContentValues();
        stale.put(UsageContract.PlanTable.COLUMN_NAME_PLAN_ID, "99999");
        // A row is inserted behind the sync's back, so the list reloads to three rows; the
        // refresh, which deletes every plan row before inserting, brings it back to two.
        app.getContentResolver().insert(UsageContract.PlanTable.CONTENT_URI, stale);
        waitForRows(3);

        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        // The action view is a ProgressBar only while the sync runs: empty before the click, set
        // by it, and cleared once the sync's result arrives.
        assertNull(refresh.getActionView());
        activity.onMenuItemSelected(0, refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        TestSite.runStartedSync(app);
        assertNull(refresh.getActionView());
        waitForRows(2);
    }

    private static UsageFragment usage(HomeActivity activity, int container) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        assertTrue(fragment instanceof UsageFragment);
        return (UsageFragment) fragment;
    }

    @Test
    public void clickedPlanShowsItsUsageAndBackReturns() throws Exception {
        ListView listView = startAndSync();
        // On one pane the UsageFragment replaces the list in the plan_list container and goes on
        // the back stack, which onBackPressed pops to restore the list.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        View view = usage(activity, R.id.plan_list).getView();
        assertEquals("0412 345 678", text(view, R.id.usage_number));
        assertEquals("$1234.56", text(view, R.id.usage_deposit));
        // The used cap is the cap minus the remaining figure, 300.00 − 112.50 = 187.50, and 187.5
        // of 300 is 62.5%, shown as 62. Data works the same way: 1000 − 640 = 360 MB, or 36%.
        assertEquals("$187.50/$300.00", text(view, R.id.usage_maincap));
        assertEquals("$112.50 remaining", text(view, R.id.reamining_maincap));
        assertEquals(62, ((ProgressBar) view.findViewById(R.id.progress_main_cap)).getProgress());
        assertEquals("360.00MB/1000.0MB", text(view, R.id.usage_datacap));
        assertEquals("640.00MB remaining", text(view, R.id.reamining_datacap));
        assertEquals(36, ((ProgressBar) view.findViewById(R.id.progress_data_cap)).getProgress());
        assertEquals("31 Dec 2026", text(view, R.id.usage_rollover));
        assertTrue(text(view, R.id.usage_remaining_days).endsWith(" days"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.plan_list)
                instanceof PlanListFragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsFirstPlanBesideList() throws Exception {
        ListView listView = startAndSync();
        assertTrue(activity.hasTwoPane());
        // Advancing the clock by 600 ms lets the list's delayed selection of its first row run,
        // which checks row 0 and fills the detail pane while the list stays in plan_list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, listView.getCheckedItemPosition());

        View view = usage(activity, R.id.item_detail_container).getView();
        assertEquals("0412 345 678", text(view, R.id.usage_number));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.plan_list)
                instanceof PlanListFragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenDelayedClickSkipsMissingRowAndClosedScreen() throws Exception {
        // The screen opens on an empty plan table, so the delayed click finds no row and the
        // detail pane stays empty.
        app.getSharedPreferences("tpginfo", Context.MODE_PRIVATE).edit()
                .putString("sync_status", "sync_status_done").commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = home.get();
        waitForRows(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container));

        ContentValues plan = new ContentValues();
        plan.put(UsageContract.PlanTable.COLUMN_NAME_PLAN_ID, "10001");
        app.getContentResolver().insert(UsageContract.PlanTable.CONTENT_URI, plan);
        waitForRows(1);
        // The row arrives and the screen is destroyed before the delay ends; the test passes only
        // if the pending click then does nothing on the closed screen.
        home.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
