/*
 * Drives VActivityManager's records of guest activities through start, creation, finish, result
 * delivery and destroy, with no guest process running. setUp installs the guest and kills all
 * apps, so each test starts with no records. launch asks for a stub start intent, then reports
 * that stub as created under a new token, which is how a record gets tied to a token and a task.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.IActivityClientController;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalsatix.virtual.core.api.VActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityManagerServiceTest {
    private static final String GUEST = "com.guest.app";
    private final VActivityManager am = VActivityManager.get();

    public static class GuestActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        GuestApps.install(GUEST, GuestActivity.class);
        am.killAllApps();
    }

    private static Intent guestIntent() {
        return new Intent().setClassName(GUEST, GuestActivity.class.getName());
    }

    /** Starts the guest activity for a result of resultTo and reports it created as token in taskId. */
    private IBinder launch(IBinder resultTo, int requestCode, int taskId) {
        // The stub intent carries the record; ActivityRecordInfo reads the record's token from it,
        // and onActivityCreated links that to the real token and task.
        Intent stub = am.getStartIntent(guestIntent(), null, null, resultTo, "who", requestCode, 0);
        IBinder token = new Binder();
        am.onActivityCreated(new ActivityRecordInfo(stub).token, token, taskId);
        return token;
    }

    @Test
    public void finishedActivityResultGoesToTheActivityThatAskedForIt() throws Exception {
        IBinder caller = launch(null, -1, 3);
        // The callee is started for a result of the caller, with request code 7 and "who", in the
        // same task 3.
        IBinder callee = launch(caller, 7, 3);
        Intent data = new Intent("done");
        am.onFinishActivity(callee, Activity.RESULT_OK, data);

        assertEquals(GUEST, am.getCallingPackage(callee));
        // Passing true takes the results away, so the second call below returns null.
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
