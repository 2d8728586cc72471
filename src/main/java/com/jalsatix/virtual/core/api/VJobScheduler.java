package com.jalsatix.virtual.core.api;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.hook.IJobSchedulerService;
import android.hook.JobServiceWrapper;
import android.hook.Lazy;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.tool.utils.SLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Client of the sandbox's job scheduler: a guest's jobs by its uid, namespace (null outside one)
 * and own job id. A scheduler that cannot be reached fails the schedule and holds no jobs.
 */
public class VJobScheduler extends ISandboxManager {
    private static final String TAG = "VJobScheduler";
    private static final Lazy<VJobScheduler> sInstance = new Lazy<>(VJobScheduler::new);

    private VJobScheduler() {
        super(IJobSchedulerService.class);
    }

    public static VJobScheduler get() {
        return sInstance.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return IJobSchedulerService.Stub.asInterface(service);
    }

    private IJobSchedulerService getService() throws RemoteException {
        return (IJobSchedulerService) getRemoteService();
    }

    public int schedule(String namespace, JobInfo job, int uid) {
        try {
            return getService().schedule(namespace, job, uid);
        } catch (RemoteException e) {
            return JobScheduler.RESULT_FAILURE;
        }
    }

    /** The tag only names the job in the platform's logs; the guest's job is scheduled as usual. */
    public int scheduleAsPackage(String namespace, JobInfo job, String tag, int uid) {
        return schedule(namespace, job, uid);
    }

    public int enqueue(String namespace, JobInfo job, JobWorkItem work, int uid) {
        try {
            return getService().enqueue(namespace, job, work, uid);
        } catch (RemoteException e) {
            return JobScheduler.RESULT_FAILURE;
        }
    }

    public void cancel(String namespace, int jobId, int uid) {
        try {
            getService().cancel(namespace, jobId, uid);
        } catch (RemoteException e) {
            SLog.w(TAG, "cancel: %s", e);
        }
    }

    public void cancelAll(int uid) {
        try {
            getService().cancelAll(uid);
        } catch (RemoteException e) {
            SLog.w(TAG, "cancelAll: %s", e);
        }
    }

    public void cancelAllInNamespace(String namespace, int uid) {
        try {
            getService().cancelAllInNamespace(namespace, uid);
        } catch (RemoteException e) {
            SLog.w(TAG, "cancelAllInNamespace: %s", e);
        }
    }

    /** The guest's pending jobs by namespace (null outside one). */
    public Map<String, List<JobInfo>> getAllPendingJobs(int uid) {
        try {
            return getService().getAllPendingJobs(uid);
        } catch (RemoteException e) {
            return Collections.emptyMap();
        }
    }

    public List<JobInfo> getAllPendingJobsInNamespace(String namespace, int uid) {
        try {
            return getService().getAllPendingJobsInNamespace(namespace, uid);
        } catch (RemoteException e) {
            return Collections.emptyList();
        }
    }

    public JobInfo getPendingJob(String namespace, int jobId, int uid) {
        try {
            return getService().getPendingJob(namespace, jobId, uid);
        } catch (RemoteException e) {
            return null;
        }
    }

    /** The guest's job that the host runs under virtualJobId, or null. */
    public JobServiceWrapper getStatus(String namespace, int virtualJobId) {
        try {
            return getService().getStatus(namespace, virtualJobId);
        } catch (RemoteException e) {
            return null;
        }
    }
}
