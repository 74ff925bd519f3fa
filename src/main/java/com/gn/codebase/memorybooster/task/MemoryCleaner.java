/*
 * Measures the private dirty memory of running app processes and writes the figure for each
 * package into an app-usage content provider, skipping packages found in a white-list provider.
 * startCleaning runs cleanMemory on AsyncTask's thread pool. cleanMemory takes processes from ps
 * output (ProcessScanner) before Android N and from running services from N on, checks each
 * package against the white list, clears the old memory values, applies one batch of updates, and
 * then broadcasts "com.gn.memory.singleupdate". Both provider URIs come from AppConfig, and the
 * inherited isRunning flag, set under a lock, keeps clean passes from overlapping.
 */
package com.gn.codebase.memorybooster.task;

import android.app.ActivityManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.base.BaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public final class MemoryCleaner extends BaseManager {

    public CleanTask cleanTask;
    public Context context;
    private static MemoryCleaner instance;
    private ActivityManager activityManager;
    /**
     * Read once at construction from the AppConfig key for the app-usage provider.
     */
    private String contentUri;

    private MemoryCleaner(final Context context) {
        super(context);
        this.context = context;
        // packageManager is a field inherited from BaseManager.
        this.packageManager = this.context.getPackageManager();
        this.activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.contentUri = AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_APP_USAGE");
    }

    /**
     * The first Context passed creates the instance; later ones are ignored.
     */
    public static synchronized MemoryCleaner getInstance(final Context context) {
        if (MemoryCleaner.instance == null) {
            MemoryCleaner.instance = new MemoryCleaner(context);
        }
        return MemoryCleaner.instance;
    }

    /**
     * Get PID list. Only on Android N and newer
     *
     * @return map of package name to running service pid
     */
    private HashMap<String, Integer> getRunningServicePids() {
        HashMap<String, Integer> usedPids = new HashMap<>();
        final List<ActivityManager.RunningServiceInfo> info = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo serviceInfo : info) {
            final String packageName = serviceInfo.service.getPackageName();
            if (packageName.equals("com.android.systemui") || packageName.equals("com.android.server.telecom")) {
                continue;
            }
            // A package that runs several services keeps the pid of the last one iterated.
            usedPids.put(serviceInfo.service.getPackageName(), serviceInfo.pid);
        }
        return usedPids;
    }

    /**
     * Queries the rows whose memory is not 0 and queues one update per row that sets memory to 0;
     * no batch is sent when no row matched.
     */
    private void resetMemoryValues() {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        final Cursor cursor = context.getContentResolver().query(Uri.parse(contentUri), new String[]{"_id", "package"}, "memory!=0", null, null);
        if (cursor != null) {
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                operations.add(ContentProviderOperation.newUpdate(Uri.parse(contentUri)).withValue("memory", 0).build());
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch(Uri.parse(contentUri).getAuthority(), operations);
            } catch (final RemoteException e) {
                e.printStackTrace();
            } catch (final OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first pid's info is used. getTotalPrivateDirty is in kB, so 2048 kB gives 2,097,152
     * bytes.
     */
    public final long getPrivateMemory(final int[] pids) {
        final android.os.Debug.MemoryInfo info = this.activityManager.getProcessMemoryInfo(pids)[0];
        return info.getTotalPrivateDirty() * 1024L;
    }

    public final void cleanMemory() {
        // Two tasks on the pool may get here at once; only one of them cleans.
        synchronized (this) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        HashMap<String, Integer> pidMap;
        // ps output lists other apps' processes only before Android N, so from N on running
        // services supply the pids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            pidMap = ProcessScanner.getUserProcesses();
        } else {
            pidMap = getRunningServicePids();
        }

        for (final Map.Entry<String, Integer> entry : pidMap.entrySet()) {
            final String pck = entry.getKey();
            final Cursor cursor = context.getContentResolver().query(Uri.parse(AppConfig.instance.getConfig().getString("CONTENT_URI_KEY_WHITE_LIST")), new String[]{"_id", "package"}, "package=?", new String[]{pck}, null);
            // A package counts as white-listed when the query returns at least one row; a null
            // cursor counts as not white-listed.
            final boolean isWhite = cursor != null && cursor.getCount() != 0;
            if (cursor != null) {
                cursor.close();
            }
            if (!isWhite) {
                final int pid = entry.getValue();
                final int[] pids = new int[]{pid};
                final long memory = getPrivateMemory(pids);
                // The selection package=? makes each update touch only that package's rows,
                // storing its memory in bytes and its pid.
                operations.add(ContentProviderOperation.newUpdate(Uri.parse(contentUri)).withValue("memory", memory).withValue("pid", pid).withSelection("package=?", new String[]{pck}).build());
            }
        }
        if (operations.size() > 0) {
            // Old values are cleared only when there is new data to write, and always before the
            // new batch. The broadcast below is sent even when nothing was written.
            resetMemoryValues();
            try {
                context.getContentResolver().applyBatch(Uri.parse(contentUri).getAuthority(), operations);
            } catch (final RemoteException e) {
                e.printStackTrace();
            } catch (final OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        broadcast(new Intent("com.gn.memory.singleupdate"));
        // Reached only after the broadcast, so the next clean pass can start from here on.
        isRunning = false;
    }

    public final void startCleaning() {
        // Each call creates a new task and replaces the reference to the previous one. If the pool
        // rejects it or memory runs out, the error is swallowed and no clean runs.
        cleanTask = new CleanTask();
        try {
            cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (OutOfMemoryError e) {
        } catch (RejectedExecutionException e) {
        }
    }

    public final class CleanTask extends AsyncTask {

        @Override
        protected final Object doInBackground(final Object[] params) {
            if (isCancelled()) {
                MemoryCleaner.this.isRunning = false;
                return null;
            }
            MemoryCleaner.this.cleanMemory();
            return null;
        }

        @Override
        protected final void onPostExecute(final Object result) {
        }

        @Override
        protected final void onPreExecute() {
        }
    }
}
