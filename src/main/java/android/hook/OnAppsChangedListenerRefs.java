/*
 * Holds reflective handles for five void package-change callbacks of IOnAppsChangedListener, an
 * interface found by its name string rather than by a class literal.
 */
package android.hook;

/**
 * Mirror of android.content.pm.IOnAppsChangedListener.
 */
public class OnAppsChangedListenerRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(OnAppsChangedListenerRefs.class, "android.content.pm.IOnAppsChangedListener");
    public static RefMethod<Void> onPackageAdded;
    public static RefMethod<Void> onPackageRemoved;
    public static RefMethod<Void> onPackageChanged;
    public static RefMethod<Void> onPackagesAvailable;
    public static RefMethod<Void> onPackagesUnavailable;
}
