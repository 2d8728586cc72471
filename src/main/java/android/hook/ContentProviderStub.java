package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.content.ContentProviderNative, the hand-written stub of IContentProvider.
 */
public class ContentProviderStub {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ContentProviderStub.class, "android.content.ContentProviderNative");
    public static RefStaticMethod<IInterface> asInterface;
}
