/*
 * Binds the hidden IProviderRequestListener interface by name so its onProviderRequestChanged
 * method can be invoked reflectively.
 */
package android.hook;

/**
 * Mirror of android.location.provider.IProviderRequestListener.
 */
public class ProviderRequestListenerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ProviderRequestListenerRef.class, "android.location.provider.IProviderRequestListener");
    public static RefMethod<Void> onProviderRequestChanged;
}
