package com.jalsatix.virtual.bridge.job;

import android.app.Service;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hook.HostEnvironment;
import android.hook.JobCompatUtils;
import android.hook.JobServiceWrapper;
import android.hook.JobUtils;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's job service: the host scheduler runs every guest job here (JobCompatUtils names this
 * service in the job it schedules). Each call is turned back into the guest's job and handed to the
 * guest's own JobService, which this service creates from the guest app's code and keeps until it
 * is destroyed. The guest's JobService answers the host scheduler through the job's callback.
 */
public class JobServiceBridge extends Service {
    private static final String TAG = "JobServiceBridge";
    /** The guest JobServices created so far, by user and component. */
    private final Map<String, Service> guestServices = new HashMap<>();

    private final IJobService.Stub binder = new IJobService.Stub() {
        @Override
        public void startJob(JobParameters params) throws RemoteException {
            IJobService guest = getGuestService(JobCompatUtils.syncJobParameters(params));
            if (guest == null) {
                // A job the sandbox no longer knows ends here, with no work to do.
                JobUtils.getCallback(params).acknowledgeStartMessage(params.getJobId(), false);
                return;
            }
            guest.startJob(params);
        }

        @Override
        public void stopJob(JobParameters params) throws RemoteException {
            IJobService guest = getGuestService(JobCompatUtils.syncJobParameters(params));
            if (guest == null) {
                JobUtils.getCallback(params).acknowledgeStopMessage(params.getJobId(), false);
                return;
            }
            guest.stopJob(params);
        }

        @Override
        public void onNetworkChanged(JobParameters params) throws RemoteException {
            IJobService guest = getGuestService(JobCompatUtils.syncJobParameters(params));
            if (guest != null) {
                guest.onNetworkChanged(params);
            }
        }

        @Override
        public void getTransferredDownloadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            IJobService guest = getGuestService(JobCompatUtils.syncJobParameters(params));
            if (guest != null) {
                guest.getTransferredDownloadBytes(params, item);
            }
        }

        @Override
        public void getTransferredUploadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            IJobService guest = getGuestService(JobCompatUtils.syncJobParameters(params));
            if (guest != null) {
                guest.getTransferredUploadBytes(params, item);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The guest's JobService for the job, created on first use with the guest app's context (its
     * Application is the host's); null for an unknown job or when the guest app or its service
     * cannot be loaded.
     */
    private IJobService getGuestService(JobServiceWrapper job) {
        if (job == null || job.service == null) {
            return null;
        }
        String key = job.userId + "/" + job.service.flattenToString();
        Intent intent = new Intent().setComponent(job.service);
        synchronized (guestServices) {
            Service service = guestServices.get(key);
            if (service == null) {
                ApplicationInfo info = VPackageManager.get().getApplicationInfo(job.service.getPackageName(), 0, job.userId);
                if (info == null) {
                    return null;
                }
                try {
                    Context context = HostEnvironment.contextFor(info);
                    service = (Service) context.getClassLoader().loadClass(job.service.getClassName()).newInstance();
                    service.attach(context, SandboxEngine.mainThread(), job.service.getClassName(), null, getApplication(), null);
                    service.onCreate();
                } catch (ReflectiveOperationException e) {
                    SLog.e(TAG, "cannot create %s: %s", job.service, SLog.getStackTraceString(e));
                    return null;
                }
                guestServices.put(key, service);
            }
            return IJobService.Stub.asInterface(service.onBind(intent));
        }
    }

    @Override
    public void onDestroy() {
        synchronized (guestServices) {
            for (Service service : guestServices.values()) {
                service.onDestroy();
            }
            guestServices.clear();
        }
        super.onDestroy();
    }
}
