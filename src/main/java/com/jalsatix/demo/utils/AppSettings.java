package com.jalsatix.demo.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/** The demo's own settings, kept in its shared preferences. */
public class AppSettings {
    private static AppSettings sInstance;
    private final SharedPreferences mPreferences;

    private AppSettings(Context context) {
        mPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AppSettings(ActivityThread.currentApplication());
        }
        return sInstance;
    }

    /** True once the data of an older install was taken over, or the offer declined. */
    public void setMergeData(boolean merged) {
        mPreferences.edit().putBoolean("merge_data", merged).apply();
    }
}
