/*
 * Looks up ILocationCallback by name and binds its onLocation method for reflective calls.
 */
package android.hook;

/**
 * Mirror of android.location.ILocationCallback.
 */
public class LocationCallbackRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(LocationCallbackRef.class, "android.location.ILocationCallback");
    public static RefMethod<Void> onLocation;
}
