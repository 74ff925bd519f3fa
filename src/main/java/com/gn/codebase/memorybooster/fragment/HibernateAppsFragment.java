/*
 * Lists the apps recorded in a content provider's hibernate list and lets the user select and
 * remove them. Each resume starts AppListLoadTask: it queries the provider off the main thread,
 * turns each row into an AppItem, deletes rows for packages that are no longer installed, and
 * sorts the result. On the first load onPostExecute builds the adapter and sticky-header
 * decoration; on later loads it refills the same adapter and re-maps checked positions. The
 * adapter's selection request switches on selection mode, where the remove button deletes checked
 * rows from both the provider and the list. The fragment also binds to HibernateService and
 * registers itself as its stop listener, so a finished hibernation triggers another load.
 */
package com.gn.codebase.memorybooster.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gn.codebase.adapter.Refreshable;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.decoration.StickyHeaderDecoration;
import com.gn.codebase.customview.header.DecorationStyle;
import com.gn.codebase.customview.header.HeaderAdapterWrapper;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.adapter.AppItem;
import com.gn.codebase.memorybooster.adapter.HibernateListAdapter;
import com.gn.codebase.memorybooster.adapter.HibernateSectionHeaders;
import com.gn.codebase.memorybooster.service.HibernateService;
import com.gn.codebase.memorybooster.util.ForegroundServices;
import com.gn.codebase.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class HibernateAppsFragment extends Fragment implements Refreshable, HibernateListAdapter.SelectionRequestListener, HibernateService.HibernateStopListener {

    private RecyclerView recyclerView;
    private ProgressWheel progressWheel;
    private TextView hintView;
    private Button removeButton;

    private StickyHeaderDecoration itemDecoration;
    private CheckBox selectAllBox;
    private HibernateListAdapter adapter;

    private AppListLoadTask loadTask;
    /**
     * Mirrors the adapter's selection mode; it decides whether the add menu is inflated and
     * whether a reload must reconcile checked items.
     */
    public boolean selectionMode;

    protected ServiceConnection serviceConnection;
    /**
     * Stays null until onServiceConnected runs, so every use checks for null first.
     */
    protected HibernateService hibernateService;

    public static HibernateAppsFragment newInstance() {
        return new HibernateAppsFragment();
    }

    /**
     * Reads the count of checked entries in the adapter, so the adapter must exist. With 3 checked
     * items the label is the formatted remove string filled with 3; with none it falls back to the
     * plain remove title.
     */
    private void updateRemoveButton() {
        int selectedCount = adapter.checkedItems.size();
        if (selectedCount == 0) {
            removeButton.setText(R.string.title_remove);
        } else {
            removeButton.setText(String.format(getString(R.string.hibernate_remove_apps), selectedCount));
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast assumes the bound service hands back its LocalBinder, which exposes the
                // service instance directly.
                HibernateService.LocalBinder binder = (HibernateService.LocalBinder) service;
                hibernateService = binder.service;
                // Registering here means onHibernateStopped fires even if the binding completes
                // after onResume has already run.
                hibernateService.stopListener = HibernateAppsFragment.this;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        // An explicit start happens only when auto-hibernate is enabled; the bind below creates
        // the service regardless, through BIND_AUTO_CREATE.
        if (AppConfig.instance.getPreferences().getBoolean(getString(R.string.pref_key_auto_hibernate), false)) {
            Intent i = new Intent(getActivity(), HibernateService.class);
            getActivity().startService(i);
        }

        getActivity().bindService(new Intent(getActivity(), HibernateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the add action during selection; onSelectionRequested and exitSelectionMode
        // invalidate the menu so this runs again.
        if (!selectionMode) {
            inflater.inflate(R.menu.menu_hibernate, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hibernate_apps, container, false);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        hintView = (TextView) view.findViewById(R.id.hint);
        selectAllBox = (CheckBox) view.findViewById(R.id.select_all);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the box keys every list position to its package name; unchecking
                // empties the selection. Both paths redraw the whole list and relabel the remove
                // button.
                if (((CheckBox) view).isChecked()) {
                    for (int i = 0; i < adapter.items.size(); i++) {
                        adapter.checkedItems.put(i, adapter.items.get(i).packageName);
                    }
                } else {
                    adapter.checkedItems.clear();
                }
                adapter.notifyDataSetChanged();
                updateRemoveButton();
            }
        });

        removeButton = (Button) view.findViewById(R.id.remove);
        removeButton.setBackground(ViewUtils.getButtonBackground(getActivity()));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The adapter is only created once the first load finishes, so a tap before then
                // shows the same message as an empty selection.
                if (adapter == null) {
                    Snackbar.make(recyclerView, R.string.hibernate_no_app_selected, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                    return;
                }

                if (adapter.checkedItems.size() == 0) {
                    Snackbar.make(recyclerView, R.string.hibernate_no_app_selected, Snackbar.LENGTH_SHORT).setAction(null, null).show();
                    return;
                }

                // Walk backwards so earlier positions stay valid while removing
                for (int i = adapter.checkedItems.size() - 1; i >= 0; i--) {
                    // SparseArray keys are kept in ascending order, so walking i downward removes
                    // the highest positions first. With checked positions {1, 4}, item 4 is
                    // removed before item 1. The provider row is deleted by the stored package
                    // name, not by its position.
                    int position = adapter.checkedItems.keyAt(i);
                    adapter.items.remove(position);
                    adapter.activity.getContentResolver().delete(
                            Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            "package=?",
                            new String[]{(String) adapter.checkedItems.valueAt(i)});
                    adapter.notifyItemRemoved(position);
                }
                // Every remaining key would now point at a shifted position, so the whole
                // selection is dropped.
                adapter.checkedItems.clear();
                // With nothing left, selection mode ends, and exitSelectionMode shows the empty
                // hint.
                if (adapter.items.size() == 0) {
                    exitSelectionMode();
                }
                updateRemoveButton();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        recyclerView.setMotionEventSplittingEnabled(false);

        // The adapter lives on the fragment instance, so when the view is rebuilt, for example on
        // returning from the back stack, it is attached to the new RecyclerView along with a fresh
        // decoration.
        if (adapter != null) {
            HeaderAdapterWrapper header = new HeaderAdapterWrapper(recyclerView, new HibernateSectionHeaders(getActivity(), adapter.items));
            itemDecoration = new StickyHeaderDecoration(getActivity(), header, DecorationStyle.STANDARD);
            itemDecoration.attachAdapter(adapter);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops the service from calling back into a destroyed fragment
        // before the unbind.
        if (serviceConnection != null) {
            if (hibernateService != null) {
                hibernateService.stopListener = null;
            }
            getActivity().unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the monitor screen in place of this one and adds it to the back stack, so Back
        // returns here and onResume reloads the list.
        if (item.getItemId() == R.id.menu_add) {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_right_in,
                            R.anim.slide_left_out,
                            R.anim.slide_left_in,
                            R.anim.slide_right_out)
                    .replace(R.id.container,
                            HibernateMonitorFragment.newInstance(),
                            "hibernate_monitor")
                    .addToBackStack(null)
                    .commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Cancelling makes the task deliver to onCancelled instead of onPostExecute, so no view
        // updates happen after pause.
        if (loadTask != null)
            loadTask.cancel(true);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.hibernate_apps_title);

        // A new load runs on every resume, so the list matches the provider whenever the fragment
        // returns to the foreground.
        loadTask = new AppListLoadTask();
        loadTask.execute();

        // Re-registers after a pause; on the first resume the service may not be bound yet, and
        // onServiceConnected sets the listener instead.
        if (hibernateService != null) {
            hibernateService.stopListener = this;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The flag defaults to true and is written false right after the dialog is shown, so the
        // explanation appears only once.
        if (AppConfig.instance.getPreferences().getBoolean("KEY_HIBERNATION_EXPLAIN", true)) {
            new AlertDialog.Builder(getActivity(), AppConfig.instance.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatAlertDialogMemoryBoosterStyle))
                    .setTitle(R.string.hibernate_apps_title)
                    .setMessage(R.string.hibernate_explanation_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();

            AppConfig.instance.getPreferences().putBoolean("KEY_HIBERNATION_EXPLAIN", false);
        }
    }

    @Override
    public final void onSelectionRequested() {
        // Shows the bar containing the remove button, which is its parent view, and rebuilds the
        // menu so the add action is hidden.
        selectionMode = true;
        adapter.setSelectionMode(selectionMode);
        ((View) removeButton.getParent()).setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public final void refresh() {
        // The box is ticked only when the checked count equals the item count; an empty list with
        // nothing checked also gives 0 == 0 and ticks it.
        selectAllBox.setChecked(adapter.checkedItems.size() == adapter.items.size());
        updateRemoveButton();
    }

    public final void exitSelectionMode() {
        selectionMode = false;
        adapter.setSelectionMode(selectionMode);
        ((View) removeButton.getParent()).setVisibility(View.GONE);
        selectAllBox.setChecked(false);
        // The hint shows only when no items remain.
        if (adapter.items.size() > 0) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public final void onHibernateStopped() {
        // Reloads the list because hibernation may have changed which apps are stopped or in the
        // foreground.
        loadTask = new AppListLoadTask();
        loadTask.execute();
        if (getActivity() != null) {
            // Repeatedly suppress the pending activity transition animation
            for (int i = 0; i < 30; i++) {
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns the list as Object, and onPostExecute casts it back.
     */
    private final class AppListLoadTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            return queryApps();
        }

        @Override
        protected final void onPostExecute(Object o) {
            // queryApps returns null only on paths that have cancelled the task, and a cancelled
            // task never reaches onPostExecute, so items is non-null here.
            ArrayList<AppItem> items = (ArrayList<AppItem>) o;
            // The fragment may have been detached while the query ran; touching its views or
            // context then would fail.
            if (!isAdded()) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            progressWheel.setVisibility(View.GONE);
            if (items.size() == 0) {
                hintView.setVisibility(View.VISIBLE);
            } else {
                hintView.setVisibility(View.GONE);
            }
            // The first load makes the fragment both the selection listener and the refresh
            // callback for the adapter.
            if (adapter == null) {
                adapter = new HibernateListAdapter(
                        getActivity(), items, HibernateAppsFragment.this);
                adapter.callback = HibernateAppsFragment.this;
                HeaderAdapterWrapper header = new HeaderAdapterWrapper(recyclerView, new HibernateSectionHeaders(getActivity(), items));
                itemDecoration = new StickyHeaderDecoration(getActivity(), header, DecorationStyle.STANDARD);
                itemDecoration.attachAdapter(adapter);
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setAdapter(adapter);
            } else {
                // Refills the existing adapter in place instead of replacing it, so the decoration
                // attached on the first load stays on the same adapter.
                adapter.items.clear();
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
                if (selectionMode) {
                    // Drop selections whose packages are no longer installed
                    if (adapter.selectionMode && adapter.checkedItems.size() > 0) {
                        // Iterates downward because removing an entry shifts the indices of the
                        // entries after it.
                        for (int i = adapter.checkedItems.size() - 1; i >= 0; i--) {
                            int position = adapter.checkedItems.keyAt(i);
                            String packageName = (String) adapter.checkedItems.valueAt(i);
                            try {
                                // Used only as an existence check: an uninstalled package throws
                                // NameNotFoundException and its checked entry is removed by key.
                                adapter.activity.getPackageManager().getPackageInfo(packageName, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                adapter.checkedItems.remove(position);
                            }
                        }
                        // Positions moved with the reload: each checked package is keyed by
                        // where it stands now, and one that is no longer listed is dropped.
                        SparseArray checked = adapter.checkedItems.clone();
                        // Example: a package checked at position 2 before the reload now sits at
                        // position 0, so it is stored again under key 0. If the package appears
                        // nowhere in items, it is not re-added.
                        adapter.checkedItems.clear();
                        for (int i = 0; i < checked.size(); i++) {
                            for (int position = 0; position < items.size(); position++) {
                                if (items.get(position).packageName.equals(checked.valueAt(i))) {
                                    adapter.checkedItems.put(position, checked.valueAt(i));
                                }
                            }
                        }
                        // Redraws the list so the check marks follow the remapped positions.
                        adapter.notifyDataSetChanged();
                    }
                    // Relabels the button after a reload, whether or not any entries were dropped.
                    updateRemoveButton();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            if (!isAdded()) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            // Only the progress wheel is hidden; the current list and hint are left as they were.
            progressWheel.setVisibility(View.GONE);
        }

        private ArrayList<AppItem> queryApps() {

            Context context = getContext();

            // A detached fragment has no context; cancelling makes onCancelled run instead of
            // onPostExecute receiving null.
            if (context == null) {
                cancel(true);
                return null;
            }

            String[] projection = new String[]{
                    "_id",
                    "package",
            };

            Cursor c = context
                    .getContentResolver()
                    .query(
                            Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            projection,
                            null,
                            null,
                            null);

            // The query can take a while, so cancellation is checked afterwards, and the cursor is
            // closed before giving up.
            if (isCancelled()) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            // Without a cursor there is no list: onCancelled runs instead of onPostExecute.
            if (c == null) {
                cancel(true);
                return null;
            }

            ArrayList<AppItem> items = new ArrayList<AppItem>();
            PackageManager pm = getContext().getPackageManager();
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
            // an empty list is returned.
            c.moveToFirst();
            // Foreground packages are read once per load and checked against each row.
            Set<String> foregroundPackages = ForegroundServices.getForegroundPackages(getContext());
            while (!c.isAfterLast()) {

                if (isCancelled()) {
                    c.close();
                    return null;
                }

                String pkg = c.getString(c.getColumnIndex("package"));
                try {
                    // A package that is no longer installed throws here, and its row is deleted
                    // from the provider so later loads skip it.
                    ApplicationInfo ai = pm.getPackageInfo(pkg, 0).applicationInfo;
                    AppItem item = new AppItem();
                    item.label = ai.loadLabel(pm).toString();
                    item.packageName = ai.packageName;
                    // Sort order: regular apps, then foreground apps, then stopped apps
                    item.category = (ai.flags & ApplicationInfo.FLAG_STOPPED) == ApplicationInfo.FLAG_STOPPED ? 2 : 0;
                    // The empty-set check short-circuits the contains lookup.
                    item.isForeground = (foregroundPackages.size() > 0) && foregroundPackages.contains(ai.packageName);
                    if (item.isForeground) {
                        item.category = 1;
                    }
                    items.add(item);
                } catch (PackageManager.NameNotFoundException e) {
                    getContext().getContentResolver().delete(Uri.parse(
                            AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_HIBERNATE_LIST")),
                            "package=?",
                            new String[]{pkg});
                }
                c.moveToNext();
            }

            c.close();

            // Sorts by category ascending, then by label ignoring case. For example, "beta" (0),
            // "Alpha" (2) and "alpha2" (0) sort to alpha2, beta, Alpha. Subtraction cannot
            // overflow because categories are only 0 to 2.
            Collections.sort(items, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem lhs, AppItem rhs) {
                    if (lhs.category != rhs.category) {
                        return lhs.category - rhs.category;
                    }
                    return lhs.label.compareToIgnoreCase(rhs.label);
                }
            });

            return items;
        }
    }
}
