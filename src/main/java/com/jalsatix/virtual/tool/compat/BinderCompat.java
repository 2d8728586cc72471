package com.jalsatix.virtual.tool.compat;

import android.os.Binder;

public class BinderCompat {
    /** The token that Binder.restoreCallingIdentity takes: the uid in the high word, the pid in the low one. */
    public static long getIdentity(int uid, int pid) {
        return ((long) uid << 32) | (pid & 0xffffffffL);
    }

    public static int getCallingUid() {
        return Binder.getCallingUid();
    }
}
