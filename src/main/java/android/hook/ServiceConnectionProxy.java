/*
 * Swaps the service dispatcher behind an app's IServiceConnection for one whose ServiceConnection
 * is a ServiceConnectionProxy around the app's own connection, so binders handed back on connect
 * can be wrapped. wrapConnection reads the dispatcher's connection, context, handler and flags
 * from the original InnerConnection by reflection and asks LoadedApk for a new dispatcher. It
 * caches the result keyed by the original connection's binder, so repeat calls return it.
 * unregisterConnection removes that entry and asks LoadedApk to forget the replacement. On
 * connect, the service binder is wrapped in an IdentityBinderProxy, and a same-process interface
 * is wrapped again so each call's arguments pass through ArgFixer.sanitizePackageArgs.
 */
package android.hook;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.tool.compat.BinderCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceConnectionProxy implements ServiceConnection {
    private static final String TAG = "ServiceConnection";
    /**
     * Keyed by the app's original connection binder, with the replacement as value. As a
     * ConcurrentHashMap it lets binds and unbinds on different threads update it without extra
     * locking.
     */
    private static final Map<IBinder, IServiceConnection> proxyCache = new ConcurrentHashMap<>();
    /**
     * A descriptor without an entry here is used directly as the class name to load.
     */
    private static final Map<String, String> interfaceNames = new HashMap<>();
    /**
     * When false, wrapConnection returns its argument unchanged and unregisterConnection returns
     * null.
     */
    private static boolean hookEnabled = false;
    private final ServiceConnection delegate;

    public ServiceConnectionProxy(ServiceConnection delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns null when hooking is off or c is null, and null when c was never wrapped. Otherwise
     * it returns the replacement, so the caller unbinds the same object that was bound.
     */
    public static IServiceConnection unregisterConnection(IServiceConnection c) {
        if (!hookEnabled) {
            return null;
        }
        if (c == null) {
            return null;
        }
        IBinder connBinder = c.asBinder(); // key
        // The entry is removed whether or not the forget step below succeeds, so a later wrap of
        // the same connection builds a new replacement.
        IServiceConnection proxy = proxyCache.remove(connBinder);
        if (proxy != null) {
            if (HostEnvironment.get().getLoadedApk() != null) {
                if (ServiceDispatcherFields.ServiceDispatcher.InnerConnection.TYPE != null
                        && ServiceDispatcherFields.ServiceDispatcher.InnerConnection.TYPE.isInstance(proxy)) {
                    // mDispatcher holds the dispatcher weakly. If it has been collected, the entry
                    // is still removed and the proxy is returned without the forget step.
                    WeakReference dispatcherRef = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.InnerConnection.mDispatcher, proxy, null);
                    if (dispatcherRef == null || dispatcherRef.get() == null) {
                        SLog.w(TAG, "%s not dispatcher.", connBinder);
                        return proxy;
                    }
                    Object dispatcher = dispatcherRef.get();
                    ServiceConnection dispatcherConn = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mConnection, dispatcher, null);
                    Context context = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mContext, dispatcher, null);
                    if (dispatcherConn != null && context != null) {
                        SLog.i(TAG, "%s forgetServiceDispatcher success!", connBinder);
                        // The context and connection are read from the replacement's own
                        // dispatcher, so LoadedApk forgets the dispatcher it created for the
                        // ServiceConnectionProxy.
                        ServiceDispatcherFields.forgetServiceDispatcher.call(HostEnvironment.get().getLoadedApk(), context, dispatcherConn);
                    } else {
                        SLog.w(TAG, "%s not found connection.", connBinder);
                    }
                } else {
                    SLog.w(TAG, "%s not is ServiceDispatcher!", proxy);
                }
            } else {
                SLog.w(TAG, "%s not is not found LoadedApk!", proxy);
            }
        }
        return proxy;
    }

    public static IServiceConnection wrapConnection(IServiceConnection c) {
        if (!hookEnabled) {
            return c;
        }
        // Without a LoadedApk no dispatcher can be requested, so the original connection goes
        // through unwrapped.
        if (HostEnvironment.get().getLoadedApk() == null) {
            SLog.w(TAG, "%s not is not found LoadedApk!", c);
            return c;
        }
        IBinder connBinder = c.asBinder(); // key
        SLog.d(TAG, "getServiceDispatcher:%s", connBinder);
        // Binding the same connection twice reuses one replacement, so unbind finds exactly one
        // entry to remove.
        IServiceConnection cacheProxy = proxyCache.get(connBinder);
        if (cacheProxy != null) {
            SLog.w(TAG, "%s is proxy!", connBinder);
            return cacheProxy;
        }
        if (ServiceDispatcherFields.ServiceDispatcher.InnerConnection.TYPE != null
                && ServiceDispatcherFields.ServiceDispatcher.InnerConnection.TYPE.isInstance(c)) {
            WeakReference dispatcherRef = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.InnerConnection.mDispatcher, c, null);
            if (dispatcherRef != null && dispatcherRef.get() != null) {
                Object dispatcher = dispatcherRef.get();
                ServiceConnection dispatcherConn = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mConnection, dispatcher, null);
                if (dispatcherConn == null) {
                    SLog.w(TAG, "%s not found connection.", connBinder);
                    return c;
                }
                // A dispatcher whose connection is already a ServiceConnectionProxy is a
                // replacement that is not in the cache; wrapping it again would nest proxies, so c
                // goes back unchanged.
                if (dispatcherConn instanceof ServiceConnectionProxy) {
                    SLog.w(TAG, "%s has instance, but map is no include.", connBinder);
                    return c;
                }
                if (cacheProxy == null) {
                    Context context = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mContext, dispatcher, null);
                    Handler h = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mActivityThread, dispatcher, null);
                    long flags = 0;
                    // When the mFlagsL handle exists, flags are read as a long and later passed to
                    // getServiceDispatcherL; otherwise the int mFlags is read and passed to
                    // getServiceDispatcher as an int. A field that cannot be read gives 0.
                    if (ServiceDispatcherFields.ServiceDispatcher.mFlagsL != null) {
                        flags = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mFlagsL, dispatcher, Long.valueOf(0L)).longValue();
                    } else {
                        flags = AidlUtils.getFieldSafely(ServiceDispatcherFields.ServiceDispatcher.mFlags, dispatcher, Integer.valueOf(0)).intValue();
                    }
                    // If context is null, nothing is created and cacheProxy stays null, so this
                    // path returns null rather than c.
                    if (context != null) {
                        ServiceConnectionProxy proxy = new ServiceConnectionProxy(dispatcherConn);
                        cacheProxy = (IServiceConnection) (ServiceDispatcherFields.getServiceDispatcherL != null
                                ? ServiceDispatcherFields.getServiceDispatcherL.call(HostEnvironment.get().getLoadedApk(), proxy, context, h, Long.valueOf(flags))
                                : ServiceDispatcherFields.getServiceDispatcher.call(HostEnvironment.get().getLoadedApk(), proxy, context, h, Integer.valueOf((int) flags)));
                        // Stored only after a replacement is created, under the original binder,
                        // so unregisterConnection can find it.
                        proxyCache.put(connBinder, cacheProxy);
                        SLog.i(TAG, "%s create proxy success!", connBinder);
                    } else {
                        SLog.w(TAG, "%s not is not found Context!", connBinder);
                    }
                }
                return cacheProxy;
            } else {
                SLog.w(TAG, "%s not dispatcher.", connBinder);
            }
        }
        return c;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The wrapper gets its identity from BinderCompat.getIdentity, using the app's uid and
        // this process's pid.
        IdentityBinderProxy binderWrapper = new IdentityBinderProxy(service, BinderCompat.getIdentity(AppProcess.getAppUid(), android.os.Process.myPid())) {

            @Override
            public IInterface queryLocalInterface(final String descrip) {
                // Non-null only when the service object lives in this process. Such calls skip
                // binder marshalling, so they are routed through ArgFixer.sanitizePackageArgs before
                // reaching the real object.
                final IInterface localInterface = super.queryLocalInterface(descrip);
                if (localInterface != null) {
                    try {
                        // An interface descriptor, such as a fully qualified AIDL interface name,
                        // is loaded as a class from the host class loader unless interfaceNames
                        // maps it to another name.
                        String bInterfaceName = interfaceNames.get(descrip);
                        if (bInterfaceName == null) {
                            bInterfaceName = descrip;
                        }
                        Class<?> bInterface = Class.forName(bInterfaceName, true, HostEnvironment.get().getClassLoader());
                        return (IInterface) Proxy.newProxyInstance(HostEnvironment.get().getClassLoader(), new Class[]{bInterface}, new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // The same array then goes to method.invoke, so any in-place
                                // changes it makes reach the real object.
                                ArgFixer.sanitizePackageArgs(args);
                                try {
                                    return method.invoke(localInterface, args);
                                } catch (InvocationTargetException e) {
                                    // Unwrapping gives the caller the real method's exception
                                    // rather than InvocationTargetException.
                                    throw e.getTargetException();
                                }
                            }
                        });
                    } catch (Throwable e) {
                        // Ignore
                    }
                    return localInterface;
                }
                return localInterface;
            }
        };
        SLog.d(TAG, "%s onServiceConnected:%s", name, service);
        // The app's connection receives the wrapper, not the raw binder, so its later
        // queryLocalInterface calls go through the override above.
        delegate.onServiceConnected(name, binderWrapper);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Disconnection carries no binder, so it is passed on with nothing to wrap.
        delegate.onServiceDisconnected(name);
    }
}
