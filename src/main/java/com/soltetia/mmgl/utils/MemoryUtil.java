package com.soltetia.mmgl.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MemoryUtil {

    /**
     * Available system memory in bytes.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * For this process: the average cpu usage since it started (for example "1.5%"), then VmSize
     * and VmRSS (for example "123456 kB"). Entries that cannot be read are missing.
     */
    public static ArrayList<String> getProcessCpuUsage() {
        // Entries added before an exception stay, so the list may hold fewer than three.
        ArrayList<String> result = new ArrayList<String>();
        try {
            // Parsing resumes after the last ')' because the process name inside the parentheses
            // may contain spaces or ')'.
            String stat = readFile("/proc/self/stat");
            // The fields after ")" start at field 3 (state); utime, stime and starttime are
            // fields 14, 15 and 22, all in clock ticks.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).trim().split(" ");
            double ticksPerSecond = Os.sysconf(OsConstants._SC_CLK_TCK);
            // Index is field number minus 3: utime 14 becomes 11, stime 15 becomes 12.
            double cpuSeconds = (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) / ticksPerSecond;
            // starttime (index 19) counts ticks since boot, as elapsedRealtime does, so this is
            // the process age in seconds.
            double upSeconds = SystemClock.elapsedRealtime() / 1000.0 - Long.parseLong(fields[19]) / ticksPerSecond;
            // Locale.US keeps '.' as the decimal separator. Example at 100 ticks/s: 150 ticks of
            // cpu over 100 s of age gives "1.5%".
            result.add(String.format(Locale.US, "%.1f%%", cpuSeconds * 100 / upSeconds));

            // Each matching line adds one entry, in the order the lines appear.
            for (String line : readFile("/proc/self/status").split("\n")) {
                if (line.startsWith("VmSize:")) {
                    result.add(line.substring("VmSize:".length()).trim());
                } else if (line.startsWith("VmRSS:")) {
                    result.add(line.substring("VmRSS:".length()).trim());
                }
            }
        } catch (Exception e) {
            LogUtil.logError("MemoryUtil", "getProcessCpuUsage error:" + Log.getStackTraceString(e));
        }
        return result;
    }

    private static String readFile(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so '\n' is put back for the later split.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }
}
