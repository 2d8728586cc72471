/*
 * Binds the mRequiresCell and mRequiresNetwork boolean fields of ProviderProperties, with TYPE
 * tagged SdkVersion 30.
 */
package android.hook;

public class ProviderPropertiesRef {
    @SdkVersion(a = 30)
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ProviderPropertiesRef.class, "com.android.internal.location.ProviderProperties");
    public static BooleanField mRequiresCell;
    public static BooleanField mRequiresNetwork;
}
