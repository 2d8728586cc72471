package android.hook;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * Mirror of android.app.JobSchedulerImpl, the JobScheduler a context hands out.
 */
public class ContextFieldHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ContextFieldHolder.class, "android.app.JobSchedulerImpl");
    public static RefMethod<JobScheduler> forNamespace;
    public static RefField<Context> mContext;
}
