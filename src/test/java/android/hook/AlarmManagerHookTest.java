package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlarmManager;
import android.app.IAlarmManager;
import android.content.Context;
import android.os.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AlarmManagerHookTest.Device.class)
public class AlarmManagerHookTest {
    private static final List<String> refused = new ArrayList<>();

    /** The device's alarm service, there before the guest's process starts: it refuses every alarm. */
    public static class Device extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            ShadowServiceManager.addBinderService(Context.ALARM_SERVICE, IAlarmManager.class, (IAlarmManager) Proxy.newProxyInstance(
                    IAlarmManager.class.getClassLoader(), new Class[]{IAlarmManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("set")) {
                            refused.add((String) args[0]);
                            throw new SecurityException("exact alarms not allowed");
                        }
                        return null;
                    }));
            super.attachBaseContext(base);
        }
    }

    @Test
    public void theSystemsRefusalOfAGuestAlarmStaysWithTheHook() throws Exception {
        GuestApps.install("com.guest.app");
        GuestApps.startGuest("com.guest.app");
        IAlarmManager guest = IAlarmManager.Stub.asInterface(ServiceManager.getService(Context.ALARM_SERVICE));

        guest.set("com.guest.app", AlarmManager.RTC, 1000L, 0L, 0L, 0, null, null, "tag", null, null);
        assertEquals(1, refused.size());
        assertFalse(guest.setTime(5L));
    }
}
