/*
 * Samples CPU load, clock and temperature from /proc and /sys files and sends them as one Intent
 * with action "com.gn.cpuupdate" and extras cpu_usage, cpu_clock and cpu_temperature. A single
 * instance is shared through getInstance. broadcastStats is reached through refresh, the refresher
 * Runnable or RefreshTask, and it uses the inherited isRunning flag to skip a call made while
 * another is in progress. Load is measured as a delta: fields keep the cumulative counters of the
 * previous sample, so each reading covers the interval since the preceding call.
 */
package com.gn.codebase.memorybooster.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gn.codebase.base.BaseManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

public final class CpuMonitor extends BaseManager {

    /**
     * Created lazily with the first Context passed to getInstance; contexts passed later are
     * ignored.
     */
    private static CpuMonitor instance;
    public RefreshTask refreshTask;
    /**
     * Cumulative busy and total counters from the previous sample; both are 0 before the first
     * read, so the first rate covers the whole time since boot.
     */
    private long lastBusy;
    private long lastSystem;
    private long lastIdle;
    private long lastIrq;
    private long lastTotal;
    private long lastUser;
    private Runnable refresher;

    private CpuMonitor(final Context context) {
        super(context);
        refresher = new Runnable() {
            @Override
            public final void run() {
                refresh();
            }
        };
    }

    /**
     * Reduces readings given in milli-, centi- or deci-degrees to whole degrees by integer
     * division: 45000 gives 45, 4500 gives 45, 450 gives 45, and 100 or less is returned as it is.
     */
    private static int normalizeTemperature(int temp) {
        if (temp > 10000) {
            temp /= 1000;
        } else if (temp > 1000) {
            temp /= 100;
        } else if (temp > 100) {
            temp /= 10;
        }
        return temp;
    }

    public static synchronized CpuMonitor getInstance(final Context context) {
        if (CpuMonitor.instance == null) {
            CpuMonitor.instance = new CpuMonitor(context);
        }
        return CpuMonitor.instance;
    }

    /**
     * Computes the CPU load in percent from /proc/stat since the previous call.
     */
    private int readCpuUsage() {
        int rate = 0;
        // The reader is closed on every path, the division by zero included.
        try (RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r")) {
            final String load = reader.readLine();
            // The first line of /proc/stat is the aggregate cpu line, so splitting on runs of
            // spaces puts user at index 1, nice at 2, system at 3 and idle at 4.
            final String[] cpuTokens = load.split("[ ]+");
            final long idle = Long.parseLong(cpuTokens[4]);
            final long userNice = Long.parseLong(cpuTokens[1]) + Long.parseLong(cpuTokens[2]);
            final long system = Long.parseLong(cpuTokens[3]);
            // Fields 5 to 7 (iowait, irq, softirq) are summed and count as busy.
            final long irq = Long.parseLong(cpuTokens[5]) + Long.parseLong(cpuTokens[6]) + Long.parseLong(cpuTokens[7]);
            final long busy = userNice + system + irq;
            final long total = busy + idle;
            final long totalDiff = total - this.lastTotal;
            final long busyDiff = busy - this.lastBusy;
            // Example: the previous sample had busy 1000 and total 5000, this one has busy 1300
            // and total 6000, so the rate is 300 * 100 / 1000 = 30. A totalDiff of 0 throws before
            // the fields are updated, so the rate stays 0 and the old sample is kept.
            rate = (int)(busyDiff * 100L / totalDiff);
            this.lastTotal = total;
            this.lastBusy = busy;
            this.lastIdle = idle;
            this.lastUser = userNice;
            this.lastSystem = system;
            this.lastIrq = irq;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clamps the result to the range 0 to 100.
        if (rate > 100) {
            rate = 100;
        } else if (rate < 0) {
            rate = 0;
        }
        return rate;
    }

    /**
     * scaling_cur_freq is read as kHz and formatted with at most one decimal: 960000 gives "960
     * MHz" and 1800000 gives "1.8 GHz". A value of exactly 1000, a value of 1000000000 or more, or
     * a failed read returns the empty string.
     */
    private static String readCpuFrequency() {
        String freq = "";
        try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r")) {
            final long frequency = Long.valueOf(reader.readLine());
            if (frequency < 1000L) {
                freq = frequency + " KHz";
            } else {
                final DecimalFormat dec = new DecimalFormat("#.#");
                if (frequency > 1000L && frequency < 1000000L) {
                    freq = dec.format(frequency / 1000.0f) + " MHz";
                } else if (frequency >= 1000000L && frequency < 1000000000L) {
                    freq = dec.format(frequency / 1000000.0f) + " GHz";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    /**
     * Returns the lower of the two thermal zone readings, or 24 if none could be read.
     */
    private static int readCpuTemperature() {
        // 0 marks "no reading" and is reported as 24. Example: zone0 reads 45000 and zone1 reads
        // 38, which normalize to 45 and 38, so 38 is returned.
        int temp = 0;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/sys/class/thermal/thermal_zone0/temp", "r");
            final String zone0 = reader.readLine();
            reader.close();
            reader = new RandomAccessFile("/sys/class/thermal/thermal_zone1/temp", "r");
            final String zone1 = reader.readLine();
            final int zone0Temp = normalizeTemperature(Integer.parseInt(zone0));
            final int zone1Temp = normalizeTemperature(Integer.parseInt(zone1));
            temp = ((zone0Temp < zone1Temp) ? zone0Temp : zone1Temp);
            reader.close();
            reader = null;
        } catch (Exception ioe) {
            if (reader == null) {
                return (temp == 0) ? 24 : temp;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException ignored) {}
            }
        }
        return (temp == 0) ? 24 : temp;
    }

    public final void refresh() {
        broadcastStats();
    }

    /**
     * All three values are read on the calling thread before the broadcast. RefreshTask clears the
     * same flag when it is cancelled before running.
     */
    public final void broadcastStats() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        final Intent cpuIntent = new Intent("com.gn.cpuupdate");
        cpuIntent.putExtra("cpu_usage", readCpuUsage());
        cpuIntent.putExtra("cpu_clock", readCpuFrequency());
        cpuIntent.putExtra("cpu_temperature", readCpuTemperature());
        broadcast(cpuIntent);
        isRunning = false;
    }

    public final class RefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(final Object[] params) {
            // A task cancelled before it runs clears the shared flag and broadcasts nothing.
            if (isCancelled()) {
                CpuMonitor.this.isRunning = false;
                return null;
            }
            CpuMonitor.this.broadcastStats();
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
