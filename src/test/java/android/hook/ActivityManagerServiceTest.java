package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.app.IActivityClientController;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;

import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.proxy.BridgeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityManagerServiceTest {
    private static final String GUEST = "com.guest.app";
    private final Application app = RuntimeEnvironment.getApplication();
    private final VActivityManager am = VActivityManager.get();

    @Before
    public void setUp() {
        ShadowApplication.setProcessName("com.jalsatix.demo:x");
        SandboxEngine.get().startup(app, new DemoConfig(app));
        SandboxEngine.get().initProcess();
        GuestApps.install(GUEST, 10042, GuestApps.GuestActivity.class);
        am.killAllApps();
    }

    private static Intent guestIntent() {
        return new Intent().setClassName(GUEST, GuestApps.GuestActivity.class.getName());
    }

    /** Starts the guest activity for a result of resultTo and reports it created as token in taskId. */
    private IBinder launch(IBinder resultTo, int requestCode, int taskId) {
        Intent stub = am.getStartIntent(guestIntent(), null, null, resultTo, "who", requestCode, 0);
        IBinder token = new Binder();
        am.onActivityCreated(new ActivityRecordInfo(stub).token, token, taskId);
        return token;
    }

    @Test
    public void guestStartGoesToADeclaredStubSlotWithTheRealIntentInside() throws Exception {
        Intent stub = am.getStartIntent(guestIntent().putExtra("k", 5), null, null, null, null, -1, 0);

        ComponentName slot = stub.getComponent();
        assertEquals("com.jalsatix.demo", slot.getPackageName());
        ActivityInfo declared = app.getPackageManager().getActivityInfo(slot, 0);
        int index = BridgeManager.get().getBridgeProcessIndex(declared.processName);
        assertEquals(BridgeManager.get().getStubActivityName(index), slot.getClassName());
        ActivityRecordInfo inside = new ActivityRecordInfo(stub);
        assertFalse(inside.shouldSkip());
        assertEquals(guestIntent().getComponent(), inside.intent.getComponent());
        assertEquals(5, inside.intent.getIntExtra("k", 0));
        assertEquals(10042, inside.uid);
        assertNull(am.getStartIntent(new Intent().setClassName(GUEST, "com.guest.app.Missing"), null, null, null, null, -1, 0));
    }

    @Test
    public void finishedActivityResultGoesToTheActivityThatAskedForIt() throws Exception {
        IBinder caller = launch(null, -1, 3);
        IBinder callee = launch(caller, 7, 3);
        Intent data = new Intent("done");
        am.onFinishActivity(callee, Activity.RESULT_OK, data);

        assertEquals(GUEST, am.getCallingPackage(callee));
        List<ActivityResult> results = am.getActivityResultList(caller, true);
        assertEquals(1, results.size());
        ActivityResult result = results.get(0);
        assertEquals("who", result.who);
        assertEquals(7, result.requestCode);
        assertEquals(Activity.RESULT_OK, result.resultCode);
        assertEquals("done", result.data.getAction());
        assertNull(am.getActivityResultList(caller, true));
        ((IActivityClientController) ActivityManagerProxy.wrap(IActivityClientController.Stub.asInterface(new Binder()))).activityDestroyed(callee);
        assertNull(am.getActivityComponent(callee));
    }
}
