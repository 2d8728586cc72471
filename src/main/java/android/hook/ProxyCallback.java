package android.hook;

import com.jalsatix.virtual.tool.InvocationHandlerEx;

import java.lang.reflect.Method;

/**
 * Handles the calls of a proxied binder interface that shouldHook accepts; the others go to the
 * real interface.
 */
public interface ProxyCallback extends InvocationHandlerEx {
    boolean shouldHook(Method method);
}
