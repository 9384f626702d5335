package com.lanneno.tpgusage.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.util.Util;

/**
 * Hosts PlanListFragment. A selected plan's UsageFragment takes the list's place on one pane, or
 * fills the detail pane beside the list on a large screen.
 */
public class HomeActivity extends FragmentActivity implements PlanListFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout-large holds the detail pane, so it agrees with hasTwoPane().
        setContentView(R.layout.activity_home);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.plan_list, new PlanListFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list's view exists from here on; beside the detail pane a clicked plan stays marked.
        if (hasTwoPane()) {
            ((PlanListFragment) getSupportFragmentManager().findFragmentById(R.id.plan_list))
                    .setActivateOnItemClick(true);
        }
    }

    public boolean hasTwoPane() {
        return Util.isTablet(this);
    }

    @Override
    public void onItemSelected(String id) {
        Bundle arguments = new Bundle();
        arguments.putString(UsageFragment.ARG_ITEM_ID, id);
        UsageFragment fragment = new UsageFragment();
        fragment.setArguments(arguments);

        if (hasTwoPane()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.plan_list, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
