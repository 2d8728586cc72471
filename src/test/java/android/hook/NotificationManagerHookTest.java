/*
 * Checks the notification-manager hook that a guest process sees, against a fake system service.
 * The Device application registers a proxy service before the guest process starts; the proxy
 * records each call's arguments in calls and answers list-returning methods with the current
 * answer. Guest calls reach it under the host package, with tags and channel ids keyed by guest
 * package and sandbox user. Answers coming back are filtered to the guest's own user and returned
 * with the keys removed. Cancels are handled against the sandbox's record and Robolectric's shadow
 * manager, not the proxy.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.os.Parcelable;
import android.os.Process;
import android.os.ServiceManager;
import android.service.notification.StatusBarNotification;

import com.jalsatix.virtual.core.api.VNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = NotificationManagerHookTest.Device.class)
public class NotificationManagerHookTest {
    private static final String GUEST = "com.guest.app";
    private static final String HOST = "com.jalsatix.demo";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The calls that reached the system service, and what it answers. */
    private static final List<Object[]> calls = new ArrayList<>();
    /**
     * Static so the proxy's lambda can read it; each test sets it just before a list query.
     */
    private static List<Parcelable> answer;
    private INotificationManager guest;

    /** The device's notification service, there before the guest's process starts. */
    public static class Device extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            // Registered before calling super, so the service already exists when the inherited
            // process setup runs.
            ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class, (INotificationManager) Proxy.newProxyInstance(
                    INotificationManager.class.getClassLoader(), new Class[]{INotificationManager.class}, (proxy, method, args) -> {
                        calls.add(args);
                        // Any method returning ParceledListSlice gets the current answer wrapped.
                        // Every other call gets null, which void methods ignore.
                        return method.getReturnType() == ParceledListSlice.class ? new ParceledListSlice<>(answer) : null;
                    }));
            super.attachBaseContext(base);
        }
    }

    @Before
    public void setUp() throws Exception {
        GuestApps.install(GUEST);
        GuestApps.startGuest(GUEST);
        // Looked up through ServiceManager, so these calls go through whatever binder the guest's
        // hook put in place, as the guest's own calls would.
        guest = INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Mimics a record as the system reports it: posted by the host package, with the given keyed
     * tag and id, under this process's uid and user.
     */
    private StatusBarNotification posted(String tag, int id) {
        return new StatusBarNotification(HOST, HOST, id, tag, Process.myUid(), 0, new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void guestNotificationIsPostedUnderTheHostKeyedPerUserAndComesBackAsItsOwn() throws Exception {
        Notification notification = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        guest.enqueueNotificationWithTag(GUEST, GUEST, "t", 7, notification, 0);
        Object[] enqueued = calls.get(calls.size() - 1);
        // The first four forwarded arguments: both package names became the host, the tag "t"
        // became GUEST + ":t@0" (guest package, tag, user 0), and id 7 is unchanged.
        assertEquals(Arrays.asList(HOST, HOST, GUEST + ":t@0", 7), Arrays.asList(enqueued).subList(0, 4));

        // Three host records: this guest for user 0, the same guest for user 1, and another
        // package. Only the first belongs to the caller.
        answer = new ArrayList<>(Arrays.asList(posted(GUEST + ":t@0", 7), posted(GUEST + ":t@1", 7), posted("com.other:t@0", 8)));
        List<StatusBarNotification> own = guest.getAppActiveNotifications(GUEST, 0).getList();
        // Only the user-0 record survives, with the package set back to GUEST and the tag stripped
        // back to "t".
        assertEquals(1, own.size());
        assertEquals(GUEST, own.get(0).getPackageName());
        assertEquals("t", own.get(0).getTag());
        assertEquals(7, own.get(0).getId());

        // The system posted it under the host; the guest's cancel goes to the sandbox's record.
        NotificationManager host = app.getSystemService(NotificationManager.class);
        // Posted through the app's own NotificationManager, which Robolectric records in its
        // shadow; this does not add to calls.
        host.notify(GUEST + ":t@0", 7, notification);
        int before = calls.size();
        guest.cancelNotificationWithTag(GUEST, GUEST, "t", 7, 0);
        assertNull(shadowOf(host).getNotification(GUEST + ":t@0", 7));
        // The call count is unchanged, so the cancel never reached the system service proxy.
        assertEquals(before, calls.size());

        // Cancelling all of the guest's takes its user's only.
        guest.enqueueNotificationWithTag(GUEST, GUEST, "t", 7, notification, 0);
        host.notify(GUEST + ":t@0", 7, notification);
        host.notify(GUEST + ":t@1", 7, notification);
        // Records a user-1 entry for the guest in the sandbox, so the following cancel-all has
        // another user's notification it must leave alone.
        VNotificationManager.get().addNotification(7, GUEST + ":t@1", GUEST, 1);
        guest.cancelAllNotifications(GUEST, 0);
        assertNotNull(shadowOf(host).getNotification(GUEST + ":t@1", 7));
        // Of the two notifications posted, only user 1's remains.
        assertEquals(1, shadowOf(host).size());
    }

    @Test
    public void guestChannelsArePrefixedAndOnlyItsOwnComeBack() throws Exception {
        NotificationChannel news = new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT);
        guest.createNotificationChannels(GUEST, new ParceledListSlice<>(Arrays.asList(news)));
        Object[] created = calls.get(calls.size() - 1);
        assertEquals(HOST, created[0]);
        // The forwarded channel id is guest package, "@", user, then the original id: "news"
        // becomes "com.guest.app@0news".
        assertEquals(GUEST + "@0news", ((NotificationChannel) ((ParceledListSlice<?>) created[1]).getList().get(0)).getId());

        answer = new ArrayList<>(Arrays.asList(new NotificationChannel(GUEST + "@0news", "News", NotificationManager.IMPORTANCE_DEFAULT),
                new NotificationChannel(GUEST + "@1news", "News", NotificationManager.IMPORTANCE_DEFAULT),
                new NotificationChannel("host", "Host", NotificationManager.IMPORTANCE_DEFAULT)));
        // Of the three channels answered, only the one keyed for this guest and user 0 should come
        // back.
        List<?> channels = guest.getNotificationChannels(GUEST, GUEST, 0).getList();
        assertEquals(1, channels.size());
        NotificationChannel own = (NotificationChannel) channels.get(0);
        assertEquals("news", own.getId());
        // The returned channel carries no conversation id; only its id has been unkeyed.
        assertNull(own.getConversationId());

        // A guest on the device's user 10 passes that user; its channels are keyed by its sandbox user.
        guest.getConversationNotificationChannel(GUEST, 10, GUEST, "news", true, "chat");
        Object[] asked = calls.get(calls.size() - 1);
        // Both the parent channel and the conversation id are keyed with @0, not @10: arguments 3
        // and 5 of the forwarded call.
        assertEquals(Arrays.asList(GUEST + "@0news", GUEST + "@0chat"), Arrays.asList(asked[3], asked[5]));
    }
}
