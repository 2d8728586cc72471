/*
 * One callback that runs a reflective method on a target with arguments.
 */
package android.hook;

import java.lang.reflect.Method;

public interface MethodInvoker {
    Object call(Object who, Method method, Object... args) throws Throwable;
}
