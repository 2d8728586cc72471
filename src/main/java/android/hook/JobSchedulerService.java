package android.hook;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.os.Parcel;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's job scheduler. A guest's job goes to the host scheduler under an id of its own
 * (virtualJobId) with JobServiceBridge as its service; the record of what the guest knows it by is
 * kept in the jobs file, so the bridge can find the guest's job after a restart.
 */
public class JobSchedulerService extends IJobSchedulerService.Stub {
    private static final Lazy<JobSchedulerService> sInstance = new Lazy<>(JobSchedulerService::new);
    private final List<JobServiceWrapper> jobs = new ArrayList<>();
    private final JobsFile file = new JobsFile();
    private int nextVirtualJobId = 1;

    JobSchedulerService() {
        file.load();
    }

    public static JobSchedulerService get() {
        return sInstance.get();
    }

    private class JobsFile extends SettingsSection {
        JobsFile() {
            super(LibraryPaths.getJobsFile());
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public void readFromParcel(Parcel parcel, int version) {
            nextVirtualJobId = parcel.readInt();
            parcel.readTypedList(jobs, JobServiceWrapper.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel parcel) {
            parcel.writeInt(nextVirtualJobId);
            parcel.writeTypedList(jobs);
        }
    }

    /** The host scheduler, in the guest's namespace when it names one. */
    private static JobScheduler host(String namespace) {
        JobScheduler scheduler = (JobScheduler) SandboxEngine.get().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return namespace == null ? scheduler : JobUtils.forNamespace(scheduler, namespace);
    }

    private static boolean sameNamespace(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private JobServiceWrapper find(String namespace, int jobId, int uid) {
        for (JobServiceWrapper job : jobs) {
            if (job.uid == uid && job.jobId == jobId && sameNamespace(job.namespace, namespace)) {
                return job;
            }
        }
        return null;
    }

    @Override
    public int schedule(String namespace, JobInfo job, int uid) {
        return enqueue(namespace, job, null, uid);
    }

    /** A job the guest schedules again keeps its host id; a work item is enqueued with it. */
    @Override
    public synchronized int enqueue(String namespace, JobInfo job, JobWorkItem work, int uid) {
        int userId = UserHandleCompat.getUserId(uid);
        JobServiceWrapper record = find(namespace, job.getId(), uid);
        boolean added = record == null;
        if (added) {
            record = new JobServiceWrapper(nextVirtualJobId++, uid, userId, job.getId(), namespace, job.getService());
        }
        record.service = job.getService();
        // The guest's objects stay as they are; the host gets mapped copies.
        JobInfo hostJob = ParcelCompat.cloneViaParcel(job, JobInfo.CREATOR);
        JobCompatUtils.mapJobInfoToHost(hostJob, record.virtualJobId, userId);
        int result;
        if (work == null) {
            result = host(namespace).schedule(hostJob);
        } else {
            JobWorkItem hostWork = ParcelCompat.cloneViaParcel(work, JobWorkItem.CREATOR);
            JobCompatUtils.mapWorkItemIntent(hostWork, userId);
            result = host(namespace).enqueue(hostJob, hostWork);
        }
        if (result == JobScheduler.RESULT_SUCCESS && added) {
            jobs.add(record);
        }
        file.save();
        return result;
    }

    @Override
    public synchronized void cancel(String namespace, int jobId, int uid) {
        JobServiceWrapper record = find(namespace, jobId, uid);
        if (record != null) {
            host(namespace).cancel(record.virtualJobId);
            jobs.remove(record);
            file.save();
        }
    }

    @Override
    public void cancelAll(int uid) {
        cancelAll(uid, false, null);
    }

    @Override
    public void cancelAllInNamespace(String namespace, int uid) {
        cancelAll(uid, true, namespace);
    }

    private synchronized void cancelAll(int uid, boolean inNamespace, String namespace) {
        for (int i = jobs.size() - 1; i >= 0; i--) {
            JobServiceWrapper record = jobs.get(i);
            if (record.uid == uid && (!inNamespace || sameNamespace(record.namespace, namespace))) {
                host(record.namespace).cancel(record.virtualJobId);
                jobs.remove(i);
            }
        }
        file.save();
    }

    /** Each namespace of the guest's jobs, with the jobs the host still holds in it. */
    @Override
    public synchronized Map<String, List<JobInfo>> getAllPendingJobs(int uid) {
        Map<String, List<JobInfo>> result = new HashMap<>();
        for (JobServiceWrapper record : jobs) {
            if (record.uid == uid && !result.containsKey(record.namespace)) {
                result.put(record.namespace, getAllPendingJobsInNamespace(record.namespace, uid));
            }
        }
        result.values().removeIf(List::isEmpty);
        return result;
    }

    /** The guest's jobs in the namespace that the host still holds, as the guest scheduled them. */
    @Override
    public synchronized List<JobInfo> getAllPendingJobsInNamespace(String namespace, int uid) {
        List<JobInfo> result = new ArrayList<>();
        for (JobServiceWrapper record : jobs) {
            if (record.uid == uid && sameNamespace(record.namespace, namespace)) {
                JobInfo job = guestCopy(host(record.namespace).getPendingJob(record.virtualJobId), record);
                if (job != null) {
                    result.add(job);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized JobInfo getPendingJob(String namespace, int jobId, int uid) {
        JobServiceWrapper record = find(namespace, jobId, uid);
        return record == null ? null : guestCopy(host(namespace).getPendingJob(record.virtualJobId), record);
    }

    /** The guest's view of a job the host holds; the host's own object stays as it is. */
    private static JobInfo guestCopy(JobInfo hostJob, JobServiceWrapper record) {
        if (hostJob == null) {
            return null;
        }
        JobInfo job = ParcelCompat.cloneViaParcel(hostJob, JobInfo.CREATOR);
        JobCompatUtils.restoreJobInfo(job, record);
        return job;
    }

    @Override
    public synchronized JobServiceWrapper getStatus(String namespace, int virtualJobId) {
        for (JobServiceWrapper record : jobs) {
            if (record.virtualJobId == virtualJobId && sameNamespace(record.namespace, namespace)) {
                return record;
            }
        }
        return null;
    }
}
