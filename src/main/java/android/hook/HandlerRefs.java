/*
 * Holds a handle to a Handler's private mCallback field, bound against the Handler class.
 */
package android.hook;

import android.os.Handler;

/**
 * Mirror of android.os.Handler.
 */
public class HandlerRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClass(HandlerRefs.class, Handler.class);
    public static RefField<Handler.Callback> mCallback;
}
