/*
 * Binds a reflective handle to JobWorkItem's mIntent field, so a work item's intent can be read or
 * replaced.
 */
package android.hook;

import android.app.job.JobWorkItem;
import android.content.Intent;

/**
 * Mirror of android.app.job.JobWorkItem.
 */
public class JobWorkItemFields {
    public static Class<?> TYPE = ReflectionHelper.bindClass(JobWorkItemFields.class, JobWorkItem.class);
    public static RefField<Intent> mIntent;
}
