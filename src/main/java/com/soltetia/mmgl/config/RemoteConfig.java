package com.soltetia.mmgl.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton for the update information the page stores under "androidAppVersion",
 * for example {"latestVersion":"1.0.1","forceUpdateVersion":"1.0.0","downloadUrl":"...",
 * "updateContent":"..."}. It is read again on every call; missing or bad JSON gives version 0 and
 * empty strings.
 */
public class RemoteConfig {
    private static RemoteConfig instance = null;

    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public int getLatestVersion() {
        // Every getter parses the stored JSON again, so two calls can see different values.
        return parseVersion(readJson().optString("latestVersion"));
    }

    public int getForceUpdateVersion() {
        return parseVersion(readJson().optString("forceUpdateVersion"));
    }

    public String getDownloadUrl() {
        return readJson().optString("downloadUrl");
    }

    public String getUpdateContent() {
        return readJson().optString("updateContent");
    }

    /**
     * Stores the current latest version as the one the user has been reminded of.
     */
    public void markReminded() {
        // Stores 0 when the JSON is missing or has no usable latestVersion.
        getPrefs().edit().putInt("reminded_version", getLatestVersion()).apply();
    }

    /**
     * The version stored by markReminded, or 0 when none.
     */
    public int getRemindedVersion() {
        return getPrefs().getInt("reminded_version", 0);
    }

    private JSONObject readJson() {
        try {
            return new JSONObject(SystemUtil.getValue("androidAppVersion"));
        } catch (JSONException e) {
            // On bad or missing JSON the empty object makes optString return "".
            return new JSONObject();
        }
    }

    /**
     * Same conversion as AppUpdateManager: dots dropped, so "1.0.1" becomes 101; 0 on failure.
     */
    private int parseVersion(String versionName) {
        try {
            // An empty string fails to parse and gives 0; e.g. " 2.3.1 " gives 231.
            return Integer.parseInt(versionName.trim().replace(".", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private SharedPreferences getPrefs() {
        return ContextHolder.getAppContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }
}
