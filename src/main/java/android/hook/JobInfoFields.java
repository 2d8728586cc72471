/*
 * Binds reflective handles to JobInfo's fields, so the sandbox can read and rewrite a job's id,
 * clip data, service component and trigger content URIs.
 */
package android.hook;

import android.app.job.JobInfo;
import android.content.ClipData;
import android.content.ComponentName;

/**
 * Mirror of android.app.job.JobInfo.
 */
public class JobInfoFields {
    public static Class<?> TYPE = ReflectionHelper.bindClass(JobInfoFields.class, JobInfo.class);
    public static RefField<Integer> jobId;
    public static RefField<ClipData> clipData;
    public static RefField<ComponentName> service;
    public static RefField<JobInfo.TriggerContentUri[]> triggerContentUris;
}
