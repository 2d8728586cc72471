/*
 * Holds the runtime class of the hidden IContentProvider interface, found by name.
 */
package android.hook;

/**
 * Mirror of android.content.IContentProvider.
 */
public class ContentProviderRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ContentProviderRef.class, "android.content.IContentProvider");
}
