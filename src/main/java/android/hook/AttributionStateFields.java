package android.hook;

/**
 * Mirror of android.content.AttributionSourceState, the parcelled form of an AttributionSource.
 */
public class AttributionStateFields {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(AttributionStateFields.class, "android.content.AttributionSourceState");
}
