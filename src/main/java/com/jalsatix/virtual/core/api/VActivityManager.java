package com.jalsatix.virtual.core.api;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hook.ActivityResult;
import android.hook.IActivityManagerService;
import android.hook.Lazy;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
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
}
