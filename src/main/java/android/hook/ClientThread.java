package android.hook;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The AppThread of a guest process (HostEnvironment hands it to the server): the server's
 * ActiveServices runs the guest's services here, and its providers and receivers are made here.
 * A service is known by the token the server created it with; its lifecycle runs on the main
 * thread, in the order the server asked for it, and what the service answers goes back to the
 * server (publishService, setBindingRebind, serviceDoneExecuting).
 */
public class ClientThread extends AppThread.AppThreadStub {
    private static final String TAG = "ClientThread";
    /** serviceDoneExecuting types: after a start, after the stop. */
    static final int SERVICE_DONE_START = 1;
    static final int SERVICE_DONE_STOP = 2;
    private static final Lazy<ClientThread> sInstance = new Lazy<>(ClientThread::new);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<IBinder, Service> services = new HashMap<>();
    private final Map<String, ContentProvider> providers = new HashMap<>();

    public static ClientThread get() {
        return sInstance.get();
    }

    /**
     * The guest app this process runs, bound now for info's package if it was not yet; the host's
     * context when the app cannot be bound.
     */
    private static Context appContext(ApplicationInfo info) {
        HostEnvironment env = HostEnvironment.get();
        if (!env.isBound()) {
            try {
                env.bindApplication(info.packageName, info.processName, "component");
            } catch (Throwable e) {
                SLog.w(TAG, "bind %s: %s", info.packageName, e);
            }
        }
        return env.getApplication() != null ? env.getApplication() : SandboxEngine.get().getContext();
    }

    private static Intent forGuest(Intent intent) {
        if (intent != null) {
            intent.setExtrasClassLoader(HostEnvironment.get().getClassLoader());
        }
        return intent;
    }

    private Service service(IBinder token) {
        synchronized (services) {
            return services.get(token);
        }
    }

    /** Whether token is a guest service running here. */
    public boolean isGuestService(IBinder token) {
        return service(token) != null;
    }

    @Override
    public IBinder getThread() {
        return SandboxEngine.mainThread().getApplicationThread();
    }

    @Override
    public boolean isRunning() {
        return HostEnvironment.get().isRunning();
    }

    /** Nothing of the guest is in use here: no service and no started activity. */
    @Override
    public boolean isStopped() {
        synchronized (services) {
            return services.isEmpty() && !HostEnvironment.get().isForeground();
        }
    }

    @Override
    public void scheduleCreateService(IBinder token, ServiceInfo info, int processRecord) {
        mainHandler.post(() -> {
            try {
                Context context = appContext(info.applicationInfo);
                Service service = (Service) HostEnvironment.get().getClassLoader().loadClass(info.name).newInstance();
                Application application = context instanceof Application ? (Application) context
                        : (Application) SandboxEngine.get().getContext().getApplicationContext();
                service.attach(context, SandboxEngine.mainThread(), info.name, token, application, ActivityManager.getService());
                synchronized (services) {
                    services.put(token, service);
                }
                service.onCreate();
            } catch (ReflectiveOperationException | RuntimeException e) {
                SLog.e(TAG, "create " + info.name, e);
            }
        });
    }

    /** onStartCommand with the request's arguments. */
    @Override
    public void schedulePending(IBinder token, ServiceStartRequest request) {
        mainHandler.post(() -> {
            Service service = service(token);
            if (service != null) {
                int res = service.onStartCommand(forGuest(request.intent), request.flags, request.startId);
                VActivityManager.get().serviceDoneExecuting(token, SERVICE_DONE_START, request.startId, res);
            }
        });
    }

    /** The bind of intent (onRebind when rebind), whose binder goes to the server for the clients. */
    @Override
    public void scheduleStartService(IBinder token, Intent intent, boolean rebind, int userId, int callingUid) {
        mainHandler.post(() -> {
            Service service = service(token);
            if (service == null) {
                return;
            }
            if (rebind) {
                service.onRebind(forGuest(intent));
            } else {
                VActivityManager.get().publishService(token, intent, service.onBind(forGuest(intent)));
            }
        });
    }

    /** The unbind of intent; a service that asks for onRebind tells the server. */
    @Override
    public void scheduleUnbind(IBinder token, Intent intent) {
        mainHandler.post(() -> {
            Service service = service(token);
            if (service != null && service.onUnbind(forGuest(intent))) {
                VActivityManager.get().setBindingRebind(token, intent, true);
            }
        });
    }

    /** The stop: onDestroy once, then the server forgets the record. */
    @Override
    public void scheduleUnbindService(IBinder token) {
        mainHandler.post(() -> {
            Service service;
            synchronized (services) {
                service = services.remove(token);
            }
            if (service != null) {
                service.onDestroy();
                VActivityManager.get().serviceDoneExecuting(token, SERVICE_DONE_STOP, 0, 0);
            }
        });
    }

    /** The service of token is forgotten without its lifecycle. */
    @Override
    public void releaseToken(IBinder token) {
        synchronized (services) {
            services.remove(token);
        }
    }

    /** The server sends none of these; a guest activity gets its new intents from the system. */
    @Override
    public void scheduleBindService(String action, IBinder token, Intent intent) {
        SLog.w(TAG, "scheduleBindService %s ignored", action);
    }

    /** The guest provider info names, made and attached here on first use; its IContentProvider binder. */
    @Override
    public IBinder acquireProvider(ProviderInfo info, int userId, int flags) {
        synchronized (providers) {
            ContentProvider provider = providers.get(info.authority);
            if (provider == null) {
                try {
                    Context context = appContext(info.applicationInfo);
                    provider = (ContentProvider) HostEnvironment.get().getClassLoader().loadClass(info.name).newInstance();
                    provider.attachInfo(context, info);
                    providers.put(info.authority, provider);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    SLog.e(TAG, "provider " + info.name, e);
                    return null;
                }
            }
            return provider.getIContentProvider().asBinder();
        }
    }

    /** A manifest receiver of the guest gets the broadcast on the main thread. */
    @Override
    public void scheduleReceiver(String processName, ComponentName component, Intent intent, FilterRecord record) {
        mainHandler.post(() -> {
            try {
                Context context = appContext(record.info.applicationInfo);
                BroadcastReceiver receiver = (BroadcastReceiver) HostEnvironment.get().getClassLoader()
                        .loadClass(component.getClassName()).newInstance();
                receiver.onReceive(context, forGuest(intent));
            } catch (ReflectiveOperationException | RuntimeException e) {
                SLog.e(TAG, "receiver " + component, e);
            }
        });
    }
}
