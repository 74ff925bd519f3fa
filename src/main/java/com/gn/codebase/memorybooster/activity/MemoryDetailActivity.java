/*
 * Lists the apps that hold memory, as read from an app-usage content provider, and frees the ones
 * the user checks. refreshAppList queries the provider, builds AppInfo rows through PackageManager
 * and hands them to MemoryAppAdapter. Two local broadcast receivers are registered in onResume and
 * removed in onPause: one updates the usage text and the other reloads the list. The adapter
 * reports checked-size changes through onDataChanged and refresh. The floating button removes the
 * checked rows and kills their processes on a worker thread, stores clean statistics, and after
 * 1.5 s opens CleanMemoryActivity.
 */
package com.gn.codebase.memorybooster.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.gn.clean.codebase.database.AppInfo;
import com.gn.codebase.adapter.animator.SlideItemAnimator;
import com.gn.codebase.adapter.ObserverHost;
import com.gn.codebase.adapter.Refreshable;
import com.gn.codebase.config.AppConfig;
import com.gn.codebase.customview.ProgressWheel;
import com.gn.codebase.customview.UpdateTextView;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.memorybooster.R;
import com.gn.codebase.memorybooster.adapter.MemoryAppAdapter;
import com.gn.codebase.memorybooster.task.MemoryCleaner;
import com.gn.codebase.memorybooster.task.MemoryMonitor;
import com.gn.codebase.util.SizeFormatter;

import java.util.ArrayList;

/**
 * The same instance serves as the adapter's change listener and as both constructor arguments, so
 * checked-size changes come back into onDataChanged or refresh.
 */
public class MemoryDetailActivity extends AppCompatActivity implements ObserverHost.ObserverCallback, Refreshable {

    private ProgressWheel progressWheel;
    private RecyclerView memoryList;
    private MemoryAppAdapter adapter;
    private UpdateTextView releaseText;
    private TextView usageText;
    private TextView unitText;
    private FloatingActionButton fab;
    /**
     * Seeded from launch intent extras and replaced on each total-update broadcast; totalMemory is
     * also the divisor for the freed percent.
     */
    private long usedMemory;
    private long totalMemory;

    /**
     * A missing extra reads as 0, so the usage text can show a zero size.
     */
    private BroadcastReceiver totalUpdateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent data) {
            usedMemory = data.getLongExtra("mem_used", 0);
            totalMemory = data.getLongExtra("mem_total", 0);
            usageText.setText(SizeFormatter.formatSize(usedMemory) + " / " + SizeFormatter.formatSize(totalMemory));
        }
    };

    /**
     * Unregistered by the clean button before the removal animation, so these broadcasts cannot
     * reload the list during a clean.
     */
    private BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent data) {
            refreshAppList();
        }
    };

    /**
     * The new list is assigned before syncCheckedState and before notifying, so checked state is
     * rebuilt against the new rows.
     */
    private void showAppList(ArrayList<AppInfo> apps) {
        adapter.apps = apps;
        adapter.syncCheckedState();
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns early while the RecyclerView is animating, so a reload cannot replace rows in the
     * middle of a removal animation.
     */
    private void refreshAppList() {
        if(memoryList.isAnimating()) {
            return;
        }

        PackageManager pm;
        ApplicationInfo ai;
        final ArrayList<AppInfo> appList = new ArrayList<>();
        final ArrayList<Long> checkedSizeList = new ArrayList<>();
        long checkedSize = 0;

        // Rows with zero memory are excluded, and sorting puts retain 0 rows first, each group
        // largest first; e.g. (retain 1, 50 MB), (0, 10 MB), (0, 30 MB) come back as 30 MB, 10 MB,
        // 50 MB.
        String[] projection = {"_id", "package", "memory", "retain"};
        Cursor cursor = getContentResolver().query(
                Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE")),
                projection,
                "memory != 0",
                null,
                "retain ASC,memory DESC"
        );
        // Without the provider there are no rows, and the progress wheel stays.
        if (cursor == null) {
            return;
        }

        pm = getPackageManager();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String packageName = cursor.getString(cursor.getColumnIndex("package"));

            PackageInfo packageInfo = null;
            try {
                // A package that is no longer installed throws NameNotFoundException; its row is
                // skipped and adds nothing to checkedSize.
                packageInfo = pm.getPackageInfo(packageName, 0);
                ai = packageInfo.applicationInfo;
                AppInfo ia = new AppInfo();
                ia.appName = ai.loadLabel(pm).toString();
                ia.packageName = ai.packageName;
                ia.versionCode = ai.uid;
                // The memory column fills size, and versionName carries its formatted text for
                // display; versionCode carries the uid.
                ia.size = cursor.getLong(cursor.getColumnIndex("memory"));
                ia.versionName = SizeFormatter.formatSize(ia.size);
                // Rows whose retain column is 0 get disabled set, and their sizes are summed into
                // checkedSize, the figure the release text shows.
                ia.disabled = cursor.getInt(cursor.getColumnIndex("retain")) == 0;
                appList.add(ia);
                if (ia.disabled) {
                    checkedSizeList.add(ia.size);
                    checkedSize += ia.size;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        // With no rows, the size texts are hidden and the method returns before the wheel is
        // hidden or the adapter changes, so any earlier rows stay on screen.
        if (appList.size() == 0) {
            releaseText.setVisibility(View.INVISIBLE);
            unitText.setVisibility(View.INVISIBLE);
            return;
        } else {
            releaseText.setVisibility(View.VISIBLE);
            unitText.setVisibility(View.VISIBLE);
        }

        releaseText.setText(SizeFormatter.formatSizeShort(checkedSize, false));
        unitText.setText(SizeFormatter.getSizeUnit(checkedSize));
        progressWheel.setVisibility(View.GONE);
        // The first fill, while adapter.apps is still null, is posted to the main looper and runs
        // on a later pass; later reloads apply the list at once.
        if(adapter.apps == null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showAppList(appList);
                }
            });
        } else {
            showAppList(appList);
        }
    }

    /**
     * Recomputes the release size and unit from the adapter each time it reports a checked-state
     * change.
     */
    @Override
    public final void onDataChanged() {
        long checkedSize = adapter.getCheckedSize();
        releaseText.setText(SizeFormatter.formatSizeShort(checkedSize, false));
        unitText.setText(SizeFormatter.getSizeUnit(checkedSize));
    }

    /**
     * Does the same recomputation as onDataChanged, for callers that use the Refreshable
     * interface.
     */
    @Override
    public final void refresh() {
        long checkedSize = adapter.getCheckedSize();
        releaseText.setText(SizeFormatter.formatSizeShort(checkedSize, false));
        unitText.setText(SizeFormatter.getSizeUnit(checkedSize));
    }

    /**
     * The toolbar home button also ends here, so both exits use the scale-in and pull-down
     * animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.pull_down_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme is applied before super.onCreate and setContentView so the inflated
        // views use it.
        final int themeId = AppConfig.instance.getPreferences().getInt("KEY_MAIN_THEME", R.style.MemoryBoosterAppTheme);
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_memory_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        usedMemory = intent.getLongExtra("extra_key_memory_used", 0);
        totalMemory = intent.getLongExtra("extra_key_memory_total", 0);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        memoryList = (RecyclerView) findViewById(R.id.memory_list);
        memoryList.setLayoutManager(new LinearLayoutManager(this));
        memoryList.setHasFixedSize(true);
        memoryList.setMotionEventSplittingEnabled(false);
        // Zero durations make refresh updates apply without animation; the clean button later
        // installs a SlideItemAnimator with longer durations for removal only.
        memoryList.getItemAnimator().setAddDuration(0);
        memoryList.getItemAnimator().setChangeDuration(0);
        memoryList.getItemAnimator().setRemoveDuration(0);
        memoryList.addItemDecoration(new ItemDividerDecoration(this));
        adapter = new MemoryAppAdapter(this, this);
        // The clean button sets this to null before removing the checked rows.
        adapter.changeListener = this;
        memoryList.setAdapter(adapter);

        releaseText = (UpdateTextView) findViewById(R.id.memory_release);
        usageText = (TextView) findViewById(R.id.memory_usage);
        unitText = (TextView) findViewById(R.id.memory_unit);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter == null)
                    return;

                // Keys of checkedItems are positions into adapter.apps, and inserting at index 0
                // reverses the order; checked positions 1 and 4 give [pkg4, pkg1].
                final ArrayList<String> pkgList = new ArrayList<>(adapter.checkedItems.size());
                for (int i = 0; i < adapter.checkedItems.size(); i++) {
                    String pkg = adapter.apps.get(adapter.checkedItems.keyAt(i)).packageName;
                    pkgList.add(0, pkg);
                }

                // With nothing checked, only the snackbar is shown and no state changes.
                if (pkgList.size() == 0) {
                    Snackbar.make(memoryList, R.string.no_checked_app, Snackbar.LENGTH_SHORT)
                            .setAction(null, null)
                            .show();
                    return;
                }

                // Slower remove and change durations let the removed rows slide out visibly.
                memoryList.setItemAnimator(new SlideItemAnimator());
                memoryList.getItemAnimator().setRemoveDuration(600);
                memoryList.getItemAnimator().setChangeDuration(600);
                memoryList.getItemAnimator().setMoveDuration(300);
                LocalBroadcastManager.getInstance(MemoryDetailActivity.this).unregisterReceiver(singleUpdateReceiver);
                // The freed size is read while the checked rows are still in the adapter, before
                // removeCheckedItems runs.
                final long freed = adapter.getCheckedSize();
                adapter.changeListener = null;
                adapter.removeCheckedItems();
                AppConfig.instance.getPreferences().putLong("KEY_CLEAN_TIMESTAMP", System.currentTimeMillis());
                // Killing processes and updating the provider run off the main thread; a zeroed
                // memory column keeps the package out of the memory != 0 query on later loads.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        for (String pkg : pkgList) {
                            am.killBackgroundProcesses(pkg);
                            ContentValues values = new ContentValues();
                            values.put("memory", 0);
                            getContentResolver().update(
                                    Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE")),
                                    values,
                                    "package=?",
                                    new String[]{pkg});
                        }
                    }
                }).start();

                // Stores the freed byte count along with the two clean timestamps.
                AppConfig.instance.getPreferences().putLong("KEY_CLEANED_MEMORY", freed);
                // Wall-clock ms like KEY_CLEAN_TIMESTAMP above, so it holds across reboots.
                AppConfig.instance.getPreferences().putLong("KEY_CLEAN_SLEEP_TIMESTAMP", System.currentTimeMillis());

                final Handler handler = new Handler();
                // The 1500 ms delay outlasts the 600 ms remove animation, so the rows finish
                // sliding out before this screen closes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Intent intent = new Intent(MemoryDetailActivity.this, CleanMemoryActivity.class);
                        intent.putExtra("extra_key_free_memory", freed);
                        // Without a known total, assume the freed memory is a fifth of it
                        if (totalMemory == 0) {
                            totalMemory = freed * 5L;
                        }
                        // Integer percent, truncated: freeing 200 MB of 2000 MB gives 10, and with
                        // the fifth-of-total fallback the result is always 20.
                        intent.putExtra("extra_key_percent", (int) (freed * 100L / totalMemory));
                        startActivity(intent);
                        finish();
                    }
                }, 1500);
            }
        });
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A failure while unregistering is caught and logged, so super.onPause still runs.
     */
    @Override
    public void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(totalUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(singleUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-negative pendingRemovePosition names a row to recheck on return; it is reset to -1
        // first so the recheck happens once.
        int removePosition = adapter.pendingRemovePosition;
        if (adapter.pendingRemovePosition >= 0) {
            adapter.pendingRemovePosition = -1;
            final String pkg = adapter.apps.get(removePosition).packageName;

            MemoryCleaner memoryCleaner = MemoryCleaner.getInstance(getApplicationContext());
            Cursor cursor = memoryCleaner.context.getContentResolver().query(
                    Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE")),
                    new String[]{"_id", "pid"},
                    "package=?",
                    new String[]{pkg},
                    null);
            // A pid of 0 means no matching row or an empty column.
            int pid = 0;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    pid = cursor.getInt(cursor.getColumnIndex("pid"));
                }
                cursor.close();
            }
            // Starting at Long.MAX_VALUE means that without a pid the row is never treated as
            // freed.
            long mem = Long.MAX_VALUE;
            if (pid != 0) {
                mem = memoryCleaner.getPrivateMemory(new int[]{pid});
            }

            // The app's process no longer holds memory: drop it from the list
            if (mem == 0) {
                ContentValues values = new ContentValues();
                values.put("memory", 0);
                getContentResolver().update(
                        Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE")),
                        values,
                        "package=?",
                        new String[]{pkg});
                adapter.removeItem(removePosition);
                releaseText.setText(SizeFormatter.formatSizeShort(adapter.getCheckedSize(), false));
            }
        }

        // Receivers are registered on each resume, the monitor and cleaner are started, and the
        // list is reloaded.
        LocalBroadcastManager.getInstance(this).registerReceiver(totalUpdateReceiver, new IntentFilter("com.gn.memory.totalupdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(singleUpdateReceiver, new IntentFilter("com.gn.memory.singleupdate"));
        MemoryMonitor.getInstance(getApplicationContext()).startUpdate();
        MemoryCleaner.getInstance(getApplicationContext()).startCleaning();
        refreshAppList();
    }
}
