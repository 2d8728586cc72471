package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalsatix.virtual.tool.InvocationHandlerEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A local binder standing in for a service binder. Its interface, attached under the service's
 * descriptor, hands the methods the callback hooks to the callback and every other method to the
 * real interface. Transactions from other processes are decoded through the AidlClass of the
 * interface in the same way; unhooked ones are forwarded to the real binder as they are (an
 * interface without a binder has nothing to forward them to).
 */
public class StubBinderProxy extends Binder {
    private final IInterface base;
    private final AidlClass aidlClass;
    private ProxyCallback callback;
    private IInterface proxyInterface;

    private StubBinderProxy(IInterface base, AidlClass aidlClass) {
        this.base = base;
        this.aidlClass = aidlClass;
    }

    /**
     * Null when no AIDL interface type can be found for the interface.
     */
    public static StubBinderProxy create(IInterface iface) {
        if (iface == null) {
            return null;
        }
        AidlClass aidlClass = AidlRegistry.findByInterface(iface);
        if (aidlClass == null) {
            return null;
        }
        return new StubBinderProxy(iface, aidlClass);
    }

    public void setCallback(ProxyCallback callback) {
        this.callback = callback;
    }

    /**
     * With no callback every call goes to the real binder.
     */
    public boolean isUseRealBinder() {
        return callback == null;
    }

    private boolean isHooked(Method method) {
        ProxyCallback cb = callback;
        return cb != null && cb.shouldHook(method);
    }

    public synchronized IInterface getProxyInterface() {
        if (proxyInterface == null) {
            final Class<?> type = aidlClass.getInterfaceClass();
            proxyInterface = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                new InvocationHandlerEx() {
                    @Override
                    public Class<?> getTargetClass() {
                        return base.getClass();
                    }

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("asBinder".equals(method.getName())) {
                            return StubBinderProxy.this;
                        }
                        if (isHooked(method)) {
                            return callback.invoke(proxy, method, args);
                        }
                        try {
                            return method.invoke(base, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                });
            attachInterface(proxyInterface, aidlClass.getName());
        }
        return proxyInterface;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        IBinder real = base.asBinder();
        aidlClass.init();
        AidlMethod aidlMethod = aidlClass.getMethod(code);
        if (aidlMethod == null || !isHooked(aidlMethod.getMethod())) {
            return real != null ? real.transact(code, data, reply, flags) : super.onTransact(code, data, reply, flags);
        }
        String descriptor = aidlClass.getName();
        Object[] args = aidlMethod.newArgs();
        Object result = null;
        Exception error = null;
        try {
            aidlMethod.readArgs(descriptor, data, flags, args);
            result = callback.invoke(getProxyInterface(), aidlMethod.getMethod(), args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            error = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        } catch (Throwable e) {
            error = e instanceof Exception ? (Exception) e : new RuntimeException(e);
        }
        aidlMethod.writeResult(descriptor, reply, flags, result, error, args);
        return true;
    }
}
