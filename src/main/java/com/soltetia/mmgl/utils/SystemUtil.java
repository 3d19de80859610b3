/*
 * Static helpers that report facts about the device and keep a small key/value store. Hardware
 * figures come from Android APIs or from sysfs and /proc text files; the byte-level scanners
 * findIntValue and parseNumber read the latter. One private properties file, "config" in the app's
 * "shared" directory, is written by saveProperty, deleted by clearProperties and read by
 * getClubName, getPhoneNumber and getValue. The club name and phone number are cached in static
 * fields, and every write or delete clears those caches so the next read reloads the file.
 */
package com.soltetia.mmgl.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.soltetia.mmgl.AppConfig;
import com.soltetia.mmgl.AppController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

public class SystemUtil {

    private static final String DEFAULT_SERIAL = "0123456789ABCDEF";
    /**
     * Serials compared case-insensitively by isBlacklistedSerial; filled once by the static block
     * below.
     */
    private static ArrayList<String> blacklistedSerials = new ArrayList<String>();
    static {
        // Add serial number that has been black listed in below array list
        blacklistedSerials.add(DEFAULT_SERIAL);
    }
    /**
     * Set from the "debug_settings" preferences on the first debug-build call to getSerialNumber;
     * testSerialLoaded stops later reloads, so a preference change is seen only after
     * testSerialLoaded is set back to false.
     */
    public static boolean useTestSerialNum = false;
    public static boolean testSerialLoaded = false;

    private static String clubName;

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth radio; the user gets a toast and the
        // answer is false.
        if(defaultAdapter == null){
            AppController.getInstance().showToast("你的设备不具备蓝牙功能");
            return false;
        }
        boolean bluetoothEnable = defaultAdapter.isEnabled();
        if(bluetoothEnable){
            return true;
        }else{
            return false;
        }
    }

    public static void clearProperties() {
        try {
            // The same private "shared/config" file is read by getClubName, getPhoneNumber and
            // getValue, so their cached clubName and phoneNumber fields are cleared with it.
            clubName = null;
            phoneNumber = null;
            File folder = ContextHolder.getAppContext().getDir("shared", Context.MODE_PRIVATE);
            File file = new File(folder, "config");
            // The boolean result of delete is ignored; later reads fall back to their defaults
            // when the file is gone.
            file.delete();
        } catch (Throwable e) {
            LogUtil.logError("SystemUtil", "clearAllProperties,error = " + Log.getStackTraceString(e));
        }
    }

    /**
     * Scans from index i for the first run of ASCII digits on the current line and parses it, e.g.
     * bytes "x: 1500\n" from the colon give 1500; returns -1 if a newline or the end comes first.
     */
    private static int parseNumber(byte[] bytes, int i) {
        for (; i < bytes.length; i++) {
            if (bytes[i] == (byte) '\n') {
                return -1;
            }
            if (Character.isDigit(bytes[i])) {
                int j;
                for (j = i + 1; j < bytes.length; j++) {
                    if (Character.isDigit(bytes[j]) == false) {
                        break;
                    }
                }
                // The hibyte constructor copies bytes i to j-1 as chars with a zero high byte, so
                // only the ASCII digit run just found is parsed.
                return Integer.parseInt(new String(bytes, 0, i, j - i));
            }
        }
        return -1;
    }

    /**
     * Returns the maximum cpu frequency.
     */
    public static int getMaxCpuFreq() {
        int result = -1;
        try {
            int maxFreq = -1;
            // Each core's cpufreq maximum is read in kHz and the largest is kept; getCpuCount is
            // evaluated again on every pass.
            for (int i = 0; i < getCpuCount(); i++) {
                String command = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                File file = new File(command);
                if (file.exists() && file.canRead()) {
                    byte[] buffer = new byte[128];
                    FileInputStream stream = new FileInputStream(file);
                    try {
                        stream.read(buffer);
                        int endIndex = 0;
                        // Interpret the content as a string of ascii characters.
                        while (Character.isDigit(buffer[endIndex]) && endIndex < buffer.length) {
                            endIndex++;
                        }
                        // Only the leading digit run is parsed, dropping the trailing newline;
                        // empty or non-numeric content raises NumberFormatException, which skips
                        // that core.
                        Integer freqCursor = Integer.parseInt(new String(buffer, 0, endIndex));
                        if (freqCursor > maxFreq) {
                            maxFreq = freqCursor;
                        }
                    } catch (NumberFormatException e) {
                    } finally {
                        stream.close();
                    }
                }
            }
            // Fallback when no core file gave a value: "cpu MHz" times 1000 gives kHz like the
            // sysfs values. If the key is missing, findIntValue's -1 becomes -1000, which is not
            // above -1, so the result stays -1.
            if (maxFreq == -1) {
                FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                try {
                    int freqBound = findIntValue("cpu MHz", stream) * 1000;
                    if (freqBound > maxFreq) {
                        maxFreq = freqBound;
                    }
                } finally {
                    stream.close();
                }
            }
            result = maxFreq;
        } catch (IOException e) {
        }
        return result;
    }

    public static String getClubName() {
        // "unknownClub" is the default written back when the key or file is missing, so it is
        // treated as no cache and the file is read again on the next call.
        if (!TextUtils.isEmpty(clubName) && !clubName.equals("unknownClub")) {
            return clubName;
        }

        BufferedInputStream inputStream = null;
        Properties properties = null;
        try {
            File folder = ContextHolder.getAppContext().getDir("shared", Context.MODE_PRIVATE);
            File file = new File(folder, "config");
            properties = new Properties();
            if (file.exists()) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                properties.load(inputStream);
            } else {
                LogUtil.logError("SystemUtil", "getClubName club_info not exists");
            }
        } catch (Throwable throwable) {
            LogUtil.logError("SystemUtil", "getClubName error:" + Log.getStackTraceString(throwable));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable throwable) {
                    LogUtil.logError("SystemUtil", "getClubName close inputStream error:"
                            + Log.getStackTraceString(throwable));
                }
            }
        }
        // With no file or a failed load the properties are empty and the default is used.
        clubName = properties.getProperty("clubName", "unknownClub");
        return clubName;
    }

    private final static FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Accepts names of "cpu" followed only by digits, such as "cpu0" or "cpu12", and
            // rejects siblings like "cpufreq" and "cpuidle".
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (Character.isDigit(path.charAt(i)) == false) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    private static int countCpuDirs() {
        // listFiles returns null when the directory cannot be listed; the NullPointerException
        // that follows is caught in getCpuCount.
        return new File("/sys/devices/system/cpu/").listFiles(cpuDirFilter).length;
    }

    private static int readCpuRange(String fileLoc) {
        InputStream is = null;
        try {
            is = new FileInputStream(fileLoc);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            // Only the first line is used, since the range is expected on one line.
            String range = buf.readLine();
            buf.close();
            return parseCpuRange(range);
        } catch (IOException exc) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exc) {
                }
            }
        }
        return -1;
    }

    static int parseCpuRange(String range) {
        // Only a single range starting at 0 is accepted: "0-7" gives 8, while "0-3,5-7" or "1-7"
        // give -1.
        if (range != null && range.matches("0-[\\d]+$")) {
            return Integer.valueOf(range.substring(2)) + 1;
        } else {
            return -1;
        }
    }

    public static int getCpuCount() {
        int cpuCount = -1;
        // API 10 and below are treated as single-core without reading any file.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            cpuCount = 1;
        } else {
            try {
                // Sources tried in order: "possible", then "present", then counting cpuN
                // directories; -1 remains if a SecurityException or NullPointerException stops the
                // lookup.
                cpuCount = readCpuRange("/sys/devices/system/cpu/possible");
                if (cpuCount == -1) {
                    cpuCount = readCpuRange("/sys/devices/system/cpu/present");
                }
                if (cpuCount == -1) {
                    cpuCount = countCpuDirs();
                }
            } catch (SecurityException e) {
            } catch (NullPointerException e) {
            }
        }
        return cpuCount;
    }

    public static String getOsVersion() {
        return "操作系统:Android " + Build.VERSION.RELEASE;
    }

    private static String getSerial(){
        return Build.SERIAL;
    }
    public static String getPhoneModel() {
        return "手机型号:" + Build.BRAND + " " + Build.MODEL;
    }

    private static String phoneNumber;
    public static String getPhoneNumber() {

        // "unknown" is the default from the file read below, so, as with the club name, it is
        // never served from the cache.
        if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.equals("unknown")) {
            return phoneNumber;
        }

        BufferedInputStream inputStream = null;
        Properties properties = null;
        try {
            File folder = ContextHolder.getAppContext().getDir("shared", Context.MODE_PRIVATE);
            File file = new File(folder, "config");
            properties = new Properties();
            if (file.exists()) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                properties.load(inputStream);
            } else {
                LogUtil.logError("SystemUtil", "getPhoneNumber club_info not exists");
            }
        } catch (Throwable throwable) {
            LogUtil.logError("SystemUtil", "getPhoneNumber error:" + Log.getStackTraceString(throwable));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable throwable) {
                    LogUtil.logError("SystemUtil", "getPhoneNumber close inputStream error:"
                            + Log.getStackTraceString(throwable));
                }
            }
        }
        phoneNumber = properties.getProperty("phoneNumber", "unknown");
        return phoneNumber;
    }

    public static String getResolution(Context context) {
        // The context is cast to Activity, so an application or service context throws
        // ClassCastException.
        final Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        return "分辨率:" + display.getWidth() + "*" + display.getHeight();
    }

    public static float getDensity() {
        return ContextHolder.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight() {
        int result;
        int resourceId = ContextHolder.getAppContext().getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen.
        if (resourceId > 0) {
            LogUtil.logDebugMessage("SystemUtil", "getStatusBarHeight statusBarHeight resourceId="
                    + resourceId);
            result = ContextHolder.getAppContext().getResources().getDimensionPixelSize(resourceId);
        } else {
            // Fallback of 24 dp converted to pixels, e.g. density 2.0 gives 48.
            result = (int) (getDensity() * 24);
        }
        return result;
    }


    public static String getModel(){
        return Build.MODEL;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getTotalMemory() {
        // From API 16 the ActivityManager total is used; older systems read MemTotal from
        // /proc/meminfo, which is in kB, hence the multiply by 1024L (long, so large values do not
        // overflow int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) ContextHolder.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.totalMem;
        }

        long totalMemorySize = -1;
        try {
            FileInputStream stream = new FileInputStream("/proc/meminfo");
            try {
                int num = findIntValue("MemTotal", stream);
                totalMemorySize = num * 1024L;
            } finally {
                stream.close();
            }
        } catch (IOException e) {
        }

        return totalMemorySize;
    }

    public static long getTotalStorage() {
        File file = Environment.getExternalStorageDirectory();
        // Uses the deprecated int-returning StatFs getters; they are widened to long before
        // multiplying, e.g. 4096-byte blocks times 7,864,320 blocks gives 30720 MB.
        StatFs fs = new StatFs(file.getPath());
        long blockSize = fs.getBlockSize();
        long count = fs.getBlockCount();
        // Size in megabytes
        return blockSize * count / (1024*1024);
    }


    public static String getSerialNumber(){
        // Release builds always report the hardware serial; the override below only applies when
        // AppConfig.DEBUG is true.
        if (!AppConfig.DEBUG) {
            return getSerial();
        }

        if(!testSerialLoaded){
            SharedPreferences sp= ContextHolder.getAppContext().getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
            useTestSerialNum = sp.getBoolean("use_test_serial_num",false);
            testSerialLoaded = true;
        }

        if(useTestSerialNum){
            // Fixed test serial returned instead of the hardware one while the debug preference is
            // on.
            return "T123456GB18480880332";
        }else{
            return getSerial();
        }
    }

    /**
     * Unlike the club name and phone number this is not cached; every call reloads the file, and a
     * missing key or file yields "".
     */
    public static String getValue(String key) {
        BufferedInputStream inputStream = null;
        Properties properties = null;
        try {
            File folder = ContextHolder.getAppContext().getDir("shared", Context.MODE_PRIVATE);
            File file = new File(folder, "config");
            properties = new Properties();
            if (file.exists()) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                properties.load(inputStream);
            } else {
                LogUtil.logError("SystemUtil", "getValueFromKey " + key + " not exists");
            }
        } catch (Throwable throwable) {
            LogUtil.logError("SystemUtil", "getValueFromKey " + key + Log.getStackTraceString(throwable));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable throwable) {
                    LogUtil.logError("SystemUtil", "getValueFromKey close inputStream error:"
                            + Log.getStackTraceString(throwable));
                }
            }
        }
        return properties.getProperty(key, "");
    }

    public static boolean isSpecialDevice() {
        // The model must equal "X1" exactly or start with "P80X" or "LG-V".
        return (Build.MODEL.equals("X1") || Build.MODEL.startsWith("P80X") || Build.MODEL.startsWith("LG-V"));
    }

    public static boolean isBlacklistedSerial(){
        // Uses the hardware serial directly, so the debug test serial from getSerialNumber never
        // affects this check.
        String serialNumber = getSerial();
        for(String black: blacklistedSerials){
            if(serialNumber.equalsIgnoreCase(black)){
                return true;
            }
        }
        return false;
    }

    private static int findIntValue(String lookup, FileInputStream stream) {
        // Only the first 1024 bytes are read, so a key further into the file is not found and -1
        // is returned.
        byte[] buffer = new byte[1024];
        try {
            int len = stream.read(buffer);
            for (int i = 0; i < len; i++) {
                // A match is tried only at the start of the buffer or right after a newline, so
                // keys in the middle of a line are ignored.
                if (buffer[i] == '\n' || i == 0) {
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < len; j++) {
                        int k = j - i;
                        if (buffer[j] != lookup.charAt(k)) {
                            break;
                        }
                        if (k == lookup.length() - 1) {
                            // Passes the index of the key's last character, so parseNumber skips
                            // separators such as ":" or tabs and parses the value on the same
                            // line, e.g. "MemTotal:  2048000 kB" gives 2048000.
                            return parseNumber(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (NumberFormatException e) {
        }
        return -1;
    }

    // 检测adb调试开关状态
    public static boolean isAdbEnabled() {

        // Reads the global ADB_ENABLED setting with 0 as default, so an absent setting counts as
        // disabled.
        return Settings.Secure.getInt(ContextHolder.getAppContext().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) > 0;
    }

    /**
     * 写入自定义的属性到club_info
     *
     * @param key   属性key
     * @param value 属性value
     */
    public static void saveProperty(String key, String value) {
        File folder = ContextHolder.getAppContext().getDir("shared", Context.MODE_PRIVATE);
        File file = new File(folder, "config");
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            Properties properties = new Properties();
            // The existing file is loaded first so the other keys survive the rewrite; the first
            // save, before the file exists, starts from no keys.
            if (file.exists()) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                properties.load(inputStream);
            }
            properties.setProperty(key, value);
            outputStream = new FileOutputStream(file);
            // store rewrites the whole file; the value is also written into its comment header.
            properties.store(outputStream, "odin add:" + value);
            // The cached club name and phone number are read again after a save.
            clubName = null;
            phoneNumber = null;
        } catch (IOException e) {
            // Failures are only logged; the caller is not told the save failed, and the caches are
            // cleared only after a successful store.
            LogUtil.logError("SystemUtil", "writeProperties -- error:" + Log.getStackTraceString(e));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                LogUtil.logError("SystemUtil", "writeProperties -- error:" + Log.getStackTraceString(e));
            }
        }
    }

}
