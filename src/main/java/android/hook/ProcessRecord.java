package android.hook;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.proxy.BridgeManager;
import com.jalsatix.virtual.tool.utils.SLog;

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

    /**
     * The guest process's AppThread. With start, a process that has not attached yet is started by
     * a call to its slot's stub provider (ShadowContentProvider$P<slot>, which runs in the slot's
     * process), whose answer carries the process's AppThread and pid. A process that cannot be
     * reached answers as AppThreadDefault does: not at all.
     */
    public AppThread getAppThread(boolean start) {
        if (client == null && start) {
            try {
                Bundle reply = SandboxEngine.get().getContext().getContentResolver().call(
                        Uri.parse("content://" + BridgeManager.get().getProviderAuthority(false, slot)),
                        Constants.CALL_METHOD_INIT, processName, null);
                IBinder thread = reply != null ? reply.getBinder(Constants.EXTRA_BINDER) : null;
                if (thread != null && client == null) {
                    ActivityManagerService.get().attach(this, reply.getInt(Constants.PID_DATA), thread);
                }
            } catch (RemoteException | RuntimeException e) {
                SLog.w("ProcessRecord", "start %s: %s", stubProcessName, e);
            }
        }
        return client != null ? AppThread.AppThreadStub.asInterface(client) : new AppThread.AppThreadDefault();
    }
}
