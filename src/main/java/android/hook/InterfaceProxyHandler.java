/*
 * Invocation handler for a proxy around a binder interface: asBinder and toString are answered by
 * the wrapped target itself, and every other call is passed to the supplied handler with the
 * target, not the proxy, as receiver.
 */
package android.hook;

import android.os.IInterface;

import com.jalsatix.virtual.tool.InvocationHandlerEx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InterfaceProxyHandler implements InvocationHandlerEx {

    private final IInterface target;
    private final InvocationHandler handler;

    public InterfaceProxyHandler(IInterface target, InvocationHandler handler) {
        this.target = target;
        this.handler = handler;
    }

    public InvocationHandler getHandler() {
        return handler;
    }

    /**
     * Reports the runtime class of the wrapped target, not the proxy's class.
     */
    @Override
    public final Class<?> getTargetClass() {
        return target.getClass();
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Answering asBinder from the target keeps the proxy bound to the real binder object even
        // if the handler does not handle this method.
        if ("asBinder".equals(method.getName())) {
            return target.asBinder();
        }
        if ("toString".equals(method.getName())) {
            return target.toString();
        }
        try {
            return handler.invoke(target, method, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
