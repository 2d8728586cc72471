/*
 * Checks the guest's alarm and activity-manager hooks against device services that record their
 * calls. Device registers an alarm service that refuses every set before the guest's process
 * starts, so the guest's hook sits over it. The first test shows that the device saw the refused
 * alarm and that the refusal did not reach the guest's caller. The second test builds an
 * AppProcessHook over a recording activity manager and checks three things: the guest's pending
 * intents are asked for under the host package, an activity intent points at a stub slot, and a
 * broadcast sent to the host's receiver reaches the guest's receiver.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IActivityManager;
import android.app.IAlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ServiceManager;

import com.jalsatix.virtual.proxy.BridgeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = AlarmManagerHookTest.Device.class)
public class AlarmManagerHookTest {
    private static final String GUEST = "com.guest.app";
    /**
     * Static because Device fills it from the application, outside any test instance.
     */
    private static final List<String> refused = new ArrayList<>();
    /** ServiceManager's cache, where the guest process's own hooks stand: a test's hook over a recording system takes its service out. */
    private final Map<String, IBinder> cache = ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");

    public static class GuestActivity extends Activity {
    }

    /** The device's alarm service, there before the guest's process starts: it refuses every alarm. */
    public static class Device extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            // set records its first argument, the calling package, and then throws
            // SecurityException; every other method returns null.
            ShadowServiceManager.addBinderService(Context.ALARM_SERVICE, IAlarmManager.class, (IAlarmManager) Proxy.newProxyInstance(
                    IAlarmManager.class.getClassLoader(), new Class[]{IAlarmManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("set")) {
                            refused.add((String) args[0]);
                            throw new SecurityException("exact alarms not allowed");
                        }
                        return null;
                    }));
            // The service is registered before super runs, so it is in place when the guest
            // process starts.
            super.attachBaseContext(base);
        }
    }

    @Before
    public void setUp() throws Exception {
        GuestApps.install(GUEST, GuestActivity.class);
        GuestApps.startGuest(GUEST);
    }

    @Test
    public void theSystemsRefusalOfAGuestAlarmStaysWithTheHook() throws Exception {
        IAlarmManager guest = IAlarmManager.Stub.asInterface(ServiceManager.getService(Context.ALARM_SERVICE));

        // No exception reaches the test here: the device's SecurityException stays with the hook,
        // and the test only checks that the device saw one call.
        guest.set("com.guest.app", AlarmManager.RTC, 1000L, 0L, 0L, 0, null, null, "tag", null, null);
        assertEquals(1, refused.size());
        // The device proxy returns null for setTime; through the hook the guest reads false.
        assertFalse(guest.setTime(5L));
    }

    /** The PendingIntents of a guest's alarm and notification are made as the host's (PendingIntent.getBroadcast / getActivity). */
    @Test
    public void guestPendingIntentsAreTheHostsAndTheBroadcastOneReachesTheGuestsReceiver() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        // Records the arguments of each call that has any: index 0 is the receiver registration, 1
        // the broadcast sender and 2 the activity sender.
        ShadowServiceManager.addBinderService(Context.ACTIVITY_SERVICE, IActivityManager.class, (IActivityManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IActivityManager.class}, (proxy, method, args) -> {
                    if (args != null) {
                        calls.add(args);
                    }
                    return null;
                }));
        // The AppProcessHook is built below, after this removal, so that it finds the recording
        // service and not the guest's earlier hook.
        cache.remove(Context.ACTIVITY_SERVICE);
        AppProcessHook hook = new AppProcessHook();
        // initMethods runs before getProxyInterface, which gives the hooked IActivityManager.
        hook.initMethods();
        IActivityManager guest = (IActivityManager) hook.getProxyInterface();
        List<Intent> received = new ArrayList<>();
        guest.registerReceiverWithFeature(null, GUEST, null, null, new IIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky, int sendingUser) {
                received.add(intent);
            }
        }, new IntentFilter("guest.ALARM"), null, 0, 0);

        Intent alarm = new Intent("guest.ALARM").setPackage(GUEST).putExtra("n", 3);
        guest.getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_BROADCAST, GUEST, null, null, null, 0,
                new Intent[]{alarm}, null, PendingIntent.FLAG_IMMUTABLE, null, 0);
        guest.getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY, GUEST, null, null, null, 0,
                new Intent[]{new Intent().setClassName(GUEST, GuestActivity.class.getName())}, null, PendingIntent.FLAG_IMMUTABLE, null, 0);
        // Argument 1, the calling package, has been replaced by the host package for both senders.
        assertEquals("com.jalsatix.demo", calls.get(1)[1]);
        assertEquals("com.jalsatix.demo", calls.get(2)[1]);
        // The activity sender's intent targets stub slot 0 and not the guest's activity.
        assertEquals(BridgeManager.get().getStubActivityName(0), ((Intent[]) calls.get(2)[6])[0].getComponent().getClassName());
        // The system fires the alarm's broadcast to the host's receiver, the guest's behind its IntentReceiverProxy.
        Intent fired = ((Intent[]) calls.get(1)[6])[0];
        // The broadcast intent handed to the system is addressed to the host package.
        assertEquals("com.jalsatix.demo", fired.getPackage());
        ((IIntentReceiver) calls.get(0)[4]).performReceive(fired, 0, null, null, false, false, 0);
        assertEquals(alarm.getPackage(), received.get(0).getPackage());
        assertEquals(3, received.get(0).getIntExtra("n", 0));
    }
}
