/*
 * Declares the sandbox job-scheduler contract with its Stub and Proxy, all sharing one generic
 * call layout. onTransact reads an argument count, reads that many values with Parcel.readValue,
 * and dispatches by code, casting each value to the method's parameter type. It then writes a
 * no-exception header and the single result with writeValue, which is null for void calls. Proxy
 * methods pass their arguments as varargs to AidlUtils.callWithValues and cast whatever comes
 * back. The argument order and boxed types in each Proxy method must therefore match the casts in
 * the matching onTransact case.
 */
package android.hook;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * The sandbox's job scheduler as VJobScheduler reaches it; the job server (JobSchedulerService)
 * implements the Stub and is registered in the service manager under this interface's name. A
 * guest's jobs are named by its uid, namespace and own job id; getStatus answers for the id the
 * host scheduler runs a job under.
 */
public interface IJobSchedulerService extends IInterface {
    /**
     * Answers an int result, which crosses boxed as an Integer.
     */
    int schedule(String namespace, JobInfo job, int uid) throws RemoteException;

    int enqueue(String namespace, JobInfo job, JobWorkItem work, int uid) throws RemoteException;

    void cancel(String namespace, int jobId, int uid) throws RemoteException;

    void cancelAll(int uid) throws RemoteException;

    void cancelAllInNamespace(String namespace, int uid) throws RemoteException;

    /** The guest's pending jobs by namespace (null outside one). */
    Map<String, List<JobInfo>> getAllPendingJobs(int uid) throws RemoteException;

    List<JobInfo> getAllPendingJobsInNamespace(String namespace, int uid) throws RemoteException;

    JobInfo getPendingJob(String namespace, int jobId, int uid) throws RemoteException;

    /**
     * Unlike the other calls, no uid is sent. The Proxy casts whatever value comes back to
     * JobServiceWrapper.
     */
    JobServiceWrapper getStatus(String namespace, int virtualJobId) throws RemoteException;

    /**
     * A subclass implements the nine methods, and the constructor's attachInterface is what
     * queryLocalInterface finds.
     */
    abstract class Stub extends Binder implements IJobSchedulerService {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IJobScheduler";
        /**
         * Codes run from 1 to 9 without gaps. getStatus is reached through the default branch, so
         * a new code above 9 needs its own case and a raised bound in the range check, or it would
         * be dispatched as getStatus.
         */
        static final int TRANSACTION_schedule = 1;
        static final int TRANSACTION_enqueue = 2;
        static final int TRANSACTION_cancel = 3;
        static final int TRANSACTION_cancelAll = 4;
        static final int TRANSACTION_cancelAllInNamespace = 5;
        static final int TRANSACTION_getAllPendingJobs = 6;
        static final int TRANSACTION_getAllPendingJobsInNamespace = 7;
        static final int TRANSACTION_getPendingJob = 8;
        static final int TRANSACTION_getStatus = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static IJobSchedulerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IJobSchedulerService) {
                return (IJobSchedulerService) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Arguments arrive as their count and then one value each, in parameter order. */
        @Override
        @SuppressWarnings("unchecked")
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..9 go to Binder's own handling.
            if (code < TRANSACTION_schedule || code > TRANSACTION_getStatus) {
                return super.onTransact(code, data, reply, flags);
            }
            // Must consume the token before the argument count is read.
            data.enforceInterface(DESCRIPTOR);
            // The count comes from the request, and each slot then receives one value in parameter
            // order. For example, schedule sends 3: namespace, job, uid.
            Object[] a = new Object[data.readInt()];
            for (int i = 0; i < a.length; i++) {
                // readValue needs a class loader to build Parcelable values; the loader of the
                // runtime Stub subclass is used.
                a[i] = data.readValue(getClass().getClassLoader());
            }
            Object result = null;
            switch (code) {
                case TRANSACTION_schedule:
                    // int parameters arrive as Integer and are unboxed here, so a null in an int
                    // slot would throw NullPointerException.
                    result = schedule((String) a[0], (JobInfo) a[1], (Integer) a[2]);
                    break;
                case TRANSACTION_enqueue:
                    result = enqueue((String) a[0], (JobInfo) a[1], (JobWorkItem) a[2], (Integer) a[3]);
                    break;
                case TRANSACTION_cancel:
                    cancel((String) a[0], (Integer) a[1], (Integer) a[2]);
                    break;
                case TRANSACTION_cancelAll:
                    cancelAll((Integer) a[0]);
                    break;
                case TRANSACTION_cancelAllInNamespace:
                    cancelAllInNamespace((String) a[0], (Integer) a[1]);
                    break;
                case TRANSACTION_getAllPendingJobs:
                    result = getAllPendingJobs((Integer) a[0]);
                    break;
                case TRANSACTION_getAllPendingJobsInNamespace:
                    result = getAllPendingJobsInNamespace((String) a[0], (Integer) a[1]);
                    break;
                case TRANSACTION_getPendingJob:
                    result = getPendingJob((String) a[0], (Integer) a[1], (Integer) a[2]);
                    break;
                // Only code 9, getStatus, is left here after the range check.
                default:
                    result = getStatus((String) a[0], (Integer) a[1]);
                    break;
            }
            // Void calls leave result null, so their reply is the header followed by a null value.
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }

        private static class Proxy implements IJobSchedulerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Integer arguments are autoboxed into the varargs array, matching the Integer casts
             * in onTransact.
             */
            private Object call(int code, Object... args) throws RemoteException {
                return AidlUtils.callWithValues(remote, DESCRIPTOR, code, args);
            }

            @Override
            public int schedule(String namespace, JobInfo job, int uid) throws RemoteException {
                // The returned Object is cast to Integer and unboxed, so a null reply value would
                // throw NullPointerException.
                return (Integer) call(TRANSACTION_schedule, namespace, job, uid);
            }

            @Override
            public int enqueue(String namespace, JobInfo job, JobWorkItem work, int uid) throws RemoteException {
                return (Integer) call(TRANSACTION_enqueue, namespace, job, work, uid);
            }

            @Override
            public void cancel(String namespace, int jobId, int uid) throws RemoteException {
                // The reply value is ignored for calls without a result.
                call(TRANSACTION_cancel, namespace, jobId, uid);
            }

            @Override
            public void cancelAll(int uid) throws RemoteException {
                call(TRANSACTION_cancelAll, uid);
            }

            @Override
            public void cancelAllInNamespace(String namespace, int uid) throws RemoteException {
                call(TRANSACTION_cancelAllInNamespace, namespace, uid);
            }

            @Override
            @SuppressWarnings("unchecked")
            public Map<String, List<JobInfo>> getAllPendingJobs(int uid) throws RemoteException {
                // The unchecked cast only checks that a Map came back; key and element types are
                // not checked at runtime.
                return (Map<String, List<JobInfo>>) call(TRANSACTION_getAllPendingJobs, uid);
            }

            @Override
            @SuppressWarnings("unchecked")
            public List<JobInfo> getAllPendingJobsInNamespace(String namespace, int uid) throws RemoteException {
                return (List<JobInfo>) call(TRANSACTION_getAllPendingJobsInNamespace, namespace, uid);
            }

            @Override
            public JobInfo getPendingJob(String namespace, int jobId, int uid) throws RemoteException {
                return (JobInfo) call(TRANSACTION_getPendingJob, namespace, jobId, uid);
            }

            @Override
            public JobServiceWrapper getStatus(String namespace, int virtualJobId) throws RemoteException {
                return (JobServiceWrapper) call(TRANSACTION_getStatus, namespace, virtualJobId);
            }
        }
    }
}
