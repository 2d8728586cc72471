/*
 * Caches AidlClass wrappers keyed by Class. They can be resolved from an interface class, a class
 * name, a binder's interface descriptor or a live IInterface. Interfaces that need special
 * handling are registered up front in the static block. Everything else is built on demand by
 * loading Name$Stub and its asInterface method, and later lookups synchronise on the one static
 * map.
 */
package android.hook;

import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AidlRegistry {

    private static final String TAG = AidlClass.class.getSimpleName();
    /**
     * Keys are interface classes and, from findByInterface, concrete implementation classes.
     * Values may be null after a failed creation.
     */
    private static final Map<Class<?>, AidlClass> registry = new HashMap<Class<?>, AidlClass>();

    static {
        // The activity manager and application thread entries exist only up to API 25; the content
        // provider entry is always added.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            register(ActivityManagerRef.TYPE, ActivityManagerStub.TYPE, ActivityManagerStub.asInterface);
            register(BinderStub.TYPE, ApplicationThreadStub.TYPE, ApplicationThreadStub.asInterface);
        }
        register(ContentProviderRef.TYPE, ContentProviderStub.TYPE, ContentProviderStub.asInterface);
    }

    public static AidlClass findByBinder(IBinder binder, ClassLoader classLoader) {
        String name;
        try {
            // The descriptor is used as a fully qualified class name and loaded through the given
            // loader.
            name = binder.getInterfaceDescriptor();
        } catch (Throwable e) {
            SLog.w(TAG, "binder:%s getInterfaceDescriptor is null.", binder);
            return null;
        }
        return findByName(name, classLoader);
    }

    public static AidlClass findByInterface(final IInterface iface) {
        AidlClass aidlClass;
        final Class<?> ifaceClass = iface.getClass();
        synchronized (registry) {
            // Lookup and store use separate lock sections, so two threads may both resolve the
            // same class, and the later put wins.
            aidlClass = registry.get(ifaceClass);
        }
        if (aidlClass != null) {
            return aidlClass;
        }
        Class<?>[] interfaceTypes = AidlUtils.getInterfaceTypes(ifaceClass);
        // If no AIDL interface is found, this falls back to the binder descriptor. Otherwise only
        // the first interface type is used.
        if (interfaceTypes.length == 0) {
            SLog.w(TAG, "not found aidl interfaces:%s", ifaceClass);
            aidlClass = findByBinder(iface.asBinder(), iface.getClass().getClassLoader());
        } else {
            aidlClass = findByClass(interfaceTypes[0]);
        }
        if (aidlClass != null) {
            synchronized (registry) {
                registry.put(ifaceClass, aidlClass);
            }
        }
        return aidlClass;
    }

    public static AidlClass findByClass(Class<?> clazz) {
        synchronized (registry) {
            AidlClass aidlClass = registry.get(clazz);
            if (aidlClass == null) {
                // A failed creation stores null, which the next call treats as a miss and retries.
                aidlClass = createAidlClass(clazz);
                registry.put(clazz, aidlClass);
            }
            return aidlClass;
        }
    }

    public static AidlClass findByName(String name, ClassLoader classLoader) {
        Class<?> clazz;
        try {
            clazz = Class.forName(name, true, classLoader);
        } catch (Throwable e) {
            SLog.w(TAG, "not found aidl class:%s", name);
            return null;
        }
        return findByClass(clazz);
    }

    static void register(Class<?> type, Class<?> stubType,
                         RefStaticMethod<IInterface> asInterface) {
        // Skipped with a warning when the Stub class or its asInterface reference could not be
        // resolved.
        if (stubType == null || asInterface == null) {
            SLog.w(TAG, "register aidl class failed:%s", type.getName());
            return;
        }
        registry.put(type, new AidlClass(type, stubType, asInterface.getMethod()));
    }

    private static AidlClass createAidlClass(Class<?> clazz) {
        final String name = clazz.getName();
        final ClassLoader classLoader = clazz.getClassLoader();
        Class<?> stub = null;
        try {
            // Initialises the Stub class. A missing Stub or a missing public asInterface(IBinder)
            // gives null rather than an exception.
            stub = Class.forName(name + "$Stub", true, classLoader);
        } catch (ClassNotFoundException e) {
            SLog.w(TAG, "not found class:%s$Stub", name);
            return null;
        }
        Method asInterface = null;
        try {
            asInterface = stub.getMethod("asInterface", IBinder.class);
        } catch (Throwable e) {
            SLog.w(TAG, "not found class:%s's asInterface", stub.getName());
            return null;
        }
        return new AidlClass(clazz, stub, asInterface);
    }


}
