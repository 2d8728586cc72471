/*
 * Wraps one AIDL interface, its Stub class and the Stub's static asInterface method, and lazily
 * builds tables from transaction code and from method name to AidlMethod, so incoming binder calls
 * can be decoded. AidlRegistry constructs instances. Callers must run init before getMethod,
 * getMethodByName or getMethods, because the tables stay empty until then. The constructor also
 * tries to load the nested Proxy class next to the Stub.
 */
package android.hook;

import android.os.IBinder;
import android.os.IInterface;
import android.util.SparseArray;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AidlClass {

    public static final String TAG_CLASS = "AidlClass";

    /**
     * This class fills both tables only inside init, and both hold the same AidlMethod objects.
     */
    private final SparseArray<AidlMethod> methodsById = new SparseArray<AidlMethod>();
    private final Map<String, AidlMethod> methodsByName = new HashMap<String, AidlMethod>();

    private final Class<?> interfaceClass;
    private final Class<?> stubClass;
    private final Method asInterfaceMethod;

    private Class<?> proxyClass;
    /**
     * Volatile so that the unlocked first check in init sees complete tables once it reads true.
     */
    private volatile boolean initialized = false;

    AidlClass(Class<?> interfaceClass, Class<?> stubClass, Method asInterfaceMethod) {
        this.interfaceClass = interfaceClass;
        this.stubClass = stubClass;
        this.asInterfaceMethod = asInterfaceMethod;
        // Only a class whose name ends in Stub gets a Proxy lookup, e.g. a.IFoo$Stub tries
        // a.IFoo$Stub$Proxy. Any load failure leaves proxyClass null.
        if (stubClass.getName().endsWith("Stub")) {
            String proxyName = stubClass.getName() + "$Proxy";
            try {
                proxyClass = Class.forName(proxyName, true, stubClass.getClassLoader());
            } catch (Throwable ignored) {
            }
        }
    }

    public AidlMethod getMethod(int code) {
        return methodsById.get(code);
    }

    public void init() {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }

            Map<String, Integer> methodCodes = AidlUtils.getTransactionCodes(stubClass);

            if (methodCodes.size() == 0) {
                SLog.w(TAG_CLASS, "not found methods by %s", this.getName());
            }

            // getMethods includes inherited public methods, and only names present in the code map
            // are kept. Two methods that share a name get the same code, and the later one
            // replaces the earlier in both tables.
            Method[] methods = interfaceClass.getMethods();
            boolean isActivityManager = (interfaceClass.getName().equals(ActivityManagerRef.TYPE.getName()));
            boolean isContentProvider = (interfaceClass.getName().equals(ContentProviderRef.TYPE.getName()));
            for (Method m : methods) {
                String name = m.getName();
                Integer code = methodCodes.get(name);
                if (code != null) {
                    AidlMethod method;
                    // The activity manager and content provider interfaces get specialised
                    // AidlMethod subclasses. The choice compares class names, not Class objects.
                    if (isActivityManager) {
                        method = new CompatParcelHandler(code, m);
                    } else if (isContentProvider) {
                        method = new ContentProviderMethod(code, m);
                    } else {
                        method = new AidlMethod(code, m);
                    }
                    method.initAdapters();
                    methodsById.put(code, method);
                    methodsByName.put(name, method);
                }
            }
            initialized = true;
        }
    }

    public Collection<AidlMethod> getMethods() {
        return methodsByName.values();
    }

    public AidlMethod getMethodByName(String methodName) {
        return methodsByName.get(methodName);
    }

    public IInterface toInterface(IBinder binder) {
        IInterface iinterface = null;
        try {
            // asInterface is static, hence the null receiver. Any failure is logged and yields
            // null.
            iinterface = (IInterface) asInterfaceMethod.invoke(null, binder);
        } catch (Throwable ignored) {
            SLog.w(TAG_CLASS, "asInterface failed:%s", binder);
        }
        return iinterface;
    }

    public String getName() {
        return interfaceClass.getName();
    }

    public Class<?> getInterfaceClass() {
        return interfaceClass;
    }

    public String getMethodName(int code) {
        AidlMethod method = methodsById.get(code);
        if(method != null) {
            return method.name;
        }
        return null;
    }


    public Class<?> getStubClass() {
        return stubClass;
    }

    public Class<?> getProxyClass() {
        return proxyClass;
    }

}
