/*
 * Reads /proc/meminfo on a pool thread and broadcasts "com.gn.memory.totalupdate" with total and
 * used memory in bytes. A single instance is shared through getInstance. startUpdate launches an
 * UpdateTask, and readMemoryInfo sets the inherited isRunning flag under a lock so overlapping
 * tasks do not read twice. Used memory is total minus free, buffers and cached memory, reduced by
 * 5% within a minute after the clean time stored in preferences.
 */
package com.gn.codebase.memorybooster.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gn.codebase.config.AppConfig;
import com.gn.codebase.base.BaseManager;

import java.io.RandomAccessFile;
import java.util.concurrent.RejectedExecutionException;

public final class MemoryMonitor extends BaseManager {

    public UpdateTask updateTask;
    private static MemoryMonitor instance;
    private Context context;

    private MemoryMonitor(final Context context) {
        super(context);
        this.context = context;
    }

    public static synchronized MemoryMonitor getInstance(final Context context) {
        if (MemoryMonitor.instance == null) {
            MemoryMonitor.instance = new MemoryMonitor(context);
        }
        return MemoryMonitor.instance;
    }

    private void readMemoryInfo() {
        // Two tasks on the pool may get here at once; only one of them reads.
        synchronized (this) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        // The reader is closed on every path, parse errors included.
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            // Relies on the fixed line order MemTotal, MemFree, an optional MemAvailable, Buffers,
            // then Cached.
            final String totalMemory = reader.readLine();
            final String freeMemory = reader.readLine();
            String buffers = reader.readLine();
            // Kernels since 3.14 list MemAvailable before Buffers.
            if (buffers.startsWith("MemAvailable")) {
                buffers = reader.readLine();
            }
            final String cached = reader.readLine();
            final String[] totals = totalMemory.split("[ ]+");
            final String[] frees = freeMemory.split("[ ]+");
            final String[] buffs = buffers.split("[ ]+");
            final String[] cachs = cached.split("[ ]+");
            // meminfo values are in kB. Example: total 2000000, free 500000, buffers 100000 and
            // cached 400000 give used = 1000000 kB, which is 1,024,000,000 bytes.
            final long total = Integer.parseInt(totals[1]) * 1024L;
            long used = total - Integer.parseInt(frees[1]) * 1024L - Integer.parseInt(buffs[1]) * 1024L - Integer.parseInt(cachs[1]) * 1024L;
            final Intent memoryIntent = new Intent("com.gn.memory.totalupdate");
            long lastCleanTime = AppConfig.instance.getPreferences().getLong("KEY_CLEAN_TIMESTAMP");
            // Report slightly less usage within a minute after a clean
            if (System.currentTimeMillis() - lastCleanTime < 60000L) {
                // Example: 1,024,000,000 bytes becomes about 972,800,000.
                used = (long) (used * 0.95f);
            }
            memoryIntent.putExtra("mem_used", used);
            memoryIntent.putExtra("mem_total", total);
            broadcast(memoryIntent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Runs after the catch, so a read or parse error does not leave the flag set.
        isRunning = false;
    }

    public final void startUpdate() {
        // A new task is created on each call; a rejected or failed launch is swallowed and no
        // update is sent.
        updateTask = new UpdateTask();
        try {
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (OutOfMemoryError e) {
        } catch (RejectedExecutionException e) {
        }
    }

    public final class UpdateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(final Object[] params) {
            if (isCancelled()) {
                MemoryMonitor.this.isRunning = false;
                return null;
            }
            MemoryMonitor.this.readMemoryInfo();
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
