/*
 * Binds reflective handles to JobParameters' fields and two of its methods, so a running job's id,
 * clip data, triggered URIs and authorities, namespace and callback can be read or replaced.
 */
package android.hook;

import android.app.job.IJobCallback;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.net.Uri;

/**
 * Mirror of android.app.job.JobParameters.
 */
public class JobParamsFields {
    public static Class<?> TYPE = ReflectionHelper.bindClass(JobParamsFields.class, JobParameters.class);
    public static RefField<Integer> jobId;
    public static RefField<ClipData> clipData;
    public static RefField<Uri[]> mTriggeredContentUris;
    public static RefField<String[]> mTriggeredContentAuthorities;
    public static RefMethod<String> getJobNamespace;
    public static RefMethod<IJobCallback> getCallback;
}
