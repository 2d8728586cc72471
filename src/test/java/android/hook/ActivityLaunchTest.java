/*
 * Follows a guest activity start from the hooked call to the launch. The hooked startActivity
 * passes the system an intent for a stub activity slot in place of the guest's intent. The slot's
 * process is then started, and ActivityHandlerCallback handles the launch transaction twice: the
 * first time binds the guest application, and the second rewrites the LaunchActivityItem back to
 * the guest activity and records its token. Last, the getTasks hook answers only the guest's task,
 * with the guest's activity shown in place of the stub.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.window.ActivityWindowInfo;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.proxy.BridgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = GuestApps.GuestProcess.class)
public class ActivityLaunchTest {
    private static final String GUEST = "com.guest.app";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An empty activity that install registers as the guest's one activity.
     */
    public static class GuestActivity extends Activity {
    }

    /** The guest's start as IActivityTaskManager.startActivity gets it (API 30+ layout). */
    public interface TaskManager {
        /**
         * The hook is called with the Method from getMethods()[0], so this interface must keep
         * exactly one method; the intent sits at index 3 of its arguments.
         */
        int startActivity(IBinder caller, String callingPackage, String featureId, Intent intent, String resolvedType,
                          IBinder resultTo, String resultWho, int requestCode, int flags, Object profilerInfo, Bundle options);
    }

    @Test
    public void guestStartGoesToItsStubSlotAndTheLaunchRestoresTheGuestActivity() throws Throwable {
        GuestApps.install(GUEST, GuestActivity.class);
        // An intent that names no sandbox activity gets no stub.
        assertNull(VActivityManager.get().getStartIntent(new Intent().setClassName(GUEST, GUEST + ".Missing"), null, null, null, null, -1, 0));
        List<Intent> started = new ArrayList<>();
        // Stands in for the system service: it records the intent it is given and reports success.
        TaskManager system = (caller, pkg, feature, intent, type, resultTo, who, requestCode, flags, profiler, options) -> {
            started.add(intent);
            return ActivityManager.START_SUCCESS;
        };
        String guest = GuestActivity.class.getName();
        Intent real = new Intent("open").setClassName(GUEST, guest);
        // call takes the target, the Method, and then the arguments in order; the system above
        // records the stub intent that the hook passes on.
        ActivityHooks.startActivity.call(system, TaskManager.class.getMethods()[0],
                null, GUEST, null, real, null, null, null, -1, 0, null, null);

        Intent stub = started.get(0);
        // The stub's process name comes from the host's declared ActivityInfo for the stub
        // component and is used below to start that process.
        String stubProcess = app.getPackageManager().getActivityInfo(stub.getComponent(), 0).processName;
        assertTrue(BridgeManager.get().isStubActivity(stub.getComponent().getClassName()));

        // The slot's process starts: it attaches to the server, and the system sends the launch.
        GuestApps.startProcess(stubProcess);
        IBinder token = new Binder();
        // The item starts with the stub intent and an empty ActivityInfo; after the second pass,
        // both hold the guest's values.
        LaunchActivityItem item = LaunchActivityItem.obtain(token, stub, 0, new ActivityInfo(), new Configuration(),
                new Configuration(), 0, null, null, 0, null, null, null, null, null, false, null, null, null, null,
                false, null, null, new ActivityWindowInfo());
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(item);
        Handler h = ActivityThreadFields.mH.get(SandboxEngine.mainThread());
        int executeTransaction = ActivityThreadFields.MessageCodes.EXECUTE_TRANSACTION.get();
        ActivityHandlerCallback callback = new ActivityHandlerCallback(null);

        // Not bound yet: the guest app is bound first and the launch comes again.
        assertTrue(callback.handleMessage(Message.obtain(h, executeTransaction, transaction)));
        h.removeMessages(executeTransaction);
        assertEquals(GUEST, HostEnvironment.get().getApplication().getPackageName());

        // On the second pass the guest app is bound, so the item's intent gets the guest component
        // back with its "open" action kept.
        callback.handleMessage(Message.obtain(h, executeTransaction, transaction));
        assertEquals(new ComponentName(GUEST, guest), LaunchActivityItemRef.mIntent.get(item).getComponent());
        assertEquals("open", LaunchActivityItemRef.mIntent.get(item).getAction());
        assertEquals(guest, LaunchActivityItemRef.mInfo.get(item).name);
        assertEquals(new ComponentName(GUEST, guest), VActivityManager.get().getActivityComponent(token));

        // The guest's task query answers its own task, with its activity in place of the stub.
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        // The task id comes from the server's record for the launch token, so this task counts as
        // the guest's own.
        own.taskId = ActivityManagerService.get().findActivityByToken(-1, token).taskId;
        own.baseActivity = stub.getComponent();
        ActivityManager.RunningTaskInfo host = new ActivityManager.RunningTaskInfo();
        // A task with a different id stands for one that is not the guest's and must drop out of
        // the answer.
        host.taskId = own.taskId + 1;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(Arrays.asList(own, host));
        Callable<List<ActivityManager.RunningTaskInfo>> getTasks = () -> tasks;
        // The hook calls through to the callable and keeps only the guest's task, with
        // baseActivity changed from the stub to the guest activity.
        List<?> answer = (List<?>) ActivityHooks.getTasks.call(getTasks, Callable.class.getMethod("call"));
        assertEquals(1, answer.size());
        assertEquals(new ComponentName(GUEST, guest), ((ActivityManager.RunningTaskInfo) answer.get(0)).baseActivity);
    }
}
