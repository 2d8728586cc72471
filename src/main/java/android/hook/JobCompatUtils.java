/*
 * Rewrites job-scheduler objects in place, moving them between the guest app's view and the host
 * scheduler's view. mapJobInfoToHost prepares a JobInfo for the host by giving it the host job id
 * and the bridge service component, and by wrapping its clip data and trigger URIs for a user.
 * restoreJobInfo reverses those steps, using the JobServiceWrapper record that the scheduler keeps
 * for the job. syncJobParameters finds that record for incoming JobParameters and unwraps their
 * fields to match. Every field is read and written through AidlUtils reflection helpers, and the
 * work-item methods wrap or unwrap only the item's intent.
 */
package android.hook;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jalsatix.virtual.bridge.job.JobServiceBridge;
import com.jalsatix.virtual.core.SandboxIntents;
import com.jalsatix.virtual.core.api.VJobScheduler;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.UriUtils;

public class JobCompatUtils {
    
    /**
     * Finds the stored record for the incoming job and rewrites the parameters in place, so the
     * guest's job service sees its own job id and unwrapped data. Returns null and leaves the
     * parameters untouched when no record exists.
     */
    public static JobServiceWrapper syncJobParameters(JobParameters parameters) {
        JobServiceWrapper wrapper = null;
        // When BuildCompat.isU() is true, the namespace taken from the parameters is part of the
        // lookup key. On earlier builds null is passed, so only the job id is used.
        if (BuildCompat.isU()) {
            wrapper = VJobScheduler.get().getStatus(JobUtils.getJobNamespace(parameters), parameters.getJobId());
        } else {
            wrapper = VJobScheduler.get().getStatus(null, parameters.getJobId());
        }
        if (wrapper == null) {
            return null;
        }

        // The user comes from the record's uid rather than from the caller, and it is used below
        // to unwrap clip data.
        int userId = UserHandleCompat.getUserId(wrapper.uid);
        // The id the lookup used is replaced by the record's jobId, the inverse of
        // mapJobInfoToHost storing virtualJobId.
        AidlUtils.trySetField(
            JobParamsFields.jobId,
            parameters,
            wrapper.jobId
        );

        // ClipData mapping
        ClipData clipData = AidlUtils.getFieldSafely(JobParamsFields.clipData, parameters, null);
        if (clipData != null) {
            ClipData mappedClip = SandboxDataRemapper.unwrapClipData(clipData, userId);
            AidlUtils.trySetField(JobParamsFields.clipData, parameters, mappedClip);
        }

        // Content URI mapping (API 24+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Triggered URIs and their authorities are both present only from N onward. They are
            // rebuilt as a pair so that authorities[i] always describes unwrappedUris[i].
            Uri[] uris = AidlUtils.getFieldSafely(JobParamsFields.mTriggeredContentUris, parameters, null);
            if (uris != null) {
                // A new array replaces the field rather than being edited in place. Each authority
                // comes from the unwrapped URI stored beside it.
                Uri[] unwrappedUris = new Uri[uris.length];
                String[] authorities = new String[uris.length];
                for (int i = 0; i < uris.length; i++) {
                    Uri uri = uris[i];
                    UriUtils.UriInfo unwrapped = UriUtils.unwrappedUri(uri);
                    if (unwrapped != null) {
                        unwrappedUris[i] = unwrapped.getUri();
                    } else {
                        // A URI that UriUtils cannot unwrap is kept as it is, so the array keeps
                        // its length and order.
                        unwrappedUris[i] = uri;
                    }
                    authorities[i] = unwrappedUris[i].getAuthority();
                }
                AidlUtils.trySetField(JobParamsFields.mTriggeredContentUris, parameters, unwrappedUris);
                AidlUtils.trySetField(JobParamsFields.mTriggeredContentAuthorities, parameters, authorities);
            }
        }
        return wrapper;
    }

    /**
     * Null until getJobServiceComponent first builds it, then reused for every later
     * mapJobInfoToHost call.
     */
    private static ComponentName jobServiceComponent;

    private static ComponentName getJobServiceComponent() {
        if (jobServiceComponent == null) {
            jobServiceComponent = SandboxIntents.getComponentName(JobServiceBridge.class);
        }
        return jobServiceComponent;
    }

    /**
     * Points the JobInfo at the bridge service component, so the host starts the bridge rather
     * than the guest's own service. It also sets the id to virtualJobId and wraps clip data and
     * trigger URIs for userId.
     */
    public static void mapJobInfoToHost(JobInfo jobInfo, int virtualJobId, int userId) {
        AidlUtils.trySetField(
            JobInfoFields.jobId,
            jobInfo,
            virtualJobId
        );

        ClipData clipData = AidlUtils.getFieldSafely(JobInfoFields.clipData, jobInfo, null);
        AidlUtils.trySetField(
            JobInfoFields.service,
            jobInfo,
            JobCompatUtils.getJobServiceComponent()
        );
        if (clipData != null) {
            ClipData wrappedClip = SandboxDataRemapper.wrapClipData(clipData, userId);
            AidlUtils.trySetField(JobInfoFields.clipData, jobInfo, wrappedClip);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobInfo.TriggerContentUri[] contentUris = AidlUtils.getFieldSafely(
                JobInfoFields.triggerContentUris,
                jobInfo,
                null
            );
            if (contentUris != null) {
                for (int idx = 0; idx < contentUris.length; idx++) {
                    JobInfo.TriggerContentUri item = contentUris[idx];
                    // processOutsideUri returning null leaves the original entry in place. A
                    // replacement is a new TriggerContentUri, because the class holds the URI and
                    // the flags together and the flags must be carried over.
                    Uri wrappedUri = UriUtils.processOutsideUri(userId, item.getUri());
                    if (wrappedUri != null) {
                        contentUris[idx] = new JobInfo.TriggerContentUri(wrappedUri, item.getFlags());
                    }
                }
                AidlUtils.trySetField(JobInfoFields.triggerContentUris, jobInfo, contentUris);
            }
        }
    }

    /**
     * Restores the stored job id and the guest's service, and unwraps clip data and trigger URIs
     * for the stored userId.
     */
    public static void restoreJobInfo(JobInfo jobInfo, JobServiceWrapper wrapper) {
        // Uses the userId stored in the record, the one the data was wrapped for, instead of
        // taking it from a caller.
        int userId = wrapper.userId;
        AidlUtils.trySetField(
            JobInfoFields.jobId,
            jobInfo,
            wrapper.jobId
        );

        ClipData clipData = AidlUtils.getFieldSafely(JobInfoFields.clipData, jobInfo, null);
        AidlUtils.trySetField(
            JobInfoFields.service,
            jobInfo,
            wrapper.service
        );
        if (clipData != null) {
            // The reverse of the wrapClipData call in mapJobInfoToHost, applied for the same user.
            ClipData unwrappedClip = SandboxDataRemapper.unwrapClipData(clipData, userId);
            AidlUtils.trySetField(JobInfoFields.clipData, jobInfo, unwrappedClip);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobInfo.TriggerContentUri[] contentUris = AidlUtils.getFieldSafely(
                JobInfoFields.triggerContentUris,
                jobInfo,
                null
            );
            if (contentUris != null) {
                for (int idx = 0; idx < contentUris.length; idx++) {
                    JobInfo.TriggerContentUri entry = contentUris[idx];
                    Uri uri = entry.getUri();
                    UriUtils.UriInfo unwrapped = UriUtils.unwrappedUri(uri);
                    if (unwrapped != null) {
                        contentUris[idx] = new JobInfo.TriggerContentUri(unwrapped.getUri(), entry.getFlags());
                    } else {
                        // Entries that cannot be unwrapped are copied into an equal new
                        // TriggerContentUri, so each slot is rebuilt with its URI and flags
                        // unchanged.
                        contentUris[idx] = new JobInfo.TriggerContentUri(uri, entry.getFlags());
                    }
                }
                AidlUtils.trySetField(JobInfoFields.triggerContentUris, jobInfo, contentUris);
            }
        }
    }

    /**
     * Wraps the work item's intent for userId. A null intent leaves the item unchanged, and
     * unmapWorkItemIntent applies the reverse mapping.
     */
    public static void mapWorkItemIntent(JobWorkItem workItem, int userId) {
        Intent intent = AidlUtils.getFieldSafely(JobWorkItemFields.mIntent, workItem, null);
        if (intent != null) {
            Intent newIntent = SandboxDataRemapper.wrapIntent(userId, intent, false);
            AidlUtils.trySetField(JobWorkItemFields.mIntent, workItem, newIntent);
        }
    }

    /**
     * Inverse of mapWorkItemIntent. It must be given the same userId that was used when wrapping.
     */
    public static void unmapWorkItemIntent(JobWorkItem workItem, int userId) {
        Intent intent = AidlUtils.getFieldSafely(JobWorkItemFields.mIntent, workItem, null);
        if (intent != null) {
            Intent newIntent = SandboxDataRemapper.unwrapIntent(userId, intent, false);
            AidlUtils.trySetField(JobWorkItemFields.mIntent, workItem, newIntent);
        }
    }
}
