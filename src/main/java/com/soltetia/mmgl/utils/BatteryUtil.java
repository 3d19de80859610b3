package com.soltetia.mmgl.utils;

import android.content.Context;
import android.os.BatteryManager;

public class BatteryUtil {

    /**
     * Battery level in percent.
     */
    public static int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) ContextHolder.getAppContext()
                .getSystemService(Context.BATTERY_SERVICE);
        // When capacity is unsupported, the result is 0 or Integer.MIN_VALUE, depending on the
        // target SDK.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
