package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.view.accessibility.IAccessibilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The hook framework in a guest process: argument rewriting, the hooks' tables and the registry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HookFrameworkTest.Device.class)
public class HookFrameworkTest {
    private static final String GUEST = "com.example.guest";
    private static final AccessibilityService SERVICE = new AccessibilityService();
    private final String host = RuntimeEnvironment.getApplication().getPackageName();
    private int uid;

    /** The device's accessibility service, there before the guest's process starts. */
    public static class Device extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            ShadowServiceManager.addBinderService(Context.ACCESSIBILITY_SERVICE, IAccessibilityManager.class, SERVICE);
            super.attachBaseContext(base);
        }
    }

    @Before
    public void startGuest() throws Exception {
        uid = GuestApps.install(GUEST);
        GuestApps.startGuest(GUEST);
    }

    /** Stands in for the system's accessibility service and records what reaches it. */
    private static class AccessibilityService extends IAccessibilityManager.Default {
        final List<String> calls = new ArrayList<>();
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public boolean isAccessibilityTargetAllowed(String packageName, int uid, int userId) {
            calls.add("target:" + packageName + "," + uid + "," + userId);
            return true;
        }

        @Override
        public void notifyAccessibilityButtonClicked(int displayId, String targetName) {
            calls.add("button");
        }

        @Override
        public long getRecommendedTimeoutMillis() {
            calls.add("timeout");
            return 42;
        }
    }

    @Test
    public void hookRewritesGuestIdentityAnswersListedMethodsAndPassesTheRest() throws Throwable {
        // The guest's service, as its process's start put the hook in place.
        IBinder registered = ServiceManager.getService(Context.ACCESSIBILITY_SERVICE);
        assertSame(ComponentRegistry.getInstance().getHook(AccessibilityHook.class).getProxyBinder(), registered);
        IAccessibilityManager guest = IAccessibilityManager.Stub.asInterface(registered);

        assertTrue(guest.isAccessibilityTargetAllowed(GUEST, uid, 0));
        guest.notifyAccessibilityButtonClicked(0, "target");
        assertEquals(42, guest.getRecommendedTimeoutMillis());
        assertEquals(Arrays.asList("target:" + host + "," + Process.myUid() + ",0", "timeout"), SERVICE.calls);
    }

    @Test
    public void argFixerRules() {
        // A package is replaced only when it is the guest's, the host's or a sandbox app's.
        Object[] args = {"com.other.app", 7, GUEST, null};
        assertFalse(ArgFixer.sanitizePackageAt(args, 0));
        assertFalse(ArgFixer.sanitizePackageAt(args, 1));
        assertFalse(ArgFixer.sanitizePackageAt(args, 4));
        assertTrue(ArgFixer.sanitizePackageAt(args, 2));
        assertEquals(host, args[2]);

        // A forward scan stops at the first replaced package; a reversed one starts from the end.
        args = new Object[]{GUEST, "x", GUEST};
        ArgFixer.sanitizePackageArgs(args);
        assertEquals(Arrays.asList(host, "x", GUEST), Arrays.asList(args));
        args = new Object[]{GUEST, "x", GUEST, "y", "z"};
        ArgFixer.sanitizePackageArgsAtReversed(args, 2);
        assertEquals(Arrays.asList(GUEST, "x", host, "y", "z"), Arrays.asList(args));

        // The guest uid becomes the host's uid; other uids stay.
        args = new Object[]{uid, 1000};
        ArgFixer.sanitizeUidAt(args, 0);
        ArgFixer.sanitizeUidAt(args, 1);
        assertEquals(Arrays.asList(Process.myUid(), 1000), Arrays.asList(args));

        // The host runs in user 1 here, the guest in sandbox user 0.
        ShadowProcess.setUid(UserHandle.getUid(1, Process.myUid()));
        // Only the first (or last) Integer is looked at: a non-matching one stops the scan.
        args = new Object[]{5, 0, "s", 0};
        ArgFixer.sanitizeUserIdArgs(args);
        assertEquals(Arrays.asList(5, 0, "s", 0), Arrays.asList(args));
        ArgFixer.sanitizeUserIdArgsReversed(args);
        assertEquals(Arrays.asList(5, 0, "s", 1), Arrays.asList(args));

        // The argument after the last string is a user id even when the string is kept.
        args = new Object[]{"com.other.app", 0, 0};
        ArgFixer.sanitizeStringThenUserId(args, 0);
        assertEquals(Arrays.asList("com.other.app", 1, 0), Arrays.asList(args));
    }

    @Test
    public void registryPicksHooksByProcessKind() throws Exception {
        GuestApps.startProcess(host);
        ComponentRegistry main = newRegistry();
        main.injectAll();
        assertNull(main.getHook(AccessibilityHook.class));

        GuestApps.startProcess(host + ":x");
        ComponentRegistry server = newRegistry();
        server.injectAll();
        assertNull(server.getHook(ClipboardHook.class));

        // A guest process's start injects every hook its registry holds, each in place.
        ComponentRegistry guest = newRegistry();
        GuestApps.startProcess(host + ":p1");
        assertTrue(guest.isInjected());
        ClipboardHook clipboard = guest.getHook(ClipboardHook.class);
        assertSame(clipboard.getProxyBinder(), ServiceRegistry.getInstance().getService(Context.CLIPBOARD_SERVICE));
        assertSame(clipboard.getProxyBinder(), ServiceManager.getService(Context.CLIPBOARD_SERVICE));
        assertTrue(guest.getHook(UwbHook.class) != null && guest.getHook(LocaleHook.class) != null);
        Field hooks = ComponentRegistry.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        for (Injectable hook : ((Map<?, Injectable>) hooks.get(guest)).values()) {
            // The instrumentation hook goes in later, at the guest app's bind.
            assertTrue(hook.getClass().getName(), hook instanceof ActivityThreadHook || !hook.isBad());
        }
    }

    /** A registry as a fresh process holds it: nothing registered yet. */
    private static ComponentRegistry newRegistry() throws Exception {
        Field initialized = ComponentRegistry.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(ComponentRegistry.class, "sInstance"), "value", null);
        return ComponentRegistry.getInstance();
    }
}
