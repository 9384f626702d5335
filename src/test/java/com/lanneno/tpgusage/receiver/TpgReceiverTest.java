/*
 * The alarm action is sent to TpgReceiver and the hand-off to SyncService is checked. The receiver
 * marks refreshing, takes a wake lock and starts the sync with SYNC_USAGE_ALARAM, and the sync's
 * finally block later clears both. The sync runs on the test thread through TestSite against the
 * first account, whose two kept plans give two usage rows.
 */
package com.lanneno.tpgusage.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import com.lanneno.tpgusage.provider.UsageContract;
import com.lanneno.tpgusage.service.ServiceContract;
import com.lanneno.tpgusage.service.TestSite;
import com.lanneno.tpgusage.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The daily alarm refreshes the usage rows. */
@RunWith(RobolectricTestRunner.class)
public class TpgReceiverTest {

    @Test
    public void alarmRunsUsageSyncThenClearsFlagAndWakeLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = TestSite.start(app, "alice", "secret1");
        try {
            app.sendBroadcast(new Intent(app, TpgReceiver.class).setAction(TpgReceiver.ACTION_ALARM));
            // Idling the main looper delivers the broadcast, which the receiver handles there.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(Util.isRefreshing(app));
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(wakeLock.isHeld());
            // Peeking leaves the intent queued, so runStartedSync below can still take it.
            Intent sync = shadowOf(app).peekNextStartedService();
            assertEquals(ServiceContract.SERVICE_API.SYNC_USAGE_ALARAM,
                    sync.getSerializableExtra(ServiceContract.SERVICE_API_KEY));
            TestSite.runStartedSync(app);

            Cursor c = app.getContentResolver().query(UsageContract.UsageTable.CONTENT_URI,
                    UsageContract.UsageTable.PROJECTION_USAGE, null, null, null);
            assertEquals(2, c.getCount());
            c.close();
            assertFalse(Util.isRefreshing(app));
            // The wake lock is released by SyncService because the intent carries
            // SYNC_USAGE_ALARAM.
            assertFalse(wakeLock.isHeld());
        } finally {
            server.stop(0);
        }
    }
}
