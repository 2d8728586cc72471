/*
 * Takes over the job scheduler binder. Scheduling, cancelling and pending-job queries are handed
 * to VJobScheduler with the guest's uid from getAppUid(), and none of these handlers calls the
 * real service. From U on, the interface methods take a calling package as their first argument,
 * so each handler reads its job or id one slot later there and passes a null package before U.
 * Started-job and pending-reason queries get fixed answers, and attach can swap the scheduler's
 * context field.
 */
package android.hook;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.os.Build;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VJobScheduler;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobSchedulerHook extends BinderInterfaceProxy {


    /**
     * Returned unchanged by every getPendingJobReason call, whatever the arguments.
     */
    private static final int DEFAULT_PENDING_REASON = 15;

    public JobSchedulerHook() {
        super("android.app.job.IJobScheduler", Context.JOB_SCHEDULER_SERVICE);
    }

    private final MethodInvoker cancelAllInNamespaceHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Only the namespace is read, and the call always returns null to the caller.
            String jobNamespace = (String) args[0];
            VJobScheduler.get().cancelAllInNamespace(jobNamespace, getAppUid());
            return null;
        }
    };

    private final MethodInvoker pendingJobReasonHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            return DEFAULT_PENDING_REASON;
        }
    };

    protected final MethodInvoker pendingJobsInNamespaceHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            String jobNamespace = (String) args[0];
            // adjustListResult reshapes the list from VJobScheduler to fit the method's declared
            // return type.
            return ArgFixer.adjustListResult(method, VJobScheduler.get().getAllPendingJobsInNamespace(jobNamespace, getAppUid()));
        }
    };

    protected final MethodInvoker scheduleHook = JobSchedulerHook::onSchedule;

    protected final MethodInvoker scheduleAsPackageHook = JobSchedulerHook::onScheduleAsPackage;

    protected final MethodInvoker startedJobsHook = JobSchedulerHook::onGetStartedJobs;

    protected final MethodInvoker allPendingJobsHook = JobSchedulerHook::onGetAllPendingJobs;

    protected final MethodInvoker cancelAllHook = JobSchedulerHook::onCancelAll;

    protected final MethodInvoker cancelHook = JobSchedulerHook::onCancel;

    protected final MethodInvoker pendingJobHook = JobSchedulerHook::onGetPendingJob;

    protected final MethodInvoker enqueueHook = JobSchedulerHook::onEnqueue;

    private static Object onEnqueue(Object who, Method method, Object[] args) throws Throwable {
        String callingPackage = null;
        JobInfo job;
        JobWorkItem work;
        if (BuildCompat.isU()) {
            // The U layout is (package, job, work); before U it is (job, work), and callingPackage
            // stays null when it is handed to VJobScheduler.
            callingPackage = (String) args[0];
            job = (JobInfo) args[1];
            work = (JobWorkItem) args[2];
        } else {
            job = (JobInfo) args[0];
            work = (JobWorkItem) args[1];
        }
        return VJobScheduler.get().enqueue(callingPackage, job, work, getAppUid());
    }

    private static Object onGetPendingJob(Object who, Method method, Object[] args) throws Throwable {
        String callingPkg = null;
        int jobId;
        if (BuildCompat.isU()) {
            callingPkg = (String) args[0];
            // jobId is at index 1 from U on and at index 0 before. It is unboxed from an Integer,
            // so a null in that slot throws NullPointerException.
            jobId = (Integer) args[1];
        } else {
            jobId = (Integer) args[0];
        }
        return VJobScheduler.get().getPendingJob(callingPkg, jobId, getAppUid());
    }

    private static Object onCancel(Object who, Method method, Object[] args) throws Throwable {
        String callingPkg = null;
        int jobId;
        if (BuildCompat.isU()) {
            callingPkg = (String) args[0];
            jobId = (Integer) args[1];
        } else {
            jobId = (Integer) args[0];
        }
        // The VJobScheduler result is dropped, and the caller always gets 0.
        VJobScheduler.get().cancel(callingPkg, jobId, getAppUid());
        return 0;
    }

    private static Object onCancelAll(Object who, Method method, Object[] args) throws Throwable {
        // Always returns 0, whatever cancelAll does.
        VJobScheduler.get().cancelAll(getAppUid());
        return 0;
    }

    /**
     * The guest's jobs: where the method returns a map (U on), a list slice per namespace; before,
     * all of them in one list.
     */
    private static Object onGetAllPendingJobs(Object who, Method method, Object[] args) throws Throwable {
        Map<String, List<JobInfo>> jobs = VJobScheduler.get().getAllPendingJobs(getAppUid());
        // Example: jobs {"a": [j1], "b": [j2, j3]} become two slices keyed "a" and "b" when the
        // return type is a Map. Otherwise they become the flat list [j1, j2, j3], in whatever
        // order jobs.values() yields them.
        if (Map.class.isAssignableFrom(method.getReturnType())) {
            Map<String, ParceledListSlice<JobInfo>> slices = new HashMap<>();
            for (Map.Entry<String, List<JobInfo>> entry : jobs.entrySet()) {
                slices.put(entry.getKey(), new ParceledListSlice<>(entry.getValue()));
            }
            return slices;
        }
        List<JobInfo> all = new ArrayList<>();
        for (List<JobInfo> namespace : jobs.values()) {
            all.addAll(namespace);
        }
        return ArgFixer.adjustListResult(method, all);
    }

    private static Object onGetStartedJobs(Object who, Method method, Object[] args) throws Throwable {
        Object result;
        // The result is always empty. If ParcelListHelper treats the return type as a list type,
        // an instance of that type wrapping an empty list is built; any other return type gets a
        // plain empty ArrayList. No job state is consulted.
        if (ParcelListHelper.returnsListType(method)) {
            Class<?> returnType = method.getReturnType();
            result = ParcelListHelper.newListInstance(returnType, Collections.emptyList());
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * The job follows the same U argument shift. The last argument is the tag that names the job
     * in the platform's logs.
     */
    private static Object onScheduleAsPackage(Object who, Method method, Object[] args) throws Throwable {
        String callingPkg = null;
        JobInfo job;
        if (BuildCompat.isU()) {
            callingPkg = (String) args[0];
            job = (JobInfo) args[1];
        } else {
            job = (JobInfo) args[0];
        }
        // Read from the end, so the index is the same before and after the U shift.
        String tag = (String) args[args.length - 1];
        return VJobScheduler.get().scheduleAsPackage(callingPkg, job, tag, getAppUid());
    }

    private static Object onSchedule(Object who, Method method, Object[] args) throws Throwable {
        String callingPkg = null;
        JobInfo job;
        if (BuildCompat.isU()) {
            callingPkg = (String) args[0];
            job = (JobInfo) args[1];
        } else {
            job = (JobInfo) args[0];
        }
        // Whatever VJobScheduler.schedule returns is passed straight back as the binder result.
        return VJobScheduler.get().schedule(callingPkg, job, getAppUid());
    }

    @Override
    public void attach(Context context) throws Throwable {
        if (SandboxEngine.getConfig().isUseRealOpPackage(context.getPackageName())) {
            Object rawService = getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Unlike the other hooks, this one replaces the context through the field reference
            // held in JobSchedulerImplRef.
            FieldInjector.inject(rawService, JobSchedulerImplRef.mContext, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        add("schedule", scheduleHook);
        add("scheduleAsPackage", scheduleAsPackageHook);
        add("getAllPendingJobs", allPendingJobsHook);
        add("cancelAll", cancelAllHook);
        add("cancel", cancelHook);
        // getPendingJob needs N, enqueue needs O, getStartedJobs and getAllJobSnapshots need Q,
        // and the namespace and user-initiated methods need U. The five calls above are hooked on
        // every release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            add("getPendingJob", pendingJobHook);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("enqueue", enqueueHook);
        }
        if (BuildCompat.isQ()) {
            add("getStartedJobs", startedJobsHook);
            add("getAllJobSnapshots", returnEmptyInfo);
        }
        if (BuildCompat.isU()) {
            // In this U block, canRunUserInitiatedJobs and the two package-then-user methods use
            // base-class handlers, while the other three use this class's own namespace and reason
            // hooks.
            add("canRunUserInitiatedJobs", proxyIndex0);
            add("hasRunUserInitiatedJobsPermission", sanitizePackageThenUserId);
            add("notePendingUserRequestedAppStop", sanitizePackageThenUserId);
            add("getAllPendingJobsInNamespace", pendingJobsInNamespaceHook);
            add("getPendingJobReason", pendingJobReasonHook);
            add("cancelAllInNamespace", cancelAllInNamespaceHook);
        }
    }
}
