package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.AppTaskInfo;
import com.jalsatix.virtual.proxy.BridgeManager;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The sandbox activity manager (server process): gives each guest process a stub slot
 * (BridgeManager), turns a guest's activity start into the start of that slot's
 * ShadowActivity$P<N> with the real intent inside, keeps the guest activities with their tasks
 * and the pending results (ActivityResultManager).
 */
public class ActivityManagerService extends IActivityManagerService.Stub implements ActivityRecordProvider {
    private static final String TAG = "ActivityManagerService";
    private static final Lazy<ActivityManagerService> sInstance = new Lazy<>(ActivityManagerService::new);

    /** The process record of each stub slot, null while the slot is free. */
    private final ProcessRecord[] slots = new ProcessRecord[BridgeManager.getProxyCount()];
    /** Guest activities, the most recently resumed last. */
    private final List<ActivityRef> activities = new ArrayList<>();
    private final ActivityResultManager resultManager = new ActivityResultManager(this);
    private final Set<String> inactiveApps = new HashSet<>();
    private final ActiveServices services = new ActiveServices(this);

    public static ActivityManagerService get() {
        return sInstance.get();
    }

    /** The guest services, whose records go with their process. */
    public ActiveServices getActiveServices() {
        return services;
    }

    /**
     * The record of guest process processName of userId: the one that exists, or a new one in
     * slot (when free) or the first free slot. Null when the package is not installed for the user
     * or every slot is taken. reason only tells the log who asked.
     */
    public synchronized ProcessRecord startProcessIfNeeded(String processName, int userId, String packageName, int slot, int reason) {
        ApplicationInfo appInfo = VPackageManager.get().getApplicationInfo(packageName, 0, userId);
        if (appInfo == null) {
            return null;
        }
        ProcessRecord record = findProcess(processName, appInfo.uid);
        if (record != null) {
            return record;
        }
        int index = slot >= 0 && slot < slots.length && slots[slot] == null ? slot : -1;
        for (int i = 0; index < 0 && i < slots.length; i++) {
            if (slots[i] == null) {
                index = i;
            }
        }
        if (index < 0) {
            SLog.w(TAG, "no free slot for %s", processName);
            return null;
        }
        record = new ProcessRecord(appInfo, processName, userId, index,
                BridgeManager.get().getBridgeProcessName(SandboxEngine.get().getCurrentPackage(), index));
        slots[index] = record;
        SLog.i(TAG, "slot %d for %s (reason %d)", index, processName, reason);
        return record;
    }

    private synchronized ProcessRecord findProcess(String processName, int uid) {
        for (ProcessRecord record : slots) {
            if (record != null && record.uid == uid && record.processName.equals(processName)) {
                return record;
            }
        }
        return null;
    }

    /**
     * The start of the stub slot that runs the activity intent resolves to in the sandbox (or
     * info): the slot's ShadowActivity$P<N> with the intent's flags, and in its
     * Constants.EXTRA_DATA bundle the real intent, the activity, the record token and the process.
     * Null when the intent names no sandbox activity.
     */
    @Override
    public Intent getStartIntent(Intent intent, String resolvedType, ActivityInfo info, IBinder resultTo, String resultWho, int requestCode, int userId) {
        if (info == null) {
            ResolveInfo resolveInfo = VPackageManager.get().resolveIntent(intent, resolvedType, 0, userId);
            info = resolveInfo != null ? resolveInfo.activityInfo : null;
        }
        if (info == null) {
            return null;
        }
        String processName = info.processName != null ? info.processName : info.packageName;
        ProcessRecord process = startProcessIfNeeded(processName, userId, info.packageName, -1, 0);
        if (process == null) {
            return null;
        }
        Intent target = new Intent(intent);
        target.setComponent(new ComponentName(info.packageName, info.name));
        ActivityRef activity = new ActivityRef(target, info, userId, resultTo, process);
        synchronized (activities) {
            activities.add(activity);
        }
        resultManager.setActivityResult(userId, resultTo, resultWho, requestCode,
                (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0, info);
        Bundle extras = new Bundle();
        extras.putParcelable(Constants.INTENT_DATA, target);
        extras.putParcelable(Constants.COMPONENT_INFO_DATA, info);
        extras.putBinder(Constants.TOKEN_DATA, activity.recordToken);
        extras.putInt(Constants.UID_DATA, process.uid);
        extras.putInt(Constants.PID_DATA, process.pid);
        Intent stub = new Intent();
        stub.setClassName(SandboxEngine.get().getCurrentPackage(), BridgeManager.get().getStubActivityName(process.slot));
        stub.setFlags(intent.getFlags());
        stub.putExtra(Constants.EXTRA_DATA, extras);
        return stub;
    }

    @Override
    public ActivityRef findActivityByToken(int userId, IBinder token) {
        synchronized (activities) {
            for (ActivityRef activity : activities) {
                if (token != null && token.equals(activity.token) && (userId < 0 || activity.userId == userId)) {
                    return activity;
                }
            }
        }
        return null;
    }

    @Override
    public List<ActivityResult> getActivityResultList(IBinder token, boolean remove) {
        return resultManager.takeResults(token, remove);
    }

    /** The guest activity of record has been created with the system's token in taskId. */
    @Override
    public void onActivityCreated(IBinder record, IBinder token, int taskId) {
        synchronized (activities) {
            for (ActivityRef activity : activities) {
                if (activity.recordToken.equals(record)) {
                    activity.token = token;
                    activity.taskId = taskId;
                    return;
                }
            }
        }
    }

    /** The activity moves to the top of its task. */
    @Override
    public void onActivityResumed(IBinder token) {
        synchronized (activities) {
            ActivityRef activity = findActivityByToken(-1, token);
            if (activity != null) {
                activities.remove(activity);
                activities.add(activity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(IBinder token) {
        synchronized (activities) {
            activities.remove(findActivityByToken(-1, token));
        }
    }

    /** The result the finishing activity gives goes to the one that started it for a result. */
    @Override
    public void onFinishActivity(IBinder token, int resultCode, Intent data) {
        ActivityRef activity = findActivityByToken(-1, token);
        if (activity != null) {
            resultManager.addResult(activity.userId, token, resultCode, data);
        }
    }

    /** The guest activity that started this one for a result, null when none did. */
    private ActivityRef findCaller(IBinder token) {
        ActivityRef activity = findActivityByToken(-1, token);
        return activity != null && activity.resultTo != null ? findActivityByToken(activity.userId, activity.resultTo) : null;
    }

    @Override
    public String getCallingPackage(IBinder token) {
        ActivityRef caller = findCaller(token);
        return caller != null ? caller.info.packageName : null;
    }

    @Override
    public ComponentName getCallingActivity(IBinder token) {
        ActivityRef caller = findCaller(token);
        return caller != null ? caller.getComponent() : null;
    }

    @Override
    public ComponentName getActivityComponent(IBinder token) {
        ActivityRef activity = findActivityByToken(-1, token);
        return activity != null ? activity.getComponent() : null;
    }

    /** The guest's view of task taskId: its first activity and intent, and its top activity. */
    @Override
    public AppTaskInfo getTaskInfo(int taskId) {
        ActivityRef base = null;
        ActivityRef top = null;
        synchronized (activities) {
            for (ActivityRef activity : activities) {
                if (activity.token != null && activity.taskId == taskId) {
                    base = base == null ? activity : base;
                    top = activity;
                }
            }
        }
        return base == null ? null : new AppTaskInfo(base.intent, base.getComponent(), top.getComponent());
    }

    @Override
    public synchronized int getPidByProcessName(String processName, int uid) {
        ProcessRecord record = findProcess(processName, uid);
        return record != null && record.pid > 0 ? record.pid : -1;
    }

    @Override
    public boolean isAppInactive(String packageName, int userId) {
        synchronized (inactiveApps) {
            return inactiveApps.contains(packageName + "/" + userId);
        }
    }

    @Override
    public void setAppInactive(String packageName, boolean inactive, int userId) {
        synchronized (inactiveApps) {
            if (inactive) {
                inactiveApps.add(packageName + "/" + userId);
            } else {
                inactiveApps.remove(packageName + "/" + userId);
            }
        }
    }

    @Override
    public void killApp(String packageName, int userId) {
        kill(packageName, userId);
    }

    /** userId -1 kills the apps of every user. */
    @Override
    public void killAllApps(int userId) {
        kill(null, userId);
    }

    /** Ends the processes of packageName (null: of every app) for userId (-1: every user) and forgets them. */
    private synchronized void kill(String packageName, int userId) {
        for (ProcessRecord record : slots) {
            if (record != null && (packageName == null || packageName.equals(record.packageName))
                    && (userId < 0 || record.userId == userId)) {
                if (record.pid > 0) {
                    Process.killProcess(record.pid);
                }
                removeProcess(record);
            }
        }
    }

    /** Frees the record's slot and drops its activities. */
    private synchronized void removeProcess(ProcessRecord record) {
        if (slots[record.slot] == record) {
            slots[record.slot] = null;
        }
        services.removeProcessServices(record);
        synchronized (activities) {
            Iterator<ActivityRef> it = activities.iterator();
            while (it.hasNext()) {
                if (it.next().process == record) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public int getSystemPid() {
        return Process.myPid();
    }

    /**
     * The guest process in stub process processName has started: its record takes the caller's
     * pid and the client binder, whose death frees the slot.
     */
    @Override
    public synchronized void attachClient(String processName, IBinder client) throws RemoteException {
        int slot = BridgeManager.get().getBridgeProcessIndex(processName);
        ProcessRecord record = slot >= 0 && slot < slots.length ? slots[slot] : null;
        if (record == null) {
            SLog.w(TAG, "no guest process for %s", processName);
            return;
        }
        attach(record, Binder.getCallingPid(), client);
    }

    /** The record's process runs as pid and is reached through client, whose death frees the slot. */
    synchronized void attach(ProcessRecord record, int pid, IBinder client) throws RemoteException {
        record.pid = pid;
        record.client = client;
        client.linkToDeath(() -> removeProcess(record), 0);
    }

    /** Not synchronized: starting the provider's process calls out of the server. */
    @Override
    public IBinder acquireProviderClient(int userId, ProviderInfo info) throws RemoteException {
        ProcessRecord process = startProcessIfNeeded(ComponentUtils.getProcessName(info), userId, info.packageName, -1, 3);
        return process != null ? process.getAppThread(true).acquireProvider(info, userId, 0) : null;
    }
}
