package android.hook;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * Mirror of android.app.JobSchedulerImpl, the JobScheduler a context hands out.
 */
public class JobSchedulerImplRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(JobSchedulerImplRef.class, "android.app.JobSchedulerImpl");
    public static RefMethod<JobScheduler> forNamespace;
    public static RefField<Context> mContext;
}
