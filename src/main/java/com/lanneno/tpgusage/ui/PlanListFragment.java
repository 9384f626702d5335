/*
 * Shows every plan row from the usage content provider and reports the plan id of a clicked row to
 * the host activity, which must implement Callbacks and be a HomeActivity. When the activity is
 * created it reads the "sync_status" flag in the "tpginfo" preferences. If no full sync has
 * completed, it starts SyncService with SYNC_ALL. Otherwise it starts the cursor loader at once. A
 * local broadcast receiver, registered in onAttach and unregistered in onDetach, hears the service
 * result: it clears the refreshing flag that drives the progress action view, records success and
 * then starts the loader, while a logout broadcast finishes the activity.
 */
package com.lanneno.tpgusage.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanneno.tpgusage.R;
import com.lanneno.tpgusage.provider.UsageContract;
import com.lanneno.tpgusage.service.ServiceContract;
import com.lanneno.tpgusage.service.SyncService;
import com.lanneno.tpgusage.util.Util;

import java.lang.ref.WeakReference;

public class PlanListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Bundle key for mIsRefreshing, so a refresh that is still running keeps its progress action
     * view after the fragment's view and menu are rebuilt.
     */
    private static final String STATE_REFRESH_STATE = "refresh_state";

    /**
     * The same id is passed to initLoader and restartLoader, so this fragment manages a single
     * plan cursor loader.
     */
    private static final int LOADER_PLAN_ID = 0;

    private static final String TAG = PlanListFragment.class
            .getSimpleName();

    /**
     * Starts as the no-op callbacks and is set back to them in onDetach, so a click handled while
     * detached reaches no stale activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = 0;

    /**
     * True from startRefresh until PlanReceiver gets any SYNC_ALL result. It blocks duplicate
     * service starts and chooses the refresh action view.
     */
    boolean mIsRefreshing = false;

    /**
     * Static so that the static adapter can read it through hasTwoPane(). It is written from
     * HomeActivity in onActivityCreated.
     */
    private static boolean isTwoPane = false;

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };

    PlanReceiver mPlanReceiver;

    PlanListAdapter mAdapter;

    public interface Callbacks {
        public void onItemSelected(String id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            // Fails at attach time rather than with a ClassCastException at the cast below.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

        // Listens for the local "ACTION_RECEIVER" action, which carries both SyncService results
        // and the logout broadcast sent by SettingActivity.
        mPlanReceiver = new PlanReceiver();
        IntentFilter filter = new IntentFilter("com.lanneno.tpgusage.ACTION_RECEIVER");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mPlanReceiver, filter);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
                setActivatedPosition(savedInstanceState
                        .getInt(STATE_ACTIVATED_POSITION));
            }
            if (savedInstanceState.containsKey(STATE_REFRESH_STATE)) {
                mIsRefreshing = savedInstanceState
                        .getBoolean(STATE_REFRESH_STATE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a HomeActivity, or this cast throws ClassCastException.
        isTwoPane = ((HomeActivity) getActivity()).hasTwoPane();

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        // Give some text to display if there is no data.
        setEmptyText("No plan info");

        // Starts without a cursor. onLoadFinished swaps in the loaded cursor, and onLoaderReset
        // removes it.
        mAdapter = new PlanListAdapter(this, null);
        setListAdapter(mAdapter);

        ListView listView = getListView();
        listView.setSelector(android.R.color.transparent);
        listView.setCacheColorHint(Color.WHITE);

        // Keeps the list hidden behind the progress indicator until onLoadFinished shows it.
        setListShown(false);

        // Check sync flag
        SharedPreferences sp = getActivity().getSharedPreferences(
                "tpginfo", Context.MODE_PRIVATE);
        String syncStatus = sp.getString("sync_status",
                "sync_status_not_done");

        // Only updateSyncPreference(true) writes "sync_status_done", after a successful SYNC_ALL.
        // Any other value, including the default, starts a refresh instead, and the loader then
        // starts when the receiver gets STATUS_DONE.
        if (!syncStatus.equals("sync_status_done")) {
            // Trigger refresh
            startRefresh();
        } else {
            // start loading data
            startLoader(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;

        // mPlanReceiver is created in onAttach, so it is null only if attach never ran.
        if (mPlanReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mPlanReceiver);
        }
    }

    public static boolean hasTwoPane() {
        return isTwoPane;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        super.onListItemClick(listView, view, position, id);

        // The cursor must be moved to the clicked row before it is read.
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);
        String planId = c.getString(UsageContract.PlanTable.PLAN_COLUMN_PLAN_ID);
        // Reports the plan id string read from the row, not the list's row id.
        mCallbacks.onItemSelected(planId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a real position, and onViewCreated restores only when the
        // key is present, so INVALID_POSITION is never replayed.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        outState.putBoolean(STATE_REFRESH_STATE, mIsRefreshing);
    }

    /**
     * Kept so that later calls can swap the refresh action view. It is null until the menu is
     * built, and setRefreshActionButtonState returns early in that case.
     */
    private Menu mOptionsMenu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.plan, menu);
        mOptionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        // Applies the saved state to the new menu. For example, after rotation with mIsRefreshing
        // restored as true, the rebuilt menu shows progress at once.
        setRefreshActionButtonState(mIsRefreshing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two items this menu owns count as handled. Any other item is passed to the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.action_refresh:
            startRefresh();
            break;
        case R.id.action_settings:
            startSettingActivity();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    void setRefreshActionButtonState(boolean refreshing) {
        if (mOptionsMenu == null) {
            return;
        }

        final MenuItem refreshItem = mOptionsMenu
                .findItem(R.id.action_refresh);
        if (refreshItem != null) {
            if (refreshing) {
                // While refreshing, the refresh item shows an indeterminate progress layout.
                // Passing null brings back its normal icon.
                MenuItemCompat.setActionView(refreshItem,
                        R.layout.actionbar_indeterminate_progress);
            } else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the row that was activated before. In both branches the new
        // value is stored, which bindView and selectListItem read.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * start refreshing usage for all plans.
     */
    private void startRefresh() {
        // Only one SYNC_ALL request runs at a time. Further taps are ignored until PlanReceiver
        // clears the flag.
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            setRefreshActionButtonState(mIsRefreshing);

            Activity activity = getActivity();
            Intent intent = new Intent(activity, SyncService.class);
            // The action and the "service_api" extra tell SyncService to run the sync-all
            // operation. Its answer comes back through PlanReceiver.
            intent.setAction("com.lanneno.tpgusage.ACTION_SERVICE");
            intent.putExtra("service_api",
                    ServiceContract.SERVICE_API.SYNC_ALL);
            activity.startService(intent);
        }
    }

    private void startSettingActivity() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    private void startLoader(boolean isRestart) {
        // true discards any existing loader and queries again. false reuses an existing loader and
        // its last cursor, or creates one if none exists.
        if (isRestart) {
            getLoaderManager().restartLoader(LOADER_PLAN_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_PLAN_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = UsageContract.PlanTable.CONTENT_URI;
        // No selection and no sort order, so all plan rows come back in the provider's default
        // order. The projection must hold the PLAN_COLUMN_* indexes that bindView and
        // onListItemClick read by position.
        CursorLoader loader = new CursorLoader(getActivity(), baseUri,
                UsageContract.PlanTable.PROJECTION_PLAN, null, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // The show animation is used only while the fragment is resumed. Otherwise the list
        // appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // In two-pane layouts each finished load clicks the activated row again (row 0 by
        // default), so the detail pane shows a plan.
        if (((HomeActivity) getActivity()).hasTwoPane()) {
            selectListItem(mActivatedPosition);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to a cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    void selectListItem(int position) {
        mActivatedPosition = position;

        // The click runs 500 ms later and reads mActivatedPosition at that moment, so a later
        // selectListItem call changes which row it clicks. It is skipped once the view is gone or
        // when the list has no such row.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if (getView() == null || mActivatedPosition >= mAdapter.getCount()) {
                    return;
                }
                // getChildAt counts only the visible children. It matches the adapter position
                // only while the list is scrolled to its top row. performItemClick reaches
                // onListItemClick, which reports the plan id.
                getListView().performItemClick(
                        getListView().getChildAt(mActivatedPosition),
                        mActivatedPosition, mAdapter.getItemId(mActivatedPosition));
            }
        };
        // The Handler is bound to the calling thread's looper, here the main thread, so the click
        // runs on the UI thread.
        h.postDelayed(r, 500);
    }

    /**
     * Static, and it holds the fragment only through a WeakReference, so the adapter does not keep
     * a destroyed fragment alive.
     */
    public static class PlanListAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;

        private WeakReference<PlanListFragment> mWeakFragment;

        public PlanListAdapter(PlanListFragment fragment, Cursor c) {
            // With autoRequery off, the adapter never re-queries by itself. New data arrives only
            // when the loader swaps in a cursor.
            super(fragment.getActivity(), c, false /* autoRequery */);
            mWeakFragment = new WeakReference<PlanListFragment>(fragment);
            mInflater = (LayoutInflater) fragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // CursorAdapter moves the cursor to the row being bound before calling bindView, so
            // this is the list position that is compared with mActivatedPosition.
            int position = cursor.getPosition();
            String planId = cursor.getString(UsageContract.PlanTable.PLAN_COLUMN_PLAN_ID);
            String planNo = cursor.getString(UsageContract.PlanTable.PLAN_COLUMN_NUMBER);
            String planPrepost = cursor.getString(UsageContract.PlanTable.PLAN_COLUMN_TYPE);
            String info = "position=" + position + ", planId=" + planId;
            Log.d(TAG, "bindView:" + info);

            ((TextView) view.findViewById(R.id.text)).setText(planPrepost);
            ((TextView) view.findViewById(R.id.text2)).setText(planNo);

            // only provide selection effects for two pane layouts
            if (PlanListFragment.hasTwoPane()) {
                // Null once the fragment has been garbage collected. The row's activated state is
                // then left as it is.
                PlanListFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    Util.setActivatedCompat(view,
                            fragment.mActivatedPosition == position);
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds each row itself.
            View view = mInflater.inflate(R.layout.list_plan_item, parent,
                    false);
            return view;
        }
    }

    /**
     * Returns the commit result, or true when nothing needs writing. For example, with status true
     * and the flag already "sync_status_done", nothing is written and the result is true. With
     * status false, "sync_status_not_done" is always written.
     */
    private boolean updateSyncPreference(boolean status) {
        boolean apply = false;
        SharedPreferences tpgPreference = getActivity()
                .getSharedPreferences("tpginfo", Context.MODE_PRIVATE);
        String syncStatus = tpgPreference.getString("sync_status",
                "sync_status_not_done");
        if (status && !syncStatus.equals("sync_status_done")) {
            SharedPreferences.Editor ed = tpgPreference.edit();
            ed.putString("sync_status", "sync_status_done");
            apply = ed.commit();
        } else if (!status){
            SharedPreferences.Editor ed = tpgPreference.edit();
            ed.putString("sync_status", "sync_status_not_done");
            apply = ed.commit();
        } else {
            apply = true;
        }
        return apply;
    }

    /**
     * Handles "com.lanneno.tpgusage.ACTION_RECEIVER" broadcasts. SYNC_ALL results come from the
     * service and SYNC_LOGOUT comes from SettingActivity.
     */
    private class PlanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle info = intent.getExtras();
            // Broadcasts without extras are ignored.
            if (info != null) {
                ServiceContract.SERVICE_API api = (ServiceContract.SERVICE_API) info
                        .getSerializable("service_api");
                // Used only for the log line at the end.
                String status = "error";
                if (api == ServiceContract.SERVICE_API.SYNC_ALL) {
                    // Every SYNC_ALL result, success or failure, ends the refreshing state, so the
                    // user can refresh again.
                    mIsRefreshing = false;
                    setRefreshActionButtonState(mIsRefreshing);

                    ServiceContract.SERVICE_STATUS serviceStatus = (ServiceContract.SERVICE_STATUS) info
                            .getSerializable("service_status");
                    ServiceContract.SERVICE_ERROR serviceError = (ServiceContract.SERVICE_ERROR) info
                            .getSerializable("service_error");
                    String msg = "TPG usage has been updated";
                    // Only STATUS_DONE marks the sync as done and starts loading. After a failure
                    // the flag stays unset, so the next onActivityCreated starts another refresh.
                    if (serviceStatus == ServiceContract.SERVICE_STATUS.STATUS_DONE) {
                        updateSyncPreference(true);
                        status = "api is SYNC_ALL, status is STATUS_DONE";
                        Toast.makeText(context, msg,
                                Toast.LENGTH_SHORT).show();

                        // initLoader creates the loader after the first successful sync. If a
                        // loader already exists, it is kept.
                        startLoader(false);
                    } else if (serviceStatus == ServiceContract.SERVICE_STATUS.STATUS_LOGIN_ERROR) {
                        msg = "TPG refresh failed";

                        // Three login errors get their own suffix. Any other error keeps the plain
                        // "TPG refresh failed" message.
                        if (serviceError == ServiceContract.SERVICE_ERROR.ERROR_LOGIN_PASSWD) {
                            msg = msg + " due to log in error";
                        } else if (serviceError == ServiceContract.SERVICE_ERROR.ERROR_LOGIN_TOO_OFTEN) {
                            msg = msg + " due to too often request";
                        } else if (serviceError == ServiceContract.SERVICE_ERROR.ERROR_PLAN_NOTSUPPORT) {
                            msg = msg + " due to supported plan info";
                        }
                        Toast.makeText(context, msg,
                                Toast.LENGTH_SHORT).show();
                        status = msg;
                    } else {
                        msg = "TPG refresh failed";
                        Toast.makeText(context, msg,
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (api == ServiceContract.SERVICE_API.SYNC_LOGOUT) {
                    Log.d(TAG, "PlanReceiver got a logout msg");
                    // Finishing the host closes the plan list after logout. SettingActivity opens
                    // LoginActivity itself.
                    Activity at = getActivity();
                    if (at != null) {
                        at.finish();
                    }
                }
                Log.d(TAG, "PlanReceiver got status=" + status);
            }
        }
    }
}
