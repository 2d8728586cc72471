package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlarmManager;
import android.app.IAlarmManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerHookTest {

    @After
    public void tearDown() {
        GuestApps.leaveGuest();
    }

    @Test
    public void guestAlarmIsSetWithTheHostPackageAndTheSystemsRefusalStaysWithTheHook() throws Exception {
        GuestApps.install("com.guest.app", 10042, GuestApps.GuestActivity.class);
        GuestApps.runAsGuest("com.guest.app", 10042);
        List<String> callers = new ArrayList<>();
        ShadowServiceManager.addBinderService(Context.ALARM_SERVICE, IAlarmManager.class, (IAlarmManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IAlarmManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("set")) {
                        callers.add((String) args[0]);
                        throw new SecurityException("exact alarms not allowed");
                    }
                    return null;
                }));
        AlarmManagerHook hook = new AlarmManagerHook();
        hook.initMethods();
        IAlarmManager guest = (IAlarmManager) hook.getProxyInterface();

        guest.set("com.guest.app", AlarmManager.RTC, 1000L, 0L, 0L, 0, null, null, "tag", null, null);
        assertEquals("com.jalsatix.demo", callers.get(0));
        assertFalse(guest.setTime(5L));
    }
}
