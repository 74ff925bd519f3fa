/*
 * Lists installed apps that can be added to hibernation, showing a progress wheel while an
 * AsyncTask builds the list. Each resume starts a new LoadAppsTask and each pause cancels it. The
 * task reads the app table from a content provider, drops excluded packages and those already on
 * the hibernate list, marks apps that have a qualifying running service, and sorts the rest. Back
 * on the UI thread, the first result creates the adapter and sticky section headers; later results
 * replace the adapter's items and re-key its checked selections. The add button's label shows the
 * checked count and is refreshed through the Refreshable callback.
 */
package com.gn.codebase.memorybooster.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gn.clean.codebase.app.AppInfoSync;
import com.gn.codebase.adapter.Refreshable;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.decoration.StickyHeaderDecoration;
import com.gn.codebase.customview.header.DecorationStyle;
import com.gn.codebase.customview.header.HeaderAdapterWrapper;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.adapter.MonitorListAdapter;
import com.gn.codebase.memorybooster.adapter.MonitorSectionHeaders;
import com.gn.codebase.memorybooster.adapter.MonitoredAppItem;
import com.gn.codebase.memorybooster.task.ProcessScanner;
import com.gn.codebase.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HibernateMonitorFragment extends Fragment implements Refreshable {

    /**
     * Stays null until the first onPostExecute builds it; the button listeners and
     * updateAddButtonText read its checkedItems.
     */
    private MonitorListAdapter adapter;
    private RecyclerView listView;
    private ProgressWheel progressWheel;
    private Button addButton;

    private StickyHeaderDecoration decoration;
    /**
     * Holds the task most recently started in onResume, so onPause can cancel it.
     */
    private LoadAppsTask loadTask;

    public static HibernateMonitorFragment newInstance() {
        return new HibernateMonitorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onOptionsItemSelected is not called for menu items.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hibernate_monitor, container, false);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        listView = (RecyclerView) rootView.findViewById(android.R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip a
        // relayout of itself.
        listView.setHasFixedSize(true);
        // Keeps touches from being split across several rows at once, so only one row at a time
        // takes a touch.
        listView.setMotionEventSplittingEnabled(false);

        addButton = (Button) rootView.findViewById(R.id.add_button);
        addButton.setBackground(ViewUtils.getButtonBackground(getActivity()));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.removeCheckedApps();
            }
        });

        addButton.setBackground(ViewUtils.getButtonBackground(getActivity()));
        // With nothing checked this only shows a snackbar and returns; otherwise it removes the
        // checked apps and refreshes the count in the button label.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter.checkedItems.size() == 0){
                    Snackbar.make(listView, R.string.hibernate_no_app_selected, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                    return;
                }
                adapter.removeCheckedApps();
                updateAddButtonText();
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private void updateAddButtonText(){
        // For example, with 3 checked apps the label is the string resource followed by " 3"; with
        // none, the count is left off.
        int count = adapter.checkedItems.size();
        addButton.setText(getString(R.string.hibernate_monitor_add_apps) + (count > 0 ? " " + count : ""));
    }


    @Override
    public void onPause() {
        // cancel(true) may interrupt the worker thread; the task also polls isCancelled between
        // steps, and onCancelled then runs instead of onPostExecute.
        if(loadTask != null){
            loadTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be an AppCompatActivity that has a support action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.hibernate_monitor_title);

        // A new task is made on every resume, because an AsyncTask instance can be executed only
        // once.
        loadTask = new LoadAppsTask();
        loadTask.execute();
    }



    final class LoadAppsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            ((View)listView.getParent()).setVisibility(View.GONE);
            // The list's parent is hidden while the wheel spins; both onPostExecute and
            // onCancelled show it again and hide the wheel.
            progressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A detached fragment has no context to query with, so the task cancels itself and
            // onCancelled restores the views.
            if(getContext() == null){
                cancel(true);
                return null;
            }


            final HashMap<String, Long> runningApps = new HashMap<String, Long>();
            // Running services are gathered first so that each app row can be looked up in this
            // map while the cursor is read.
            collectRunningApps(runningApps);

            String[] projection = {
                    "_id",
                    "package",
                    "app_name",
                    "app_type",
            };

            boolean showSysApp = AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_hibernate_show_sys), false);
            // With the system preference on, every app_type except 2 is read; with it off, only
            // app_type 0 is read.
            String selection = showSysApp ? "app_type!=2" : "app_type=0";
            Cursor cursor = getContext().getApplicationContext().getContentResolver()
                                .query(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP")),
                                        projection, selection, null, null);

            // Checks for cancellation after the provider query and closes the cursor before
            // leaving.
            if(isCancelled()) {
                if(cursor != null){
                    cursor.close();
                }
                return null;
            }

            // Without a cursor there is no list: onCancelled runs instead of onPostExecute.
            if(cursor == null){
                cancel(true);
                return null;
            }

            ArrayList<MonitoredAppItem> items = new ArrayList<>();
            items.clear();
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop never runs
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if(isCancelled()){
                    cursor.close();
                    return null;
                }

                String packageName = cursor.getString(cursor.getColumnIndex("package"));
                // The settings app and any package in the scanner's white list never appear in the
                // list.
                if(packageName.equals("com.android.settings") || ProcessScanner.whiteList.contains(packageName)) {
                    cursor.moveToNext();
                    continue;
                }

                // One query per package against the hibernate list; any row there means the app is
                // already hibernated, so it is skipped. The cursor is closed on both paths.
                Cursor hListCursor = getContext().getApplicationContext().getContentResolver()
                            .query(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                                new String[] {"_id"},
                                "package=?", new String[] { packageName }, null, null);
                if(hListCursor != null && hListCursor.getCount() > 0){
                    hListCursor.close();
                    cursor.moveToNext();
                    continue;
                }
                if(hListCursor != null){
                    hListCursor.close();
                }

                MonitoredAppItem item = new MonitoredAppItem();

                item.label = cursor.getString(cursor.getColumnIndex("app_name"));
                item.packageName = packageName;
                item.category = cursor.getInt(cursor.getColumnIndex("app_type"));

                // lastUsedTime is in seconds, as stored by collectRunningApps. A running app of
                // category 0 becomes -1 so that it sorts ahead of the other category-0 apps.
                Long lastUsedTime = runningApps.get(item.packageName);
                if(lastUsedTime != null) {
                    item.lastUsedTime = lastUsedTime;

                    if(item.category == 0){
                        item.category = -1;
                    }
                }

                AppInfoSync syncer
                        = new AppInfoSync(getContext().getApplicationContext());
                // Looks up whether the package has a push receiver; a new AppInfoSync is made for
                // each row.
                item.usesGcm = syncer.hasPushReceiver(item.packageName);

                items.add(item);
                cursor.moveToNext();
            }

            cursor.close();

            // Orders first by category ascending, then by label ignoring case. For example, a
            // running app (category -1) compared with an idle one (0) gives -1 - 0 = -1, so it
            // comes first; two apps of the same category fall back to their labels, as "alpha"
            // before "Beta".
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    MonitoredAppItem itemA = (MonitoredAppItem)lhs;
                    MonitoredAppItem itemB = (MonitoredAppItem)rhs;

                    if(itemA.category != itemB.category) {
                        return itemA.category - itemB.category;
                    }

                    return itemA.label.compareToIgnoreCase(itemB.label);
                }
            });

            return items;
        }

        @Override
        protected void onPostExecute(Object o) {
            ArrayList<MonitoredAppItem> items = (ArrayList<MonitoredAppItem>) o;
            // When the fragment has left its activity, the result is dropped without touching any
            // view.
            if (!isAdded() || getActivity() == null){
                return;
            }

            progressWheel.setVisibility(View.GONE);
            ((View)listView.getParent()).setVisibility(View.VISIBLE);

            ((ViewGroup)addButton.getParent()).setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);

            // First load: the adapter, header wrapper and sticky decoration are built once and
            // attached, and the method returns before any checked-item handling.
            if (adapter == null) {
                adapter = new MonitorListAdapter(getActivity(), items, HibernateMonitorFragment.this);

                HeaderAdapterWrapper wrapper = new HeaderAdapterWrapper(listView
                        , new MonitorSectionHeaders(getActivity(), items));
                decoration = new StickyHeaderDecoration(getActivity(), wrapper, DecorationStyle.HEADER);
                decoration.attachAdapter(adapter);
                listView.addItemDecoration(decoration);
                listView.setAdapter(adapter);
                return;
            }

            // Later loads refill the adapter's existing item list in place rather than making a
            // new adapter.
            adapter.items.clear();
            adapter.items.addAll(items);
            adapter.notifyDataSetChanged();

            // Drop checked apps that are no longer installed
            if (adapter.checkedItems.size() > 0) {
                // Walks backward so that removing the entry at index i shifts only entries already
                // visited.
                for (int i = adapter.checkedItems.size() - 1; i >= 0; i--) {
                    int key = adapter.checkedItems.keyAt(i);
                    // checkedItems maps a list position to a package name, so each value is cast
                    // to String.
                    String packageName = (String) adapter.checkedItems.valueAt(i);
                    try {
                        // getPackageInfo throws NameNotFoundException for a package that is no
                        // longer installed, and that entry is removed.
                        adapter.activity.getPackageManager().getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        adapter.checkedItems.remove(key);
                    }
                }
                // Positions moved with the reload: each checked package is keyed by where it
                // stands now, and one that is no longer listed is dropped.
                SparseArray checked = adapter.checkedItems.clone();
                adapter.checkedItems.clear();
                // For example, {3:"a"} becomes {5:"a"} when "a" now stands at position 5, and a
                // package found at no position is not put back.
                for (int i = 0; i < checked.size(); i++) {
                    for (int position = 0; position < items.size(); position++) {
                        if (items.get(position).packageName.equals(checked.valueAt(i))) {
                            adapter.checkedItems.put(position, checked.valueAt(i));
                        }
                    }
                }
                // Notifies again so that rows already bound show the re-keyed checks.
                adapter.notifyDataSetChanged();
            }
            updateAddButtonText();

        }

        @Override
        protected void onCancelled() {
            // A cancelled task only restores the list and hides the wheel; the add button
            // container and the adapter are left as they were.
            if (!isAdded() || getActivity() == null){
                return;
            }

            progressWheel.setVisibility(View.GONE);
            ((View)listView.getParent()).setVisibility(View.VISIBLE);
        }

        private void collectRunningApps(HashMap<String, Long> out){
            ActivityManager manager
                    = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE asks for every running service the system reports.
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            // A package with several qualifying services is put once per service, so the last one
            // seen sets its value. For example, elapsedRealtime 500000 ms and activeSince 380000
            // ms store 120 seconds.
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                String packageName = service.service.getPackageName();

                // Also take out of the list ourselves
                if (getContext().getPackageName().equals(packageName)) {
                    continue;
                }

                // Skip persistent processes
                boolean persistent = (service.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0;
                if (persistent) {
                    continue;
                }

                // System processes are only listed when the preference allows it
                boolean system = (service.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0;
                if(system) {
                    if(!AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_hibernate_show_sys), false)) {
                        continue;
                    }
                } else { // user apps are listed only when started, in the background and without a client
                    boolean started = service.started;
                    if (service.foreground || !started || service.clientPackage != null){
                        continue;
                    }
                }

                // Seconds since the service became active
                out.put(packageName, (SystemClock.elapsedRealtime() - service.activeSince) / 1000);
            }
        }
    }

    @Override
    public final void refresh() {
        updateAddButtonText();
    }
}
