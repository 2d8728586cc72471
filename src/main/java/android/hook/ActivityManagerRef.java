/*
 * Declares the Integer method handle getTaskForActivity beside TYPE, bound to IActivityManager by
 * name.
 */
package android.hook;

/**
 * Mirror of android.app.IActivityManager.
 */
public class ActivityManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityManagerRef.class, "android.app.IActivityManager");
    public static RefMethod<Integer> getTaskForActivity;
}
