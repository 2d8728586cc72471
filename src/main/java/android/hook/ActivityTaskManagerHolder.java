/*
 * Gives reflective access to the static singleton holder that ActivityTaskManager keeps for its
 * service interface.
 */
package android.hook;

/**
 * Mirror of android.app.ActivityTaskManager's service singleton.
 */
public class ActivityTaskManagerHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityTaskManagerHolder.class, "android.app.ActivityTaskManager");
    public static RefStaticField<Object> IActivityTaskManagerSingleton;
}
