package android.hook;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's service manager (process :x): each sandbox service registers its binder here under
 * its interface name, and the V* clients fetch it through ISandboxManager.
 */
public class SandboxServiceManager extends ISandboxServiceManager.Stub {
    private static final Lazy<SandboxServiceManager> sInstance = new Lazy<>(SandboxServiceManager::new);
    private final Map<String, IBinder> services = new ConcurrentHashMap<>();

    /** Created on the first lookup or at the server's start: the sandbox services register here. */
    private SandboxServiceManager() {
        PackageService.get().systemReady();
        addService(IPackageService.class.getName(), PackageService.get());
        addService(IActivityManagerService.class.getName(), ActivityManagerService.get());
        addService(INotificationManagerService.class.getName(), NotificationHelper.getInstance());
        addService(IAccountService.class.getName(), AccountManagerService.get());
        addService(IJobSchedulerService.class.getName(), JobSchedulerService.get());
        addService(IVirtualWallpaperService.class.getName(), new VirtualWallpaperService());
        addService(ILocationService.class.getName(), new VirtualLocationService());
        addService(IActiveServices.class.getName(), ActivityManagerService.get().getActiveServices());
        addService(ContentService.class.getName(), ContentObserverService.get());
        addService(IAppLaunch.class.getName(), AppLaunchManager.getInstance());
    }

    public static SandboxServiceManager get() {
        return sInstance.get();
    }

    public void addService(String name, IBinder service) {
        services.put(name, service);
    }

    @Override
    public IBinder getService(String name) {
        return services.get(name);
    }
}
