package com.jalsatix.virtual.bridge.job;

import android.app.IServiceConnection;
import android.app.Service;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hook.JobCompatUtils;
import android.hook.JobServiceWrapper;
import android.hook.JobUtils;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalsatix.virtual.core.api.VActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's job service: the host scheduler runs every guest job here (JobCompatUtils names this
 * service in the job it schedules). Each call is turned back into the guest's job and handed to the
 * guest's own JobService, which the sandbox binds in the guest's stub process as a guest's
 * bindService binds it, and which stays bound until this service is destroyed. The guest's
 * JobService answers the host scheduler through the job's callback.
 */
public class JobServiceBridge extends Service {
    /** The guest JobServices bound so far, by user and component. */
    private final Map<String, GuestConnection> guestServices = new HashMap<>();

    /** A call to the guest's JobService. */
    private interface JobCall {
        void call(IJobService service) throws RemoteException;
    }

    /** The binding of one guest JobService: calls made before its binder comes wait for it. */
    private static class GuestConnection extends IServiceConnection.Stub {
        private IJobService service;
        private final List<JobCall> pending = new ArrayList<>();

        @Override
        public synchronized void connected(ComponentName name, IBinder binder, boolean dead) throws RemoteException {
            service = IJobService.Stub.asInterface(binder);
            while (service != null && !pending.isEmpty()) {
                pending.remove(0).call(service);
            }
        }

        synchronized void call(JobCall call) throws RemoteException {
            if (service != null) {
                call.call(service);
            } else {
                pending.add(call);
            }
        }
    }

    private final IJobService.Stub binder = new IJobService.Stub() {
        @Override
        public void startJob(JobParameters params) throws RemoteException {
            if (!forward(params, service -> service.startJob(params))) {
                // A job the sandbox no longer knows ends here, with no work to do.
                JobUtils.getCallback(params).acknowledgeStartMessage(params.getJobId(), false);
            }
        }

        @Override
        public void stopJob(JobParameters params) throws RemoteException {
            if (!forward(params, service -> service.stopJob(params))) {
                JobUtils.getCallback(params).acknowledgeStopMessage(params.getJobId(), false);
            }
        }

        @Override
        public void onNetworkChanged(JobParameters params) throws RemoteException {
            forward(params, service -> service.onNetworkChanged(params));
        }

        @Override
        public void getTransferredDownloadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            forward(params, service -> service.getTransferredDownloadBytes(params, item));
        }

        @Override
        public void getTransferredUploadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            forward(params, service -> service.getTransferredUploadBytes(params, item));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Hands call to the guest's JobService of the job, bound through the sandbox's services for
     * the job's user on first use; false for an unknown job or a JobService the sandbox does not bind.
     */
    private boolean forward(JobParameters params, JobCall call) throws RemoteException {
        JobServiceWrapper job = JobCompatUtils.syncJobParameters(params);
        if (job == null || job.service == null) {
            return false;
        }
        String key = job.userId + "/" + job.service.flattenToString();
        GuestConnection connection;
        synchronized (guestServices) {
            connection = guestServices.get(key);
            if (connection == null) {
                connection = new GuestConnection();
                if (VActivityManager.get().bindService(null, new Intent().setComponent(job.service), null, connection,
                        Context.BIND_AUTO_CREATE, null, job.userId, job.service.getPackageName(), job.uid) != 1) {
                    return false;
                }
                guestServices.put(key, connection);
            }
        }
        connection.call(call);
        return true;
    }

    @Override
    public void onDestroy() {
        synchronized (guestServices) {
            for (GuestConnection connection : guestServices.values()) {
                VActivityManager.get().unbindService(connection);
            }
            guestServices.clear();
        }
        super.onDestroy();
    }
}
