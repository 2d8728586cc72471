package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.AttributionSource;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.Context;
import android.content.IContentService;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.jalsatix.virtual.core.api.VActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A signed guest APK installed in the sandbox, whose service, provider and receiver run in a stub slot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuestApps.GuestProcess.class)
public class GuestComponentsTest {
    /**
     * GuestApps.install gives a provider the authority packageName + "." + SimpleName, so
     * AUTHORITY must be "com.example.guest.GuestProvider" for the provider lookups below to find
     * it.
     */
    private static final String GUEST = "com.example.guest";
    private static final String AUTHORITY = GUEST + ".GuestProvider";
    private final VActivityManager am = VActivityManager.get();
    /**
     * The guest's uid in user 0, as install returned it; it is passed to every service call as the
     * caller's uid.
     */
    private int uid;

    public static class GuestService extends Service {
        /**
         * The sandbox creates the service instance, not the test, so callbacks record into static
         * state; the assertions depend on the order of entries, and the test clears the list
         * between phases.
         */
        static final List<String> events = new ArrayList<>();
        /**
         * The instance whose onCreate ran last; the test compares its binder with the one the
         * connection was handed.
         */
        static GuestService created;
        /**
         * A new Binder for each instance, so assertSame proves the connection got this instance's
         * binder.
         */
        final IBinder binder = new Binder();

        @Override
        public void onCreate() {
            created = this;
            events.add("create");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Recording the "k" extra shows that the start intent's extras reached the guest: "v"
            // in the test gives "start v".
            events.add("start " + intent.getStringExtra("k"));
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            events.add("bind");
            return binder;
        }

        @Override
        public boolean onUnbind(Intent intent) {
            events.add("unbind");
            // Returning false asks for no onRebind, so each phase sees only create, bind, unbind
            // and destroy entries.
            return false;
        }

        @Override
        public void onDestroy() {
            events.add("destroy");
        }
    }

    public static class GuestProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Echoes arg under the key method: call("hello", "x") gives a Bundle whose "hello" is
            // "x", which the tests read back.
            Bundle answer = new Bundle();
            answer.putString(method, arg);
            return answer;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"path"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Stores the binder given to connected; the sandbox's disconnect reaches connected with a null
     * binder, which is why the test expects null after stopService.
     */
    private static class Connection extends IServiceConnection.Stub {
        IBinder service;

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            this.service = service;
        }
    }

    /**
     * A minimal IInterface for checking a call on a binder's local interface.
     */
    public interface Echo extends IInterface {
        String echo(String s) throws RemoteException;
    }

    @Before
    public void installGuest() throws Exception {
        // Runs before each test: builds, signs with key "k", installs, and returns the guest's
        // uid.
        uid = GuestApps.install(GUEST, GuestService.class, GuestProvider.class);
    }

    private static void idle() {
        // Service lifecycle callbacks show up only after the main looper's queued work runs, so
        // the test idles before each check of events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestServiceStartsBindsAndStopsInItsSlot() {
        // An explicit component intent with extra k=v, reused for start, bind and stop.
        Intent intent = new Intent().setClassName(GUEST, GuestService.class.getName()).putExtra("k", "v");
        assertEquals(intent.getComponent(), am.startService(intent, null, 0, GUEST, uid));
        Connection connection = new Connection();
        // bindService is expected to return 1, and connection.service is expected to be set only
        // after idle.
        assertEquals(1, am.bindService(null, intent, null, connection, Context.BIND_AUTO_CREATE, null, 0, GUEST, uid));
        idle();
        assertEquals(List.of("create", "start v", "bind"), GuestService.events);
        assertSame(GuestService.created.binder, connection.service);

        // The service is both started and bound here; stopping it is expected to unbind and
        // destroy it and to tell the connection it is gone.
        assertEquals(1, am.stopService(intent, null, 0));
        idle();
        assertEquals(List.of("create", "start v", "bind", "unbind", "destroy"), GuestService.events);
        assertNull(connection.service);

        GuestService.events.clear();
        Connection bound = new Connection();
        am.bindService(null, intent, null, bound, Context.BIND_AUTO_CREATE, null, 0, GUEST, uid);
        idle();
        // This binding had no start, so unbinding its only client ends the service: unbind, then
        // destroy, and no running service is left for the uid.
        assertTrue(am.unbindService(bound));
        idle();
        assertEquals(List.of("create", "bind", "unbind", "destroy"), GuestService.events);
        assertTrue(am.getRunningServices(5, 0x2000, uid).isEmpty());

        // Bound again before the guest ran the stop: the service is made anew.
        GuestService.events.clear();
        // The unbind on the next line is not idled before the rebind, so the old instance's
        // destroy and the new create are expected in one queue run, with one service left running.
        am.bindService(null, intent, null, bound, Context.BIND_AUTO_CREATE, null, 0, GUEST, uid);
        idle();
        assertTrue(am.unbindService(bound));
        am.bindService(null, intent, null, bound, Context.BIND_AUTO_CREATE, null, 0, GUEST, uid);
        idle();
        assertEquals(List.of("create", "bind", "unbind", "destroy", "create", "bind"), GuestService.events);
        assertEquals(1, am.getRunningServices(5, 0x2000, uid).size());

        // A second client of the same binding: onUnbind waits for the last client's unbind.
        GuestService.events.clear();
        Connection second = new Connection();
        // A second client binds the same intent; no onBind is expected because the binding already
        // exists.
        am.bindService(null, intent, null, second, Context.BIND_AUTO_CREATE, null, 0, GUEST, uid);
        idle();
        assertTrue(am.unbindService(bound));
        idle();
        assertEquals(List.of(), GuestService.events);
        assertTrue(am.unbindService(second));
        idle();
        assertEquals(List.of("unbind", "destroy"), GuestService.events);
    }

    @Test
    public void anInProcessServiceCallThrowsTheServicesOwnException() throws Exception {
        Binder service = new Binder();
        // A local binder whose echo throws IllegalStateException carrying its argument.
        service.attachInterface(new Echo() {
            @Override
            public String echo(String s) {
                throw new IllegalStateException(s);
            }

            @Override
            public IBinder asBinder() {
                return service;
            }
        }, Echo.class.getName());
        List<IBinder> given = new ArrayList<>();
        // Calls ServiceConnectionProxy's onServiceConnected directly with an in-process binder and
        // captures what it passes on to the wrapped connection.
        new ServiceConnectionProxy(new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                given.add(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }).onServiceConnected(new ComponentName(GUEST, "S"), service);
        Echo echo = (Echo) given.get(0).queryLocalInterface(Echo.class.getName());
        // The call must throw the service's own IllegalStateException with message "x", not a
        // wrapped or remote exception.
        assertEquals("x", assertThrows(IllegalStateException.class, () -> echo.echo("x")).getMessage());
    }

    @Test
    public void guestProviderAnswersThroughItsStubSlot() throws Exception {
        // Robolectric's ContentProviderClient calls its own shadow's provider, so the client's binder is called here.
        IContentProvider provider = ReflectionHelpers.getField(ProviderClients.acquireProviderClient(AUTHORITY, 0), "mContentProvider");
        // The provider calls need a caller attribution; this process's own is used.
        AttributionSource caller = AttributionSource.myAttributionSource();
        assertEquals("x", provider.call(caller, AUTHORITY, "hello", "x", null).getString("hello"));
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor cursor = provider.query(caller, Uri.parse("content://" + AUTHORITY + "/items"), null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("/items", cursor.getString(0));
        }
    }

    /** A guest's provider lookup: its sandbox's providers come from the sandbox, the call log behind CallLogProxy. */
    @Test
    public void providerLookupGoesToTheSandboxOrBehindTheProxy() throws Throwable {
        IContentProvider callLog = (IContentProvider) Proxy.newProxyInstance(IContentProvider.class.getClassLoader(),
                new Class[]{IContentProvider.class}, (proxy, method, args) -> {
                    android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"number"});
                    cursor.addRow(new Object[]{"555"});
                    return cursor;
                });
        IActivityManager system = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class[]{IActivityManager.class}, (proxy, method, args) -> {
                    ProviderInfo info = new ProviderInfo();
                    info.packageName = "com.android.providers.contacts";
                    ContentProviderHolder holder = new ContentProviderHolder(info);
                    holder.provider = callLog;
                    return holder;
                });
        Method getContentProvider = method("getContentProvider");
        // The guest asks for its own provider's authority; the holder is expected from the sandbox
        // (info.name is GuestProvider), not from the system proxy.
        ContentProviderHolder guest = (ContentProviderHolder) ComponentHooks.getContentProvider.call(system, getContentProvider,
                new Object[]{null, GUEST, AUTHORITY, 0, true});
        assertEquals(GuestProvider.class.getName(), guest.info.name);
        assertEquals("x", guest.provider.call(AttributionSource.myAttributionSource(), AUTHORITY, "hello", "x", null).getString("hello"));

        // An authority the sandbox does not hold; the holder comes from the system proxy, and its
        // provider is the one queried below.
        ContentProviderHolder system2 = (ContentProviderHolder) ComponentHooks.getContentProvider.call(system, getContentProvider,
                new Object[]{null, GUEST, "call_log", 0, true});
        // The guest holds no READ_CALL_LOG: the columns stay, the rows go.
        try (Cursor cursor = system2.provider.query(AttributionSource.myAttributionSource(), Uri.parse("content://call_log/calls"), null, null, null)) {
            assertEquals("number", cursor.getColumnName(0));
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void guestObserverIsNotifiedOfChangesUnderItsUri() throws Exception {
        List<Uri> changes = new ArrayList<>();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        ShadowServiceManager.addBinderService("content", IContentService.class, new IContentService.Default());
        ContentServiceHook hook = new ContentServiceHook();
        hook.initMethods();
        IContentService content = (IContentService) hook.getProxyInterface();
        Uri items = Uri.parse("content://" + AUTHORITY + "/items");
        // Registered on .../items with descendants true, so a change to .../items/7 matches it.
        content.registerContentObserver(items, true, observer.getContentObserver(), 0, 35);
        Uri item = Uri.withAppendedPath(items, "7");
        // Two URIs are notified: items/7 is under the observed URI and /other is not, so only
        // items/7 must be recorded.
        content.notifyChange(new Uri[]{item, Uri.parse("content://" + AUTHORITY + "/other")}, null, false, 0, 0, 35, GUEST);
        assertEquals(List.of(item), changes);
        content.unregisterContentObserver(observer.getContentObserver());
        // After unregistering, a repeat notification must add nothing: the count stays at 1.
        content.notifyChange(new Uri[]{item}, null, false, 0, 0, 35, GUEST);
        assertEquals(1, changes.size());
    }

    @Test
    public void guestBroadcastReachesAGuestReceiverWithItsOwnIntent() throws Throwable {
        List<Object> sent = new ArrayList<>();
        IActivityManager system = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class[]{IActivityManager.class}, (proxy, method, args) -> {
                    // Records, per system call, what the hook passed on: the IIntentReceiver for
                    // register methods, the Intent otherwise; so sent[0] is the registered
                    // receiver and sent[1] the broadcast intent.
                    sent.add(args[ArgFinder.indexOfFirst(args, method.getName().startsWith("register") ? IIntentReceiver.class : Intent.class)]);
                    // int-returning methods get 0 so unboxing does not fail; the others get null.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        List<Intent> received = new ArrayList<>();
        IIntentReceiver receiver = new IIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky, int sendingUser) {
                received.add(intent);
            }
        };
        // The guest registers its receiver for "guest.PING"; the hook is expected to replace the
        // receiver before it reaches the system.
        ComponentHooks.registerReceiver.call(system, method("registerReceiverWithFeature"),
                new Object[]{null, GUEST, null, null, receiver, new IntentFilter("guest.PING"), null, 0, 0});
        // Addressed to the guest's package, with n=3 to check that extras survive both directions.
        Intent ping = new Intent("guest.PING").setPackage(GUEST).putExtra("n", 3);
        ComponentHooks.broadcastIntent.call(system, method("broadcastIntentWithFeature"),
                new Object[]{null, null, ping, null, null, 0, null, null, null, null, null, -1, null, false, false, 0});

        Intent wrapped = (Intent) sent.get(1);
        assertEquals("com.jalsatix.demo", wrapped.getPackage());
        ((IntentReceiverProxy) sent.get(0)).performReceive(wrapped, 0, null, null, false, false, 0);
        // Delivering the host-side intent to the receiver proxy must hand the guest's own intent
        // back: package GUEST and n=3.
        assertEquals(GUEST, received.get(0).getPackage());
        assertEquals(3, received.get(0).getIntExtra("n", 0));
    }

    /**
     * Returns the first public IActivityManager method of that name; any overloads are not told
     * apart, and an unknown name fails with an AssertionError.
     */
    private static Method method(String name) {
        for (Method method : IActivityManager.class.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new AssertionError(name);
    }

    /** A guest clearing its own cache loses what is in its cache folder and keeps its other files. */
    @Test
    public void guestClearsItsCacheAndKeepsItsFiles() throws Exception {
        // The guest's Application exists only once startGuest has bound it in a stub slot.
        GuestApps.startGuest(GUEST);
        Application guest = HostEnvironment.get().getApplication();
        File cached = new File(guest.getCacheDir(), "c");
        File kept = new File(guest.getFilesDir(), "f");
        Files.writeString(cached.toPath(), "c");
        Files.writeString(kept.toPath(), "f");
        // The call goes through the package manager that the guest's process start hooked, with no
        // observer.
        ActivityThread.getPackageManager().deleteApplicationCacheFiles(GUEST, null);
        assertFalse(cached.exists());
        assertTrue(kept.exists());
    }
}
