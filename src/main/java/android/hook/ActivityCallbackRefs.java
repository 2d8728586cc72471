/*
 * Reflective handle on ClientTransaction, looked up by class name through ReflectionHelper, with
 * mActivityCallbacks declared as a RefField of List.
 */
package android.hook;

import java.util.List;

/**
 * Mirror of android.app.servertransaction.ClientTransaction's callback list.
 */
public class ActivityCallbackRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityCallbackRefs.class, "android.app.servertransaction.ClientTransaction");
    public static RefField<List> mActivityCallbacks;
}
