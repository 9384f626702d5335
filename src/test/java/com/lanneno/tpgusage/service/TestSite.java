/*
 * start() and run() are used as a pair. start() launches the site from the data file and points
 * the app's preferences at it. run() executes one sync synchronously, so a test can assert on the
 * result as soon as run() returns.
 */
package com.lanneno.tpgusage.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Paths;

import stubs.MemberSite;

/**
 * Test helper: the member site stand-in on a free port with the account stored as LoginActivity
 * stores it, and the service intent that the app started run as SyncService's worker runs it.
 */
public class TestSite {

    public static HttpServer start(Context context, String account, String passwd)
            throws IOException {
        // Port 0 lets the server take a free port, and the real port is read back for the site
        // URL.
        HttpServer server = MemberSite.start(Paths.get("stubs/site-data.txt"), 0);
        context.getSharedPreferences(ServiceContract.PREFERENCE_FILE_TPG, Context.MODE_PRIVATE)
                .edit()
                .putString(ServiceContract.PREFERENCE_SITE_URL,
                        "http://127.0.0.1:" + server.getAddress().getPort())
                .putString(ServiceContract.PREFERENCE_ACCOUNT_NAME, account)
                .putString(ServiceContract.PREFERENCE_ACCOUNT_PASSWD, passwd)
                .putString(ServiceContract.PREFERENCE_ACCOUNT_STATUS,
                        ServiceContract.PREFERENCE_ACCOUNT_STATUS_DONE)
                .commit();
        return server;
    }

    public static void runStartedSync(Application app) {
        // getNextStartedService removes the intent from the queue, so each started sync is run
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        run(intent);
    }

    public static void run(Intent intent) {
        // onHandleIntent is called directly on the test thread instead of a worker, and idling the
        // main looper afterwards delivers the local broadcast.
        Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
