/*
 * Tests a guest JobService scheduled through the hooked job scheduler and run through the host's
 * JobServiceBridge. setUp installs com.guest.app declaring GuestJobService, starts its stub slot,
 * and takes the job scheduler from ServiceManager as that process's start left it. The test
 * schedules through that interface, finds the host scheduler holding a job for the bridge, and
 * drives the bridge's IJobService with parameters whose callback records what it is told. After
 * the main looper idles, the guest service's static fields show where and with what it ran.
 * Cancelling then clears both schedulers, and a stale host job ends at the bridge without reaching
 * the guest.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.ServiceManager;

import com.jalsatix.virtual.bridge.job.JobServiceBridge;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = GuestApps.GuestProcess.class)
public class JobSchedulerHookTest {
    private static final String GUEST = "com.guest.app";
    private final Application app = RuntimeEnvironment.getApplication();
    private IJobScheduler guest;
    private int uid;
    private String slot;

    /** The guest's own JobService; it records the job it was started with, where, and the guest's jobs as it sees them. */
    public static class GuestJobService extends JobService {
        /**
         * Static because the sandbox, not the test, creates the instance; the test reads these
         * after idling.
         */
        static JobParameters started;
        static String process;
        static Map<String, List<JobInfo>> pending;

        @Override
        public boolean onStartJob(JobParameters params) {
            started = params;
            // Process and package as the service sees them; expected to be the stub slot's name
            // and the guest package.
            process = SandboxEngine.get().getProcessName() + " " + HostEnvironment.get().getPackageName();
            // The guest's view of its pending jobs, queried while the job runs.
            pending = getSystemService(JobScheduler.class).getPendingJobsInAllNamespaces();
            // false reports the work as done, with nothing left running.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        uid = GuestApps.install(GUEST, GuestJobService.class);
        // The slot's process name, <host>:p<N>, kept to check where the job ran.
        slot = GuestApps.startGuest(GUEST);
        // The guest's job service, as its process's start put the hook in place.
        guest = IJobScheduler.Stub.asInterface(ServiceManager.getService(Context.JOB_SCHEDULER_SERVICE));
    }

    /** A job callback as the host scheduler hands it over, recording what it is told. */
    private static Binder callback(List<String> told) {
        // A binder carrying the recording IJobCallback; asBinder must return it so the bridge's
        // calls land on this proxy.
        Binder binder = new Binder();
        binder.attachInterface((IJobCallback) Proxy.newProxyInstance(JobSchedulerHookTest.class.getClassLoader(),
                new Class[]{IJobCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    // Records the method and its first two arguments, e.g.
                    // "acknowledgeStartMessage 5 false".
                    told.add(method.getName() + " " + args[0] + " " + args[1]);
                    return null;
                }), "android.app.job.IJobCallback");
        return binder;
    }

    @Test
    public void guestJobIsPendingRunsInItsStubProcessAndIsCancelled() throws Exception {
        ComponentName service = new ComponentName(GUEST, GuestJobService.class.getName());
        // Job id 5 with a one-minute minimum latency, so it stays pending for the checks that
        // follow.
        JobInfo job = new JobInfo.Builder(5, service).setMinimumLatency(60_000).build();
        assertEquals(JobScheduler.RESULT_SUCCESS, guest.schedule(null, job));
        assertEquals(service, guest.getPendingJob(null, 5).getService());
        assertEquals(5, guest.getAllPendingJobsInNamespace(null).getList().get(0).getId());

        // The sandbox schedules its own host job, whose service is the bridge; its id is the
        // host's, which the bridge must map back to guest job 5.
        JobInfo hostJob = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(new ComponentName(app, JobServiceBridge.class), hostJob.getService());
        List<String> told = new ArrayList<>();
        JobParameters params = new JobParameters(callback(told), null, hostJob.getId(), null, null, null, 0,
                false, false, false, null, null, null);
        // The bridge's IJobService, as the host scheduler would bind it.
        IJobService bridge = IJobService.Stub.asInterface(Robolectric.setupService(JobServiceBridge.class).onBind(new Intent()));
        bridge.startJob(params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, GuestJobService.started.getJobId());
        assertEquals("acknowledgeStartMessage 5 false", told.get(0));
        // It ran as a service of the guest's stub process, which the sandbox started and bound.
        assertEquals(slot + " " + GUEST, GuestJobService.process);
        // The guest service is expected among the uid's running services, started and bound by the
        // sandbox.
        assertEquals(service, VActivityManager.get().getRunningServices(5, 0x2000, uid).get(0).service);
        assertEquals(5, GuestJobService.pending.get(null).get(0).getId());

        guest.cancel(null, 5);
        assertNull(guest.getPendingJob(null, 5));
        // Cancelling in the guest also removes the host-side job.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        // The host still runs a job the sandbox no longer knows: it ends at the bridge.
        GuestJobService.started = null;
        // Reuses the old host job id after the cancel; the bridge must acknowledge it under the
        // host id and start nothing in the guest.
        bridge.startJob(new JobParameters(callback(told), null, hostJob.getId(), null, null, null, 0,
                false, false, false, null, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GuestJobService.started);
        assertEquals("acknowledgeStartMessage " + hostJob.getId() + " false", told.get(1));
    }
}
