/*
 * Wraps a non-static method for reflective calls on a receiver. call returns null on any failure,
 * printing the target's own exception when there is one. callWithException rethrows that unwrapped
 * cause.
 */
package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class RefMethod<T> extends RefMethodBase<T> {

    public RefMethod(Class<?> clazz, Field field) throws NoSuchMethodException {
        super(clazz, field);
        // Annotated parameter types bypass matches, so a static method can still be chosen here;
        // this only logs it.
        if (SLog.OPEN_LOG && Modifier.isStatic(method.getModifiers())) {
            SLog.w("RefMethod", "method is static");
        }
    }

    public T call(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
            } else {
                e.printStackTrace();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    protected boolean matches(Method method) {
        // Static methods are skipped during the name-only search, so a same-named static overload
        // never wins.
        if (Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        return super.matches(method);
    }

    public T callWithException(Object receiver, Object... args) throws Throwable {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                throw e.getCause();
            }
            throw e;
        }
    }


}
