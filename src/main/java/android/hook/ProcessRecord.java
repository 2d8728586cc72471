package android.hook;

import android.content.pm.ApplicationInfo;
import android.os.IBinder;

/**
 * A guest process as the server sees it: the guest app process processName of userId, run in stub
 * slot slot (host process stubProcessName). pid and client come when the process attaches.
 */
public class ProcessRecord {
    public final ApplicationInfo appInfo;
    public final String processName;
    public final String packageName;
    public final int uid;
    public final int userId;
    public final int slot;
    public final String stubProcessName;
    public int pid;
    IBinder client;

    ProcessRecord(ApplicationInfo appInfo, String processName, int userId, int slot, String stubProcessName) {
        this.appInfo = appInfo;
        this.processName = processName;
        this.packageName = appInfo.packageName;
        this.uid = appInfo.uid;
        this.userId = userId;
        this.slot = slot;
        this.stubProcessName = stubProcessName;
    }
}
