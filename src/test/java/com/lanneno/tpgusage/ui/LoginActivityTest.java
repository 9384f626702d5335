/*
 * Checks under Robolectric that submitting the login form stores the name and password in the
 * tpginfo preferences, marks the account done and sync not done, starts HomeActivity and finishes
 * the form. A second launch later in the same test then goes straight to HomeActivity. Only the
 * preferences written by the first launch link the two launches.
 */
package com.lanneno.tpgusage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.service.ServiceContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher logs in and opens HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logInStoresAccountAndOpensHomeThenSkipsForm() {
        // setupActivity runs create, start and resume, so the form's fields exist before text is
        // typed into them.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.account_name)).setText("alice");
        ((EditText) login.findViewById(R.id.account_passwd)).setText("secret1");
        login.findViewById(R.id.login).performClick();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        SharedPreferences sp = login.getSharedPreferences("tpginfo", Context.MODE_PRIVATE);
        assertEquals("alice", sp.getString("account_name", null));
        assertEquals("secret1", sp.getString("account_passwd", null));
        assertEquals(ServiceContract.PREFERENCE_ACCOUNT_STATUS_DONE, sp.getString("account_status", null));
        assertEquals(ServiceContract.PREFERENCE_SYNC_STATUS_NOT_DONE, sp.getString("sync_status", null));

        // No fields are filled this time, so the redirect can only come from the account status
        // saved above.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
