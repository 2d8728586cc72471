/*
 * Gives reflective access to the package name an ActivityOptions instance carries, through the
 * mPackageName field handle.
 */
package android.hook;

import android.app.ActivityOptions;

/**
 * Mirror of android.app.ActivityOptions' package name.
 */
public class ActivityOptionsRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ActivityOptionsRef.class, ActivityOptions.class);
    public static RefField<String> mPackageName;
}
