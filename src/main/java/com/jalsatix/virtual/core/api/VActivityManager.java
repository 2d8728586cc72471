package com.jalsatix.virtual.core.api;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.ContentProviderNative;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.hook.ActivityResult;
import android.hook.IActivityManagerService;
import android.hook.IActiveServices;
import android.hook.Lazy;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.models.AppTaskInfo;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.List;

/**
 * Client of the server's activity manager: guest activity starts through the stub slots, their
 * results and tasks, and the guest processes. A call that cannot reach the server answers as for
 * an unknown activity or process.
 */
public class VActivityManager extends ISandboxManager {
    private static final String TAG = "VActivityManager";
    private static final Lazy<VActivityManager> INSTANCE = new Lazy<>(VActivityManager::new);
    /** The guest services are the server's IActiveServices. */
    private final ISandboxManager services = new ISandboxManager(IActiveServices.class) {
        @Override
        protected IInterface toServiceInterface(IBinder service) {
            return IActiveServices.Stub.asInterface(service);
        }
    };

    public VActivityManager() {
        super(IActivityManagerService.class);
    }

    public static VActivityManager get() {
        return INSTANCE.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return IActivityManagerService.Stub.asInterface(service);
    }

    private IActivityManagerService getService() throws RemoteException {
        return (IActivityManagerService) getRemoteService();
    }

    private IActiveServices getServices() throws RemoteException {
        return (IActiveServices) services.getRemoteService();
    }

    /**
     * The stub slot start for a guest's intent (see getStartIntent) made from the host context, in
     * a new task: the start of a guest activity from outside an activity (an app task).
     */
    public int startActivity(Intent intent, String resolvedType, ActivityInfo info, IBinder resultTo, Bundle options,
                             String resultWho, int requestCode, int userId) {
        Intent stub = getStartIntent(intent, resolvedType, info, resultTo, resultWho, requestCode, userId);
        if (stub == null) {
            return ActivityManager.START_INTENT_NOT_RESOLVED;
        }
        stub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SandboxEngine.get().getContext().startActivity(stub, options);
        return ActivityManager.START_SUCCESS;
    }

    /**
     * The intent that starts the guest activity intent resolves to in its stub slot, with the real
     * intent inside; null when it names no sandbox activity.
     */
    public Intent getStartIntent(Intent intent, String resolvedType, ActivityInfo info, IBinder resultTo,
                                 String resultWho, int requestCode, int userId) {
        try {
            return getService().getStartIntent(intent, resolvedType, info, resultTo, resultWho, requestCode, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getStartIntent:%s", e);
            return null;
        }
    }

    /** The results pending for the activity with this system token; remove takes them. */
    public List<ActivityResult> getActivityResultList(IBinder token, boolean remove) {
        try {
            return getService().getActivityResultList(token, remove);
        } catch (RemoteException e) {
            SLog.w(TAG, "getActivityResultList:%s", e);
            return null;
        }
    }

    /** The guest activity that the stub intent's record token names now runs as token in taskId. */
    public void onActivityCreated(IBinder record, IBinder token, int taskId) {
        try {
            getService().onActivityCreated(record, token, taskId);
        } catch (RemoteException e) {
            SLog.w(TAG, "onActivityCreated:%s", e);
        }
    }

    public void onActivityResumed(IBinder token) {
        try {
            getService().onActivityResumed(token);
        } catch (RemoteException e) {
            SLog.w(TAG, "onActivityResumed:%s", e);
        }
    }

    public void onActivityDestroyed(IBinder token) {
        try {
            getService().onActivityDestroyed(token);
        } catch (RemoteException e) {
            SLog.w(TAG, "onActivityDestroyed:%s", e);
        }
    }

    /** The activity token finishes with this result for the activity that started it. */
    public void onFinishActivity(IBinder token, int resultCode, Intent data) {
        try {
            getService().onFinishActivity(token, resultCode, data);
        } catch (RemoteException e) {
            SLog.w(TAG, "onFinishActivity:%s", e);
        }
    }

    public String getCallingPackage(IBinder token) {
        try {
            return getService().getCallingPackage(token);
        } catch (RemoteException e) {
            SLog.w(TAG, "getCallingPackage:%s", e);
            return null;
        }
    }

    public ComponentName getCallingActivity(IBinder token) {
        try {
            return getService().getCallingActivity(token);
        } catch (RemoteException e) {
            SLog.w(TAG, "getCallingActivity:%s", e);
            return null;
        }
    }

    /** The guest activity that runs as token, null for one the sandbox did not start. */
    public ComponentName getActivityComponent(IBinder token) {
        try {
            return getService().getActivityComponent(token);
        } catch (RemoteException e) {
            SLog.w(TAG, "getActivityComponent:%s", e);
            return null;
        }
    }

    public AppTaskInfo getTaskInfo(int taskId) {
        try {
            return getService().getTaskInfo(taskId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getTaskInfo:%s", e);
            return null;
        }
    }

    public int getPidByProcessName(String processName, int uid) {
        try {
            return getService().getPidByProcessName(processName, uid);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPidByProcessName:%s", e);
            return -1;
        }
    }

    public boolean isAppInactive(String packageName, int userId) {
        try {
            return getService().isAppInactive(packageName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "isAppInactive:%s", e);
            return false;
        }
    }

    public void setAppInactive(String packageName, boolean inactive, int userId) {
        try {
            getService().setAppInactive(packageName, inactive, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "setAppInactive:%s", e);
        }
    }

    public void killApp(String packageName, int userId) {
        try {
            getService().killApp(packageName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "killApp:%s", e);
        }
    }

    /** Kills the guest apps of every user. */
    public void killAllApps() {
        killAllApps(-1);
    }

    public void killAllApps(int userId) {
        try {
            getService().killAllApps(userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "killAllApps:%s", e);
        }
    }

    /** The pid of the server process, 0 when it cannot be reached. */
    public int getSystemPid() {
        try {
            return getService().getSystemPid();
        } catch (RemoteException e) {
            SLog.w(TAG, "getSystemPid:%s", e);
            return 0;
        }
    }

    /** Tells the server that this guest process runs; false when it cannot be reached. */
    public boolean attachClient(String processName, IBinder client) {
        try {
            getService().attachClient(processName, client);
            return true;
        } catch (RemoteException e) {
            SLog.w(TAG, "attachClient:%s", e);
            return false;
        }
    }

    /** The guest provider info for userId (its process started as needed), as an IContentProvider; null when it cannot run. */
    public IInterface acquireProviderClient(int userId, ProviderInfo info) throws RemoteException {
        IBinder provider = getService().acquireProviderClient(userId, info);
        return provider != null ? ContentProviderNative.asInterface(provider) : null;
    }

    /** Starts the guest service intent resolves to for userId; null when it resolves to none. */
    public ComponentName startService(Intent service, String resolvedType, int userId, String callingPackage, int callingUid) {
        try {
            return getServices().startService(userId, service, resolvedType, callingPackage, callingUid, Process.myPid());
        } catch (RemoteException e) {
            SLog.w(TAG, "startService:%s", e);
            return null;
        }
    }

    /** 1 when a running guest service was stopped, 0 when none ran. */
    public int stopService(Intent service, String resolvedType, int userId) {
        try {
            return getServices().removeService(userId, service, resolvedType);
        } catch (RemoteException e) {
            SLog.w(TAG, "stopService:%s", e);
            return 0;
        }
    }

    /** Binds connection to the guest service intent resolves to: 1 bound, 0 or -1 not (as the system answers). */
    public int bindService(IBinder caller, Intent service, String resolvedType, IServiceConnection connection, int flags,
                           String instanceName, int userId, String callingPackage, int callingUid) {
        try {
            return getServices().bindService(userId, caller, callingPackage, service, resolvedType, connection,
                    flags, instanceName, callingUid, Process.myPid());
        } catch (RemoteException e) {
            SLog.w(TAG, "bindService:%s", e);
            return 0;
        }
    }

    /** False when connection is bound to no guest service. */
    public boolean unbindService(IServiceConnection connection) {
        try {
            return getServices().removeConnections(connection);
        } catch (RemoteException e) {
            SLog.w(TAG, "unbindService:%s", e);
            return false;
        }
    }

    public IBinder peekService(Intent service, String resolvedType, String callingPackage, int userId) {
        try {
            return getServices().peekService(service, resolvedType, callingPackage, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "peekService:%s", e);
            return null;
        }
    }

    /** A guest service's stopSelf(startId); false when token is no guest service or a later start came. */
    public boolean stopServiceToken(ComponentName name, IBinder token, int startId, int userId) {
        try {
            return getServices().clearService(name, token, startId, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "stopServiceToken:%s", e);
            return false;
        }
    }

    public void setServiceForeground(ComponentName name, int userId, int id, String tag, boolean foreground) {
        try {
            getServices().updateForeground(name, userId, id, tag, foreground);
        } catch (RemoteException e) {
            SLog.w(TAG, "setServiceForeground:%s", e);
        }
    }

    public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int callingUid) {
        try {
            return getServices().getRunningServices(maxNum, flags, callingUid);
        } catch (RemoteException e) {
            SLog.w(TAG, "getRunningServices:%s", e);
            return null;
        }
    }

    /** The guest service of token hands out binder for the clients bound with intent. */
    public void publishService(IBinder token, Intent intent, IBinder binder) {
        try {
            getServices().publishService(token, intent, binder);
        } catch (RemoteException e) {
            SLog.w(TAG, "publishService:%s", e);
        }
    }

    public void setBindingRebind(IBinder token, Intent intent, boolean rebind) {
        try {
            getServices().setBindingRebind(token, intent, rebind);
        } catch (RemoteException e) {
            SLog.w(TAG, "setBindingRebind:%s", e);
        }
    }

    public void serviceDoneExecuting(IBinder token, int type, int startId, int res) {
        try {
            getServices().serviceDoneExecuting(token, type, startId, res);
        } catch (RemoteException e) {
            SLog.w(TAG, "serviceDoneExecuting:%s", e);
        }
    }
}
