/*
 * Each test starts the member site with one account and runs SyncService one or more times with
 * SYNC_ALL. It then reads the last SYNC_RECEIVER_ACTION intent caught by a local receiver and
 * checks that the reported step and error match where the run stopped. The cases cover a refused
 * login and its rate limit, no kept plan, a closed port, an error status on the usage page and a
 * missing usage table.
 */
package com.lanneno.tpgusage.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.lanneno.tpgusage.provider.UsageContract;
import com.lanneno.tpgusage.service.ServiceContract.SERVICE_API;
import com.lanneno.tpgusage.service.ServiceContract.SERVICE_ERROR;
import com.lanneno.tpgusage.service.ServiceContract.SERVICE_STATUS;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each failure of a sync and the status and error that its broadcast reports. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceErrorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Intent result;

    @Before
    public void setUp() {
        // The receiver is registered with LocalBroadcastManager because the service sends its
        // result only there; each delivery overwrites result, so the assertions see the latest
        // run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent;
            }
        }, new IntentFilter(ServiceContract.SYNC_RECEIVER_ACTION));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void sync() {
        // result is cleared first so that a run which sends nothing fails on null instead of
        // passing on the previous run's result.
        result = null;
        Intent intent = new Intent(app, SyncService.class)
                .setAction(ServiceContract.SYNC_SERVICE_ACTION)
                .putExtra(ServiceContract.SERVICE_API_KEY, SERVICE_API.SYNC_ALL);
        TestSite.run(intent);
    }

    private void assertResult(SERVICE_STATUS status, SERVICE_ERROR error) {
        assertEquals(SERVICE_API.SYNC_ALL, result.getSerializableExtra(ServiceContract.SERVICE_API_KEY));
        assertEquals(status, result.getSerializableExtra(ServiceContract.SERVICE_STATUS_KEY));
        assertEquals(error, result.getSerializableExtra(ServiceContract.SERVICE_ERROR_KEY));
    }

    @Test
    public void loginRefused() throws Exception {
        server = TestSite.start(app, "alice", "wrong");
        sync();
        assertResult(SERVICE_STATUS.STATUS_LOGIN_ERROR, SERVICE_ERROR.ERROR_LOGIN_PASSWD);

        // The data file allows five log ins a minute; the sixth is refused as too often.
        for (int i = 0; i < 4; i++) {
            sync();
        }
        assertResult(SERVICE_STATUS.STATUS_LOGIN_ERROR, SERVICE_ERROR.ERROR_LOGIN_PASSWD);
        sync();
        assertResult(SERVICE_STATUS.STATUS_LOGIN_ERROR, SERVICE_ERROR.ERROR_LOGIN_TOO_OFTEN);
    }

    @Test
    public void noSupportedActivePlan() throws Exception {
        server = TestSite.start(app, "bob", "secret2");
        sync();
        // The status reads as the login step because sync() resets it when no plan survives the
        // filter.
        assertResult(SERVICE_STATUS.STATUS_LOGIN_ERROR, SERVICE_ERROR.ERROR_PLAN_NOTSUPPORT);
    }

    @Test
    public void siteNotReachable() throws Exception {
        server = TestSite.start(app, "alice", "secret1");
        // The preferences still hold the port, but nothing listens there, so the login POST throws
        // an IOException before the status leaves the login step.
        server.stop(0);
        sync();
        assertResult(SERVICE_STATUS.STATUS_LOGIN_ERROR, SERVICE_ERROR.ERROR_NETWORK);
    }

    @Test
    public void siteErrorPageForUsage() throws Exception {
        // carol's latest charge has no usage page: the site answers 404.
        server = TestSite.start(app, "carol", "secret3");
        sync();
        // The 404 raises HttpStatusException while the status is at the usage step.
        assertResult(SERVICE_STATUS.STATUS_USAGE_ERROR, SERVICE_ERROR.ERROR_SERVER);
    }

    @Test
    public void providerWriteFailure() throws Exception {
        server = TestSite.start(app, "alice", "secret1");
        // The query makes the provider create usage.db with both tables before one is dropped. A
        // write to the missing table then fails with a runtime exception while the status is at
        // the database step.
        app.getContentResolver().query(UsageContract.PlanTable.CONTENT_URI, null, null, null, null).close();
        SQLiteDatabase db = app.openOrCreateDatabase("usage.db", Context.MODE_PRIVATE, null);
        db.execSQL("DROP TABLE " + UsageContract.UsageTable.TABLE_NAME);
        db.close();
        sync();
        assertResult(SERVICE_STATUS.STATUS_DB_ERROR, SERVICE_ERROR.ERROR_DB);
    }
}
