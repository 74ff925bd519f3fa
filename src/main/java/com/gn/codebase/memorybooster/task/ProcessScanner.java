/*
 * Runs the ps command and turns its output into a map from app process name to pid. Lines that are
 * not app processes, names that do not look like packages, and names on the white list are left
 * out. The map is a static field that is cleared and refilled on each call, and that same object
 * is returned, so a later call changes a map an earlier caller still holds.
 */
package com.gn.codebase.memorybooster.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class ProcessScanner {

    /**
     * Compared by exact match against process names after any ":" suffix is removed.
     */
    public static List<String> whiteList = Arrays.asList(new String[]{"com.android.systemui", "android.process.acore", "com.sec.android.app.launcher", "com.sec.android.soagent", "com.sec.android.provider.badge", "com.sec.android.cloadagent", "com.sonyericsson.home", "com.cyanogenmod.trebuchet", "com.android.launcher", "com.google.android.googlequicksearchbox", "com.google.android.gms", "com.google.android.launcher", "com.google.android.apps.gcs", "com.google.android.dialer", "com.google.android.apps.messaging", "com.s.launcher", "com.lge.launcher2", "com.lge.launcher2.theme.lptheme"});
    private static HashMap<String, Integer> pidMap;
    private static HashMap<String, Set<Integer>> pidSets;

    static {
        ProcessScanner.pidMap = new HashMap<>();
        ProcessScanner.pidSets = new HashMap<>();
    }

    /**
     * Parses the output of "ps" and maps user app process names to their pid.
     */
    public static HashMap<String, Integer> getUserProcesses() {
        ProcessScanner.pidMap.clear();
        try {
            final Process p = Runtime.getRuntime().exec("ps");
            final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                // Only lines whose user column starts with u0_, the app users of the primary
                // Android user, are kept.
                if (!line.startsWith("u0_")) {
                    continue;
                }
                final String[] split = line.split("[ ]+");
                // The process name is the last column and the pid is the second.
                String procName = split[split.length - 1];
                // Skips names without a dot or with a slash, such as paths of native binaries.
                if (!procName.contains(".") || procName.contains("/")) {
                    continue;
                }
                if (procName.contains(":")) {
                    // "com.example.app:remote" becomes "com.example.app"; when one package has
                    // several processes, the pid read last is kept.
                    procName = procName.split(":")[0];
                }
                if (ProcessScanner.whiteList.contains(procName)) {
                    continue;
                }
                final int pid = Integer.parseInt(split[1]);
                ProcessScanner.pidMap.put(procName, pid);
            }
            in.close();
            p.waitFor();
        } catch (final IOException ioe) {
            // Read and wait failures are rethrown unchecked, so they reach the caller instead of
            // returning a partial map.
            throw new RuntimeException(ioe);
        } catch (final InterruptedException ite) {
            throw new RuntimeException(ite);
        }
        return ProcessScanner.pidMap;
    }
}
