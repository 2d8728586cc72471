/*
 * Holds a handle to ContentResolver's hidden static sContentService field, the content service
 * interface it caches.
 */
package android.hook;

import android.content.ContentResolver;
import android.os.IInterface;

/**
 * Mirror of android.content.ContentResolver's content service.
 */
public class ContentServiceHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ContentServiceHolder.class, ContentResolver.class);
    public static RefStaticField<IInterface> sContentService;
}
