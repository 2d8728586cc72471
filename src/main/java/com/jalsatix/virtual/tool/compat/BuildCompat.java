package com.jalsatix.virtual.tool.compat;

import android.os.Build;

/**
 * API level checks: each is true from that Android version on.
 */
public class BuildCompat {
    public static boolean isO() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isR() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isS() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isT() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isU() {
        return Build.VERSION.SDK_INT >= 34;
    }
}
