/*
 * Reports whether the device runs at least a given Android release by comparing
 * Build.VERSION.SDK_INT with that release's VERSION_CODES constant, so callers can guard newer
 * APIs.
 */
package com.jalsatix.virtual.tool.compat;

import android.os.Build;

/**
 * API level checks: each is true from that Android version on.
 */
public class BuildCompat {
    /**
     * O is API 26, the lowest level these checks cover.
     */
    public static boolean isO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * TIRAMISU is API 33 and UPSIDE_DOWN_CAKE, below, is API 34.
     */
    public static boolean isT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isU() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
