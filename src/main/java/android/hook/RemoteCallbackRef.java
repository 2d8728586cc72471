/*
 * Binds the hidden RemoteCallback class by name so sendResult can be called reflectively.
 */
package android.hook;

import android.os.Bundle;

/** Mirror of the hidden android.os.RemoteCallback. */
public class RemoteCallbackRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(RemoteCallbackRef.class, "android.os.RemoteCallback");
    /**
     * The Bundle parameter type selects the sendResult(Bundle) signature.
     */
    @ParamTypes(a = {Bundle.class})
    public static RefMethod<Void> sendResult;
}
