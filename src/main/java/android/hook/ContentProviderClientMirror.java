/*
 * Holds reflective handles to ContentProviderClient, bound through ReflectionHelper: two hidden
 * constructors that differ only by a String authority placed before the boolean, and its
 * mAttributionSource field; ParamClassNames gives each constructor's parameter types by class
 * name.
 */
package android.hook;

import android.content.AttributionSource;
import android.content.ContentProviderClient;

/**
 * Mirror of android.content.ContentProviderClient; ctorQ is the form with the authority.
 */
public class ContentProviderClientMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ContentProviderClientMirror.class, ContentProviderClient.class);
    @ParamClassNames(a = {"android.content.ContentResolver", "android.content.IContentProvider", "boolean"})
    public static RefConstructor<ContentProviderClient> ctor;
    @ParamClassNames(a = {"android.content.ContentResolver", "android.content.IContentProvider", "java.lang.String", "boolean"})
    public static RefConstructor<ContentProviderClient> ctorQ;
    public static RefField<AttributionSource> mAttributionSource;
}
