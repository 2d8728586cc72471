/*
 * Checks three things. The engine tells the process kind from the process-name suffix. Each bridge
 * slot's stub activity, dialog, service and provider are declared under that slot's process. The
 * server provider returns a binder and hands registered services to clients. startAs sets a new
 * process name and reruns startup and initProcess, so one test can give the engine several
 * identities in turn.
 */
package com.jalsatix.virtual.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hook.IAppLaunch;
import android.hook.SandboxServiceManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.api.ISandboxManager;
import com.jalsatix.virtual.proxy.BridgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SandboxEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SandboxEngine startAs(String processName) {
        ShadowApplication.setProcessName(processName);
        SandboxEngine.get().startup(app, new DemoConfig(app));
        SandboxEngine.get().initProcess();
        return SandboxEngine.get();
    }

    @Test
    public void processKindComesFromProcessName() {
        // The :x suffix marks the system process, :pN an app process and :installer the installer,
        // and the bare package name is the main process; :remote matches none of these.
        SandboxEngine engine = startAs("com.jalsatix.demo:x");
        assertTrue(engine.isSystemProcess() && !engine.isMainProcess() && !engine.isAppProcess());
        engine = startAs("com.jalsatix.demo:p7");
        assertTrue(engine.isAppProcess() && !engine.isSystemProcess());
        assertTrue(startAs("com.jalsatix.demo:installer").isInstallerProcess());
        engine = startAs("com.jalsatix.demo:remote");
        assertFalse(engine.isMainProcess() || engine.isSystemProcess() || engine.isInstallerProcess() || engine.isAppProcess());
        assertTrue(startAs("com.jalsatix.demo").isMainProcess());
    }

    @Test
    public void bridgeSlotsAreDeclaredInTheirProcess() throws Exception {
        PackageManager pm = app.getPackageManager();
        BridgeManager bridge = BridgeManager.get();
        // Only slots 0 and getProxyCount() - 1 are checked, the two ends of the slot range.
        for (int n : new int[]{0, BridgeManager.getProxyCount() - 1}) {
            String process = bridge.getBridgeProcessName("com.jalsatix.demo", n);
            assertEquals(process, pm.getActivityInfo(new ComponentName(app, bridge.getStubActivityName(n)), 0).processName);
            assertEquals(process, pm.getActivityInfo(new ComponentName(app, bridge.getStubDialogName(n)), 0).processName);
            assertEquals(process, pm.getServiceInfo(new ComponentName(app, bridge.getStubServiceName(n)), 0).processName);
            assertEquals(process, pm.resolveContentProvider(bridge.getProviderAuthority(false, n), 0).processName);
            // Slot index and process name convert both ways: the name built for n parses back to
            // n.
            assertEquals(n, bridge.getBridgeProcessIndex(process));
        }
    }

    @Test
    public void serverProviderHandsOutRegisteredServices() throws Exception {
        // The provider is called while the engine runs as the :x system process.
        startAs("com.jalsatix.demo:x");
        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.jalsatix.demo.virtual.service_mgr"),
                Constants.CALL_METHOD, null, null);
        // A binder in the reply shows the service manager is reachable through the provider's call
        // method.
        assertNotNull(reply.getBinder(Constants.EXTRA_BINDER));

        IAppLaunch.Stub service = new IAppLaunch.Stub() {
            @Override
            public boolean isLaunched(String packageName, int userId) {
                return true;
            }

            @Override
            public void onAppOpened(String packageName, int userId) {
            }
        };
        // The service is registered under the interface's class name, the same name a client built
        // for that class looks up.
        SandboxServiceManager.get().addService(IAppLaunch.class.getName(), service);
        // Within one process the client gets back the very stub object that was registered.
        assertSame(service, new LaunchClient(IAppLaunch.class).getRemoteService());
        try {
            // IInterface was never registered, so the lookup throws RemoteException instead of
            // returning a value.
            new LaunchClient(IInterface.class).getRemoteService();
            fail("an unregistered service has no binder");
        } catch (RemoteException expected) {
        }
    }

    /**
     * A small client that converts binders to IAppLaunch and widens getRemoteService so the test
     * can call it directly.
     */
    private static class LaunchClient extends ISandboxManager {
        LaunchClient(Class<? extends IInterface> serviceClass) {
            super(serviceClass);
        }

        @Override
        protected IInterface toServiceInterface(IBinder service) {
            return IAppLaunch.Stub.asInterface(service);
        }

        @Override
        protected IInterface getRemoteService() throws RemoteException {
            return super.getRemoteService();
        }
    }
}
