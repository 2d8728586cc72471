package com.jalsatix.virtual.tool.compat;

import android.os.UserHandle;

import com.jalsatix.virtual.core.AppProcess;

/**
 * Uid arithmetic as Android does it (uid = userId * 100000 + appId), and the user ids of this process:
 * the sandbox user of the app running here, and the real one of the host.
 */
public class UserHandleCompat {
    public static final int PER_USER_RANGE = 100000;

    public static int getUserId(int uid) {
        return uid / PER_USER_RANGE;
    }

    public static int getUserId(UserHandle user) {
        return user.getIdentifier();
    }

    public static int getAppId(int uid) {
        return uid % PER_USER_RANGE;
    }

    public static int getUid(int userId, int appId) {
        return userId * PER_USER_RANGE + (appId % PER_USER_RANGE);
    }

    /** The sandbox user of the app in this process (0 outside an app process). */
    public static int myUserId() {
        return AppProcess.getAppUserId();
    }

    public static int myUserHandle() {
        return myUserId();
    }

    /** The host's own Android user. */
    public static int realUserId() {
        return getUserId(android.os.Process.myUid());
    }

    public static UserHandle of(int userId) {
        return UserHandle.of(userId);
    }
}
