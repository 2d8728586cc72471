/*
 * Wraps a binder service interface in a dynamic proxy so that calls to methods whose names appear
 * in proxyMap go to this object's invoke, and other calls reach the real interface. Constructors
 * either take a ready IInterface or build one by calling the Stub class's static asInterface on a
 * binder. When only a service name is given, that binder is fetched from ServiceManagerCache. The
 * proxy's binder is read once at construction. inject publishes it under the service name, and
 * isBad later compares it with what the cache returns for that name.
 */
package android.hook;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;

public abstract class BinderInterfaceProxy extends MethodHookBase implements IInterface {
    private final String serviceName;
    private final IBinder proxyBinder;
    private boolean quietLookup = false;

    public BinderInterfaceProxy(IInterface base, String _serviceName) {
        this(base, null, _serviceName);
    }

    public BinderInterfaceProxy(IInterface base, Class<?>[] proxyInterfaces, String _serviceName) {
        super(base, proxyInterfaces);
        this.serviceName = _serviceName;
        // The binder is read once here. If the superclass left proxy null, asBinder returns null
        // and inject registers nothing, because registerService skips null binders.
        this.proxyBinder = proxy != null ? ((IInterface) proxy).asBinder() : null;
    }

    public BinderInterfaceProxy(String _interfaceName, IBinder base, String _serviceName) {
        this(_interfaceName, base, _serviceName, false);
    }

    public BinderInterfaceProxy(String _interfaceName, IBinder base, String _serviceName, boolean _quietLookup) {
        this(createInterface(_interfaceName, base, _quietLookup), null, _serviceName);
        // The flag is set only after delegation, so during createInterface it is passed as an
        // argument rather than read from this field.
        this.quietLookup = _quietLookup;
    }

    public BinderInterfaceProxy(String _interfaceName, String _serviceName) {
        this(_interfaceName, _serviceName, false);
    }

    public BinderInterfaceProxy(String _interfaceName, String _serviceName, boolean _quietLookup) {
        // fetchService runs before the object exists. A missing service gives a null binder, and
        // createInterface then returns null, logging unless quiet.
        this(createInterface(_interfaceName, fetchService(_serviceName), _quietLookup), null, _serviceName);
        this.quietLookup = _quietLookup;
    }

    protected static IBinder fetchService(String name) {
        return ServiceManagerCache.getService.call(name);
    }

    private static IInterface createInterface(String interfaceName, IBinder base, boolean quietLookup) {
        try {
            // A name such as "android.os.IFoo" becomes "android.os.IFoo$Stub", the nested class
            // that holds the static asInterface; a name already ending in $Stub is kept.
            if (!interfaceName.endsWith("$Stub")) {
                interfaceName = interfaceName + "$Stub";
            }
            if (base != null) {
                Class<?> clazz = Class.forName(interfaceName);
                Method asInterface = clazz.getMethod("asInterface", IBinder.class);
                return (IInterface) asInterface.invoke(null, base);
            } else if (!quietLookup) {
                SLog.w("IIP_asInterface", "%s create proxy failed by binder is null", interfaceName);
            }
        } catch (ClassNotFoundException e) {
            if (!quietLookup) {
                SLog.w("IIP_asInterface", "not found class:%s", interfaceName);
            }
        } catch (Throwable e) {
            SLog.d("IIP_asInterface", "%s create proxy error, %s", interfaceName, SLog.getStackTraceString(e));
        }
        return null;
    }

    public static int getFlagsCompat(Object[] args, int index) {
        // A Long argument keeps only its low 32 bits, so 0x100000005L gives 5; an Integer is
        // returned as is, and anything else, including null, gives 0.
        if (args[index] instanceof Long) {
            return (int) (((Long) args[index]).longValue() & 0x00000000FFFFFFFFL);
        } else if (args[index] instanceof Integer) {
            return (int) args[index];
        }
        return 0;
    }

    protected IInterface buildProxy(Class<?>[] proxyInterfaces) {
        // proxyInterfaces is not read; the proxy is built from baseObject, with a callback that
        // chooses which calls to intercept.
        return BinderProxies.proxyInterfaceWithHandler((IInterface) baseObject, new ProxyCallback() {
            @Override
            public boolean shouldHook(Method method) {
                // Matching is by method name only, so every overload of a listed name is
                // intercepted.
                return proxyMap.containsKey(method.getName());
            }

            @Override
            public Class<?> getTargetClass() {
                return ((IInterface) baseObject).getClass();
            }

            @Override
            public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
                return BinderInterfaceProxy.this.invoke(o, method, objects);
            }
        });
    }

    @Override
    public void attach(Context app) throws Throwable {
    }

    /**
     * Neither registration happens unless both name and binder are non-null.
     */
    protected void registerService(String name, IBinder service) {
        if (name != null && service != null) {
            ServiceRegistry.getInstance().addService(name, service);
            ServiceManagerCache.sCache.get().put(name, service);
        }
    }

    @Override
    public IBinder asBinder() {
        return proxyBinder;
    }

    @Override
    protected Object createProxy(Class[] interfaces) {
        return buildProxy(interfaces);
    }

    public IInterface getBaseInterface() {
        return (IInterface) super.getBase();
    }

    public String getInterfaceDescriptor() {
        // If fetching the descriptor throws, for example because a remote binder has died, null is
        // returned instead.
        if (getBaseInterface() != null) {
            try {
                return getBaseInterface().asBinder().getInterfaceDescriptor();
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    public IBinder getProxyBinder() {
        return proxyBinder;
    }

    public IInterface getProxyInterface() {
        return (IInterface) super.getProxy();
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void inject() throws Throwable {
        if (serviceName != null) {
            registerService(serviceName, proxyBinder);
        }
    }

    @Override
    public boolean isBad() {
        // Reports bad only when the cache holds a non-null binder for the service and it is a
        // different object from this proxy's binder; a missing service is not reported as bad.
        if (baseObject != null && serviceName != null) {
            IBinder serviceBinder = ServiceManagerCache.getService.call(serviceName);
            return serviceBinder != null && getProxyBinder() != serviceBinder;
        }
        return false;
    }

    public boolean isUseRealBinder() {
        // Only a StubBinderProxy binder can report real-binder use; any other binder, or none,
        // yields false.
        if (proxyBinder != null && proxyBinder instanceof StubBinderProxy) {
            return ((StubBinderProxy) proxyBinder).isUseRealBinder();
        }
        return false;
    }

}
