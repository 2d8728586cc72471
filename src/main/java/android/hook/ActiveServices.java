/*
 * Tracks services running inside sandboxed processes for each user and handles start, bind,
 * unbind, publish and stop requests for them. Each user's ServiceRecords are indexed twice, by
 * component name and by intent filter, and the two maps are added to and removed from together.
 * Binding state lives on the ServiceRecord: intentBindings holds one IntentBindRecord per filter,
 * and connections holds ConnectionRecords per client binder. connectionsByBinder indexes the same
 * records by client for removeConnections. Work in the process is scheduled through its app
 * thread, and the service reports back via publishService, setBindingRebind and
 * serviceDoneExecuting, while the entry points hold the host's monitor.
 */
package android.hook;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActiveServices extends IActiveServices.Stub {

    private static final boolean DEBUG = false;
    private static final String TAG = "ActiveServicesL";

    private final ActivityManagerService host;
    /**
     * Filled lazily by getUserState, so looking up any user id, even one with no services, leaves
     * an empty UserState behind.
     */
    private final SparseArray<UserState> userStates = new SparseArray<>();
    /**
     * Keyed by the client's IServiceConnection binder. Each list holds the ConnectionRecords that
     * bindService added for that client across all services. removeConnections drains it and
     * destroyService trims it.
     */
    private final ArrayMap<IBinder, ArrayList<ConnectionRecord>> connectionsByBinder = new ArrayMap<>();

    public ActiveServices(ActivityManagerService host) {
        this.host = host;
    }

    /**
     * Two indexes over the same ServiceRecords of one user. bringUpService puts a new record into
     * both, and every removal path here drops it from both.
     */
    private static class UserState {
        final int userId;
        final Map<ComponentName, ServiceRecord> servicesByName = new HashMap<>();
        final Map<Intent.FilterComparison, ServiceRecord> servicesByFilter = new HashMap<>();

        public UserState(int userId) {
            this.userId = userId;
        }
    }

    private UserState getUserState(int userId) {
        UserState us = userStates.get(userId);
        if (us == null) {
            us = new UserState(userId);
            userStates.put(userId, us);
        }
        return us;
    }

    /**
     * Starts or reuses the target process, then looks up the record by component name, falling
     * back to the filter. It creates and indexes a new record only when neither matches, and
     * returns null only when the process cannot be started. scheduleCreateService is sent only for
     * a new record, and a start request with the next start id only when doStart is set. Failures
     * of either call are swallowed, so the record stays indexed even if the process never created
     * the service.
     */
    private ServiceRecord bringUpService(ServiceInfo serviceInfo, Intent service, boolean doStart,
                                         int userId, int callingUid, int callingPid) {

        final ProcessRecord processRecord = host.startProcessIfNeeded(ComponentUtils.getProcessName(serviceInfo),
                userId, serviceInfo.packageName, -1, 9);
        if (processRecord == null) {
            return null;
        }

        final ComponentName name = ComponentUtils.toComponentName(serviceInfo);
        // cloneFilter drops extras, and FilterComparison supplies filter-based equals and
        // hashCode. Intents that differ only in extras therefore find the same record.
        final Intent.FilterComparison filter = new Intent.FilterComparison(service.cloneFilter());
        UserState uState = getUserState(userId);
        ServiceRecord serviceRecord = uState.servicesByName.get(name);
        if (serviceRecord == null) {
            serviceRecord = uState.servicesByFilter.get(filter);
        }
        boolean first = false;
        if (serviceRecord == null) {
            first = true;
            serviceRecord = new ServiceRecord(name, filter, serviceInfo, userId, null);
            serviceRecord.startCount = 0;
            serviceRecord.process = processRecord;
            uState.servicesByName.put(name, serviceRecord);
            uState.servicesByFilter.put(filter, serviceRecord);
        }

        // Refreshed on every bring-up, new record or not. collectRunningServices reports this
        // value.
        serviceRecord.lastActivityTime = SystemClock.uptimeMillis();

        if (first) {
            try {
                processRecord.getAppThread(true).scheduleCreateService(serviceRecord, serviceRecord.serviceInfo, 0);
            } catch (Throwable t) {
                // ignore
            }
        }
        if (doStart) {
            try {
                processRecord.getAppThread(true).schedulePending(serviceRecord, new ServiceStartRequest(false,
                        serviceRecord.makeNextStartId(), 0, service));
            } catch (Throwable t) {
                // ignore
            }
        }
        return serviceRecord;
    }

    /**
     * Detaches one client connection. onUnbind is sent only when no other client still uses the
     * same IntentBindRecord. The client's entry is then removed from srec.connections by binder,
     * which drops every record that client had on this service, and its death link is dropped. If
     * the service is then neither started nor bound, it is torn down and removed from both user
     * indexes.
     */
    private void unbindConnection(final ConnectionRecord connectionRecord) {
        final ServiceRecord srec = connectionRecord.binding.service;
        final IntentBindRecord bindRecord = connectionRecord.binding.intent;
        if (srec.process == null) {
            return;
        }
        // onUnbind comes only when no other client holds this binding.
        boolean shared = false;
        // Only other clients' entries are scanned. For example, if clients A and B bound with
        // equal filters and A unbinds, B's record holds the same IntentBindRecord, shared becomes
        // true, and scheduleUnbind is skipped.
        for (int i = 0; i < srec.connections.size(); i++) {
            if (srec.connections.keyAt(i) != connectionRecord.conn.asBinder()) {
                for (ConnectionRecord other : srec.connections.valueAt(i)) {
                    shared |= other.binding.intent == bindRecord;
                }
            }
        }
        try {
            if (!shared) {
                srec.process.getAppThread(true).scheduleUnbind(srec, bindRecord.intent.getIntent());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        srec.connections.remove(connectionRecord.conn.asBinder());
        connectionRecord.conn.asBinder().unlinkToDeath(connectionRecord.deathRecipient, 0);
        // Runs after this client's entry is gone, so the count reflects the remaining clients. A
        // started service (startCount above 0) survives losing its last client.
        if (srec.startCount <= 0 && srec.getClientCount() <= 0) {
            try {
                srec.process.getAppThread(true).scheduleUnbindService(srec);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            destroyService(srec);
            UserState uState = getUserState(srec.userId);
            uState.servicesByName.remove(srec.name);
            uState.servicesByFilter.remove(srec.filter);
        }
    }

    private void destroyService(ServiceRecord srec) {
        // Every client of a binding gets a null binder before the binding is unbound. This
        // does not remove the record from the user indexes; callers do that themselves.
        for (IntentBindRecord bindRecord : srec.intentBindings.values()) {
            for (int i = srec.connections.size() - 1; i >= 0; i--) {
                List<ConnectionRecord> simpleConnections = srec.connections.valueAt(i);
                if (simpleConnections == null) {
                    continue;
                }
                for (ConnectionRecord simpleConnection : simpleConnections) {
                    if (simpleConnection.binding.intent != bindRecord) {
                        continue;
                    }
                    ServiceConnections.notifyConnected(simpleConnection.conn, srec.name, null, true);
                    // Dropping the record from the client's list keeps removeConnections from
                    // later unbinding a connection whose service is already being destroyed.
                    List<ConnectionRecord> clientConnections = connectionsByBinder.get(simpleConnection.conn.asBinder());
                    if (clientConnections != null) {
                        clientConnections.remove(simpleConnection);
                    }
                }
            }
            try {
                srec.process.getAppThread(true).scheduleUnbind(srec, bindRecord.intent.getIntent());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        srec.intentBindings.clear();
        try {
            // srec.process is dereferenced without a check, so callers must pass a record whose
            // process is set, as bringUpService ensures for the records it creates.
            srec.process.getAppThread(true).scheduleUnbindService(srec);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int removeService(int userId, Intent service, String resolvedType) {
        synchronized (this.host) {
            Intent.FilterComparison filter = new Intent.FilterComparison(service);
            UserState uState = getUserState(userId);
            ServiceRecord serviceRecord = uState.servicesByFilter.get(filter);
            if (serviceRecord == null) {
                return 0;
            }
            destroyService(serviceRecord);
            uState.servicesByName.remove(serviceRecord.name);
            uState.servicesByFilter.remove(serviceRecord.filter);
            return 1;
        }
    }

    @Override
    public int bindService(int userId, IBinder caller, String callingPackage, Intent service,
                           String resolvedType, IServiceConnection connection,
                           int flags, String instanceName, int callingUid, int callingPid) {
        // Calls attributed to the system uid are recorded under the sandbox engine's own uid.
        if (callingUid == Process.SYSTEM_UID) {
            callingUid = SandboxEngine.get().myUid();
        }

        synchronized (this.host) {
            ServiceInfo serviceInfo = PackageService.get().resolveServiceInfo(service, resolvedType, userId);
            if (serviceInfo == null) {
                return 0;
            }

            UserState uState = getUserState(userId);
            ComponentName name = ComponentUtils.toComponentName(serviceInfo);
            Intent.FilterComparison filter = new Intent.FilterComparison(service.cloneFilter());
            ServiceRecord serviceRecord = uState.servicesByName.get(name);
            if (serviceRecord == null) {
                serviceRecord = uState.servicesByFilter.get(filter);
            }
            // BIND_AUTO_CREATE set, BIND_ALLOW_OOM_MANAGEMENT and BIND_WAIVE_PRIORITY clear
            if (serviceRecord == null
                    && (flags & 0x31) == 1) {
                // For example, flags 0x1 reach this point and create the service. Flags 0x21 mask
                // to 0x21 and skip creation, so with no existing record the bind returns 0.
                serviceRecord = bringUpService(serviceInfo, service, false, userId, callingUid,
                        callingPid);
            }
            if (serviceRecord == null) {
                // For example, flags 0x0 with no record give -1, while any flags with
                // BIND_WAIVE_PRIORITY set give 0.
                return (flags & Context.BIND_WAIVE_PRIORITY) != 0 ? 0 : -1;
            }

            // There is one IntentBindRecord per filter per service, so clients binding with equal
            // filters share it and its published binder.
            IntentBindRecord ibr = serviceRecord.intentBindings.get(filter);
            if (ibr == null) {
                ibr = new IntentBindRecord(serviceRecord, filter);
                serviceRecord.intentBindings.put(filter, ibr);
            }

            // received means the service already published a binder for this filter. With
            // rebinding set, the bind is scheduled again with the boolean argument true (the first
            // bind below passes false), and the current binder is still delivered right away.
            if (ibr.received) {
                if (ibr.rebinding) {
                    try {
                        serviceRecord.process.getAppThread(true).scheduleStartService(serviceRecord, service,
                                true, callingUid, callingPid);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    ibr.bound = true;
                }
                ServiceConnections.notifyConnected(connection, name, ibr.binder, false);
            } else if (!ibr.bound) {
                try {
                    serviceRecord.process.getAppThread(true).scheduleStartService(serviceRecord, service, false, callingUid, callingPid);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                ibr.bound = true;
            }
            serviceRecord.lastActivityTime = SystemClock.uptimeMillis();
            // Recorded on every path, both on the service and in connectionsByBinder, so
            // publishService can reach this client when no binder was available yet.
            ConnectionRecord simpleConnectionRecord = addConnection(serviceRecord, ibr, connection, flags);

            ArrayList<ConnectionRecord> c = connectionsByBinder.get(connection.asBinder());
            if (c == null) {
                c = new ArrayList<>();
                connectionsByBinder.put(connection.asBinder(), c);
            }
            c.add(simpleConnectionRecord);
            return 1;
        }
    }

    /**
     * Files the record under the client binder in service.connections and links to the client's
     * death. The death handler only removes that binder's entry from service.connections under the
     * host lock; it schedules no unbind. deathRecipient is assigned before linkToDeath runs, so
     * unbindConnection has a recipient to unlink even if linking failed and was only printed.
     */
    public ConnectionRecord addConnection(final ServiceRecord service, IntentBindRecord bindRecord,
                                          IServiceConnection connection, int flags) {
        ServiceBindingInfo serviceBindingInfo = new ServiceBindingInfo(service, bindRecord, service.process);
        final ConnectionRecord connectionRecord = new ConnectionRecord(serviceBindingInfo, connection, flags);

        final IBinder binder = connection.asBinder();
        ArrayList<ConnectionRecord> clist = service.connections.get(binder);
        if (clist == null) {
            clist = new ArrayList<>();
            service.connections.put(binder, clist);
        }
        clist.add(connectionRecord);

        try {
            binder.linkToDeath(connectionRecord.deathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    synchronized (host) {
                        service.connections.remove(binder);
                    }
                    binder.unlinkToDeath(this, 0);
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return connectionRecord;
    }

    @Override
    public ComponentName startService(int userId, Intent service, String resolvedType,
                                      String callingPackage, int callingUid, int callingPid) {
        if (callingUid == Process.SYSTEM_UID) {
            callingUid = SandboxEngine.get().myUid();
        }
        ServiceInfo si = PackageService.get().resolveServiceInfo(service, resolvedType, userId);
        if (si == null) {
            return null;
        }
        synchronized (this.host) {
            ServiceRecord serviceRecord = bringUpService(si, service, true, userId, callingUid,
                    Binder.getCallingPid());
            if (serviceRecord == null) {
                return new ComponentName("!!", "can not start process");
            }
            return serviceRecord.name;
        }
    }

    @Override
    public IBinder peekService(Intent service, String resolvedType, String callingPackage, int userId) {
        synchronized (this.host) {
            UserState uState = getUserState(userId);
            Intent.FilterComparison filter = new Intent.FilterComparison(service);
            ServiceRecord serviceRecord = uState.servicesByFilter.get(filter);

            if (serviceRecord != null) {
                IntentBindRecord intentBindRecord = serviceRecord.intentBindings.get(filter);
                if (intentBindRecord != null) {
                    return intentBindRecord.binder;
                } else {
                    throw new SecurityException("not found:intent bind record " + service);
                }

            } else {
                throw new SecurityException("not found:service record " + service);
            }

        }

    }

    /**
     * The user comes from callingUid, and only that user's UserState is scanned. Bit 0x2000 of
     * flags lifts the same-uid restriction, but only within that user. The size check runs after
     * each add, so with maxNum 0 or less one matching entry is still returned.
     */
    private List<ActivityManager.RunningServiceInfo> collectRunningServices(int maxNum, int flags, int callingUid) {
        final int userId = UserHandleCompat.getUserId(callingUid);
        final boolean allUsers = (flags & 0x2000) != 0;

        final List<ActivityManager.RunningServiceInfo> res = new ArrayList<>();
        UserState uState = getUserState(userId);

        for (ServiceRecord serviceRecord : uState.servicesByName.values()) {
            // process is dereferenced here, so every indexed record must have one.
            if (serviceRecord.process.userId != userId) {
                continue;
            }

            if (allUsers || callingUid == serviceRecord.process.uid) {
                ActivityManager.RunningServiceInfo serviceInfo = new ActivityManager.RunningServiceInfo();
                serviceInfo.uid = serviceRecord.process.uid;
                serviceInfo.pid = serviceRecord.process.pid;
                serviceInfo.process = serviceRecord.process.processName;
                serviceInfo.clientPackage = serviceRecord.process.appInfo.packageName;
                serviceInfo.activeSince = serviceRecord.createTime;
                serviceInfo.lastActivityTime = serviceRecord.lastActivityTime;
                serviceInfo.clientCount = serviceRecord.getClientCount();
                serviceInfo.service = ComponentUtils.toComponentName(serviceRecord.serviceInfo);
                serviceInfo.started = serviceRecord.startCount > 0;
                res.add(serviceInfo);
                if (res.size() >= maxNum) {
                    break;
                }
            }
        }
        return res;
    }

    @Override
    public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int callingUid) {
        synchronized (this.host) {
            return collectRunningServices(maxNum, flags, callingUid);
        }
    }

    @Override
    public void removeProcessServices(ProcessRecord processRecord) {
        synchronized (this.host) {
            UserState uState = getUserState(processRecord.userId);
            Iterator<ServiceRecord> iterator = uState.servicesByName.values().iterator();
            while (iterator.hasNext()) {
                ServiceRecord serviceRecord = iterator.next();
                if (serviceRecord.process != null && serviceRecord.process.pid == processRecord.pid) {
                    iterator.remove();
                }
            }

            Iterator<ServiceRecord> iterator2 = uState.servicesByFilter.values().iterator();
            while (iterator2.hasNext()) {
                ServiceRecord serviceRecord = iterator2.next();
                if (serviceRecord.process != null && serviceRecord.process.pid == processRecord.pid) {
                    iterator2.remove();
                }
            }
        }
    }

    /**
     * Only records found by component name are updated; unknown names are ignored. Leaving the
     * foreground hands the notification to NotificationHelper, and failures there are printed.
     */
    private void applyForeground(ComponentName name, int userId, int serviceId, String notification, boolean isForeground) {
        UserState uState = getUserState(userId);
        ServiceRecord serviceRecord = uState.servicesByName.get(name);
        if (serviceRecord != null) {
            if (isForeground) {
                serviceRecord.foreground = true;
                serviceRecord.foregroundId = serviceId;
                serviceRecord.foregroundTag = notification;
            } else {
                // Id and tag are stored before posting, so the notification is posted with the
                // values passed to this call.
                serviceRecord.foreground = false;
                serviceRecord.foregroundId = serviceId;
                serviceRecord.foregroundTag = notification;
                try {
                    NotificationHelper.getInstance().postNotification(name.getPackageName(), serviceRecord.foregroundTag,
                            serviceRecord.foregroundId, userId);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    public void serviceDoneExecuting(IBinder token, int type, int startId, int res) {
        ServiceRecord service = token instanceof ServiceRecord ? (ServiceRecord) token : null;
        if (service == null) {
            return;
        }
        synchronized (this.host) {
            if (type == ClientThread.SERVICE_DONE_STOP) {
                // A record made since for the same service stays.
                UserState uState = getUserState(service.userId);
                uState.servicesByName.remove(service.name, service);
                uState.servicesByFilter.remove(service.filter, service);
            }
        }
    }

    @Override
    public void publishService(IBinder token, Intent intent, IBinder binder) {
        ServiceRecord service = token instanceof ServiceRecord ? (ServiceRecord) token : null;
        if (service == null) {
            return;
        }
        synchronized (this.host) {
            Intent.FilterComparison filter = new Intent.FilterComparison(intent);
            IntentBindRecord intentBindRecord = service.intentBindings.get(filter);
            if (intentBindRecord == null || intentBindRecord.received) {
                return;
            }

            intentBindRecord.received = true;
            intentBindRecord.bound = true;
            intentBindRecord.binder = binder;
            for (int i = service.connections.size() - 1; i >= 0; i--) {
                List<ConnectionRecord> clist = service.connections.valueAt(i);
                for (ConnectionRecord c : clist) {
                    if (c == null) {
                        continue;
                    }
                    if (filter.equals(c.binding.intent.intent)) {
                        ServiceConnections.notifyConnected(c.conn, service.name, binder, false);
                    }
                }
            }
        }
    }

    @Override
    public void setBindingRebind(IBinder token, Intent intent, boolean rebind) {
        ServiceRecord service = token instanceof ServiceRecord ? (ServiceRecord) token : null;
        if (service == null) {
            return;
        }
        synchronized (this.host) {
            Intent.FilterComparison filter = new Intent.FilterComparison(intent);
            IntentBindRecord intentBindRecord = service.intentBindings.get(filter);
            if (intentBindRecord == null) {
                return;
            }
            intentBindRecord.rebinding = rebind;
            if (rebind) {
                intentBindRecord.received = false;
            }
        }
    }

    @Override
    public void updateForeground(ComponentName name, int userId, int serviceId, String notification, boolean isForeground) {
        synchronized (this.host) {
            applyForeground(name, userId, serviceId, notification, isForeground);
        }
    }

    @Override
    public boolean removeConnections(IServiceConnection connection) {
        synchronized (this.host) {
            IBinder binder = connection.asBinder();
            ArrayList<ConnectionRecord> l = connectionsByBinder.get(binder);
            if (l == null) {
                return false;
            }
            long origId = Binder.clearCallingIdentity();
            try {
                while (l.size() > 0) {
                    ConnectionRecord r = l.get(0);
                    unbindConnection(r);
                    // unbindConnection can already have taken r out of the list through
                    // destroyService. The head is removed only when it is still r, so the loop
                    // neither drops an unprocessed record nor repeats one.
                    if (l.size() > 0 && l.get(0) == r) {
                        l.remove(0);
                    }
                }
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
            return true;
        }
    }

    @Override
    public boolean clearService(ComponentName name, IBinder token, int startId, int userId) {
        ServiceRecord service = token instanceof ServiceRecord ? (ServiceRecord) token : null;
        synchronized (this.host) {
            if (service != null && (service.startCount == startId || startId == -1)) {
                UserState uState = getUserState(userId);
                destroyService(service);
                uState.servicesByName.remove(service.name);
                uState.servicesByFilter.remove(service.filter);
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleProcessName(ProcessRecord processRecord, String processName) {

    }

    @Override
    public void handleProcessDied(ProcessRecord processRecord) {

    }

    @Override
    public void handleProcessState(ProcessRecord processRecord, boolean isForeground) {

    }
}
