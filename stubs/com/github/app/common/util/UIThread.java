/*
 * Stand-in for an outside helper library (com.github.app.common) that no registry serves:
 * only the members this project calls.
 */
package com.github.app.common.util;

import android.os.Handler;
import android.os.Looper;

public class UIThread {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
