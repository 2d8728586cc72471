package android.hook;

import android.app.ActivityOptions;

/**
 * Mirror of android.app.ActivityOptions' package name.
 */
public class ContextRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ContextRefs.class, ActivityOptions.class);
    public static RefField<String> mPackageName;
}
