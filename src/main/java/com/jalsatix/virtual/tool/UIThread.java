/*
 * Runs a task on the main thread: at once when the caller is already there, else posted through a
 * lazily made main-looper Handler.
 */
package com.jalsatix.virtual.tool;

import android.os.Handler;
import android.os.Looper;

public class UIThread {
    private static Handler sHandler;

    /**
     * Synchronized so concurrent first calls create only one Handler.
     */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler().post(runnable);
        }
    }
}
