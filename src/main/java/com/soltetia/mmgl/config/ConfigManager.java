package com.soltetia.mmgl.config;

import android.graphics.Bitmap;

import com.soltetia.mmgl.utils.BitmapUtil;
import com.soltetia.mmgl.utils.ContextHolder;

/**
 * Process-wide singleton for built-in configuration.
 */
public class ConfigManager {
    /**
     * Created lazily by getInstance and keeps no state.
     */
    private static ConfigManager instance = null;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * The default lock-screen image from assets/lock_image.png, or null when it cannot be read.
     */
    public Bitmap getLockImage() {
        // Decoded again on every call; nothing is cached.
        return BitmapUtil.loadFromAssets(ContextHolder.getAppContext(), "lock_image.png");
    }
}
