/*
 * onCreate chooses between two paths. If the account status is already done, it forwards to
 * HomeActivity without showing a layout; otherwise it shows the login form and waits for the
 * button. Both paths finish this activity after starting HomeActivity, so pressing back on the
 * home screen does not return here.
 */
package com.lanneno.tpgusage.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.service.ServiceContract;

/**
 * Launcher. Stores the account typed in and opens HomeActivity; once logged in, it opens
 * HomeActivity at once.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sp = getSharedPreferences(
                ServiceContract.PREFERENCE_FILE_TPG, Context.MODE_PRIVATE);
        if (ServiceContract.PREFERENCE_ACCOUNT_STATUS_DONE.equals(
                sp.getString(ServiceContract.PREFERENCE_ACCOUNT_STATUS, null))) {
            startHomeActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are stored too. The sync status is reset to not done, so the new
                // account's first sync is still pending.
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(ServiceContract.PREFERENCE_ACCOUNT_NAME, getFieldText(R.id.account_name));
                ed.putString(ServiceContract.PREFERENCE_ACCOUNT_PASSWD, getFieldText(R.id.account_passwd));
                ed.putString(ServiceContract.PREFERENCE_ACCOUNT_STATUS,
                        ServiceContract.PREFERENCE_ACCOUNT_STATUS_DONE);
                ed.putString(ServiceContract.PREFERENCE_SYNC_STATUS,
                        ServiceContract.PREFERENCE_SYNC_STATUS_NOT_DONE);
                // commit() writes synchronously, so the values are on disk before HomeActivity
                // reads them.
                ed.commit();
                startHomeActivity();
            }
        });
    }

    private String getFieldText(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private void startHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
