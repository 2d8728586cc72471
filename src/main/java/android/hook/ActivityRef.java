package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * The server's record of one guest activity launched through a stub slot: recordToken travels in
 * the stub intent; token (the system's) and taskId come once the activity is created.
 */
class ActivityRef {
    final IBinder recordToken = new Binder();
    final Intent intent;
    final ActivityInfo info;
    final int userId;
    final IBinder resultTo;
    final ProcessRecord process;
    IBinder token;
    int taskId = -1;

    ActivityRef(Intent intent, ActivityInfo info, int userId, IBinder resultTo, ProcessRecord process) {
        this.intent = intent;
        this.info = info;
        this.userId = userId;
        this.resultTo = resultTo;
        this.process = process;
    }

    ComponentName getComponent() {
        return new ComponentName(info.packageName, info.name);
    }
}
