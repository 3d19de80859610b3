package com.soltetia.mmgl;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.soltetia.mmgl.utils.ContextHolder;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setAppContext(getApplicationContext());
        // False in non-debuggable builds, which turns debug-only behaviour off.
        AppConfig.DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
