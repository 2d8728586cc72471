/*
 * Binds the ReferrerIntent(Intent, String) constructor, typed as Intent, so callers can create
 * instances reflectively.
 */
package android.hook;

import android.content.Intent;

public class ReferrerIntentRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ReferrerIntentRef.class, "com.android.internal.content.ReferrerIntent");
    @ParamTypes(a = {Intent.class, String.class})
    public static RefConstructor<Intent> ctor;
}
