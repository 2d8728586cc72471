package android.hook;

import android.content.Context;

/**
 * Mirror of android.content.Context's op package name, hidden before Q.
 */
public class ContextMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ContextMirror.class, Context.class);
    public static RefMethod<String> getOpPackageName;
}
