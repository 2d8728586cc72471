package com.jalsatix.virtual.tool;

import java.lang.reflect.InvocationHandler;

/** An InvocationHandler that names the interface whose calls it handles. */
public interface InvocationHandlerEx extends InvocationHandler {
    Class<?> getTargetClass();
}
