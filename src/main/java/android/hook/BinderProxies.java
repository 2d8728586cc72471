package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.jalsatix.virtual.tool.InvocationHandlerEx;
import com.jalsatix.virtual.tool.compat.BinderCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;

/**
 * Utility class for creating Binder proxies and managing IInterface proxying.
 */
public class BinderProxies {

    /**
     * Wraps the interface's binder in an IdentityBinderProxy whose attached interface
     * runs every call under the calling identity built from the two given ids.
     *
     * @param iface the original interface to wrap
     * @param remoteInterface the remote interface class, or null to use the first one found
     * @param userId first id passed to BinderCompat.getIdentity
     * @param appId second id passed to BinderCompat.getIdentity
     * @return the proxy binder, or the original binder if it is already a proxy or cannot be wrapped
     */
    public static IBinder asIdentityBinder(final IInterface iface, Class<?> remoteInterface, int userId, int appId) {
        // Returns the binder unchanged when it is already a proxy, when no IInterface subinterface
        // is found, or when building the proxy throws. The attached interface runs each call under
        // the identity from BinderCompat.getIdentity(userId, appId).
        IBinder original = iface.asBinder();

        // Returning an existing proxy binder as it is keeps identity wrappers from nesting.
        if (isProxyBinder(original)) {
            return original;
        }

        // Computed once and captured by the handler, so every call through this proxy runs under
        // the same identity.
        final long identity = BinderCompat.getIdentity(userId, appId);
        Class<?> targetClass = remoteInterface;

        // Without an explicit class only the first IInterface subinterface is proxied. With
        // several candidates, which one is first follows HashSet iteration order.
        if (targetClass == null) {
            Class<?>[] discovered = findRemoteInterfaces(iface.getClass());
            if (discovered.length == 0) {
                return original;
            }
            targetClass = discovered[0];
        }

        IdentityBinderProxy identityProxy = new IdentityBinderProxy(original, identity, null);

        try {
            InvocationHandler handler = new InvocationHandlerEx() {
                @Override
                public Class<?> getTargetClass() {
                    return iface.getClass();
                }

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // asBinder goes to the wrapped interface, so it yields the original binder,
                    // not identityProxy.
                    if ("asBinder".equals(method.getName())) {
                        return iface.asBinder();
                    }
                    if ("toString".equals(method.getName())) {
                        return iface.toString();
                    }
                    // The token from clearCallingIdentity is restored in finally, so the thread
                    // gets its identity back even when the call throws.
                    long prev = Binder.clearCallingIdentity();
                    try {
                        Binder.restoreCallingIdentity(identity);
                        return method.invoke(iface, args);
                    } catch (InvocationTargetException cause) {
                        // Rethrows the interface's own exception instead of the reflection
                        // wrapper.
                        throw cause.getTargetException();
                    } finally {
                        Binder.restoreCallingIdentity(prev);
                    }
                }
            };

            IInterface proxyIface = (IInterface) Proxy.newProxyInstance(
                targetClass.getClassLoader(),
                new Class[]{targetClass},
                handler
            );
            identityProxy.attachInterface(proxyIface, targetClass.getName());
            return identityProxy;
        } catch (Exception ex) {
            // fall through to return original binder
        }
        // Any failure while building the proxy leaves identityProxy unused and hands back the
        // unwrapped binder.
        return original;
    }

    /**
     * Wraps an IInterface with a ProxyCallback for IPC interception.
     *
     * If the given interface is already a proxy, it is returned unchanged.
     * Otherwise a binder proxy is created for it with the callback; if that
     * yields no interface, a plain dynamic proxy over its remote interfaces
     * is returned.
     *
     * @param iface the original interface to proxy
     * @param callback the callback for proxying requests
     * @return the proxied interface (or the original if already proxied)
     * @throws IllegalArgumentException if the dynamic proxy cannot be created
     */
    public static IInterface proxyInterfaceWithHandler(IInterface iface, ProxyCallback callback) throws IllegalArgumentException {
        if (iface == null) {
            return null;
        }
        if (isProxyInterface(iface)) {
            return iface;
        }
        Class<?> interfaceClass = iface.getClass();
        // The stub binder proxy is tried first. The dynamic proxy below is only the fallback when
        // no proxy or no interface comes out of it.
        StubBinderProxy binderProxy = StubBinderProxy.create(iface);
        if (binderProxy != null) {
            binderProxy.setCallback(callback);
            IInterface result = binderProxy.getProxyInterface();
            if (result != null) {
                return result;
            }
        }
        SLog.w("AidlClass", "create binder proxy error:%s", interfaceClass);

        // When no IInterface subinterface is found, the proxy implements nothing and the cast
        // throws ClassCastException.
        Class<?>[] remoteInterfaces = findRemoteInterfaces(interfaceClass);
        return (IInterface) Proxy.newProxyInstance(interfaceClass.getClassLoader(), remoteInterfaces, callback);
    }

    /**
     * Creates a proxy for the given interface using the provided handler.
     *
     * @param iface the original interface to proxy
     * @param handler the invocation handler
     * @return the proxied interface
     */
    public static IInterface proxyInterface(IInterface iface, InvocationHandlerEx handler) {
        return proxyInterfaceChecked(iface, handler, true);
    }

    /**
     * Creates a proxy for the given interface using the provided handler,
     * with optional check for existing proxy.
     *
     * @param iface the original interface to proxy
     * @param handler the invocation handler
     * @param checkExisting if true, skips proxying if already a proxy
     * @return the proxied interface (or the original if already proxied)
     */
    public static IInterface proxyInterfaceChecked(IInterface iface, InvocationHandlerEx handler, boolean checkExisting) {
        if (iface == null) {
            return null;
        }
        // With checkExisting false an existing proxy is wrapped again.
        if (checkExisting && isProxyInterface(iface)) {
            return iface;
        }
        Class<?>[] remoteInterfaces = findRemoteInterfaces(iface.getClass());
        // With no remote interface the input is returned unproxied, since a proxy over nothing
        // could not be cast to IInterface.
        if (remoteInterfaces.length == 0) {
            return iface;
        }
        return (IInterface) Proxy.newProxyInstance(iface.getClass().getClassLoader(), remoteInterfaces, handler);
    }

    /**
     * Creates a proxy for the given interface and attaches it to the given IdentityBinderProxy.
     *
     * @param iface the original interface to proxy
     * @param remoteInterfaceClass the remote interface class
     * @param binderProxy the identity binder proxy to attach to
     * @param delegate the invocation handler delegate
     * @return the proxied interface (or the original if already proxied)
     */
    public static IInterface attachProxyInterface(final IInterface iface, Class<?> remoteInterfaceClass, IdentityBinderProxy binderProxy, final InvocationHandler delegate) {
        if (iface == null) {
            return null;
        }
        if (isProxyInterface(iface)) {
            return iface;
        }
        InvocationHandlerEx handler = new InvocationHandlerEx() {
            @Override
            public Class<?> getTargetClass() {
                return iface.getClass();
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // asBinder returns binderProxy, which gets this proxy attached below, so the two
                // refer to each other.
                if ("asBinder".equals(method.getName())) {
                    return binderProxy;
                }
                if ("toString".equals(method.getName())) {
                    return iface.toString();
                }
                try {
                    if (delegate != null) {
                        // The delegate receives the real interface as its target, not the proxy.
                        return delegate.invoke(iface, method, args);
                    }
                    return method.invoke(iface, args);
                } catch (InvocationTargetException cause) {
                    throw cause.getTargetException();
                }
            }
        };
        IInterface proxy = (IInterface) Proxy.newProxyInstance(
            iface.getClass().getClassLoader(),
            new Class[]{remoteInterfaceClass},
            handler
        );
        binderProxy.attachInterface(proxy, remoteInterfaceClass.getName());
        return proxy;
    }

    /**
     * Collects the IInterface subinterfaces a class implements, walking up the
     * superclass chain until some are found.
     */
    private static void collectRemoteInterfaces(Class<?> cls, HashSet<Class<?>> collected) {
        // Only a class's directly declared interfaces are examined, not their superinterfaces. The
        // walk stops at the first class in the chain that yields any IInterface subtype.
        if (cls == null) {
            return;
        }
        Class<?>[] declared = cls.getInterfaces();
        if (declared.length != 0) {
            for (int i = 0, n = declared.length; i < n; i++) {
                if (IInterface.class.isAssignableFrom(declared[i])) {
                    collected.add(declared[i]);
                }
            }
            // A class whose interfaces are all unrelated falls through to its superclass.
            if (collected.size() > 0) {
                return;
            }
        }
        // Object is never visited. A null superclass, as for an interface type, ends the walk in
        // the null check above.
        if (cls.getSuperclass() != Object.class) {
            collectRemoteInterfaces(cls.getSuperclass(), collected);
        }
    }

    /**
     * Checks if the given binder is a known proxy binder type.
     */
    public static boolean isProxyBinder(IBinder binder) {
        return (binder instanceof StubBinderProxy) || (binder instanceof IdentityBinderProxy);
    }

    /**
     * Determines if the given interface instance is itself a proxy of known types.
     */
    public static boolean isProxyInterface(IInterface iface) {
        if (iface == null) {
            return false;
        }
        IBinder binder = iface.asBinder();
        if (binder instanceof StubBinderProxy || binder instanceof IdentityBinderProxy) {
            return true;
        }
        // A dynamic proxy counts only when its handler is an InvocationHandlerEx, as the handlers
        // built in asIdentityBinder and attachProxyInterface are.
        if (Proxy.isProxyClass(iface.getClass())) {
            return Proxy.getInvocationHandler(iface) instanceof InvocationHandlerEx;
        }
        return false;
    }

    /**
     * Finds all remote interface classes implemented by the provided class.
     */
    private static Class<?>[] findRemoteInterfaces(Class<?> cls) {
        HashSet<Class<?>> collected = new HashSet<>();
        collectRemoteInterfaces(cls, collected);
        Class<?>[] result = new Class[collected.size()];
        collected.toArray(result);
        return result;
    }
}
