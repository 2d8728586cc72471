/*
 * Reads and scopes JobScheduler data through reflective handles. Namespace lookups run only from
 * Android U and only when the handle resolved: otherwise the scheduler comes back unchanged and
 * the namespace is null.
 */
package android.hook;

import android.app.job.IJobCallback;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.jalsatix.virtual.tool.compat.BuildCompat;

public class JobUtils {

    public static JobScheduler forNamespace(JobScheduler scheduler, String namespace) {
        if (BuildCompat.isU()) {
            if (JobSchedulerImplRef.forNamespace != null) {
                return JobSchedulerImplRef.forNamespace.call(scheduler, namespace);
            }
        }
        return scheduler;
    }

    public static String getJobNamespace(JobParameters params) {
        if (BuildCompat.isU()) {
            if (JobParamsFields.getJobNamespace != null) {
                return JobParamsFields.getJobNamespace.call(params);
            }
        }
        return null;
    }

    /**
     * No version or null check; this relies on the callback handle being present on every
     * supported release.
     */
    public static IJobCallback getCallback(JobParameters params) {
        return JobParamsFields.getCallback.call(params);
    }
}
