/*
 * Exposes the activity token held by the framework's ActivityTransactionItem, so a transaction
 * item can be tied to its activity.
 */
package android.hook;

import android.os.IBinder;

/**
 * Mirror of android.app.servertransaction.ActivityTransactionItem.
 */
public class ActivityTransactionItemMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityTransactionItemMirror.class, "android.app.servertransaction.ActivityTransactionItem");
    public static RefField<IBinder> mActivityToken;
}
