/*
 * Declares the static field handle IActivityManagerSingleton beside TYPE, which ReflectionHelper
 * binds to ActivityManager by name.
 */
package android.hook;

/**
 * Mirror of android.app.ActivityManager's service singleton.
 */
public class ActivityManagerHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityManagerHolder.class, "android.app.ActivityManager");
    public static RefStaticField<Object> IActivityManagerSingleton;
}
