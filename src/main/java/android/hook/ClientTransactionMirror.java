/*
 * Reflective handle on the platform's client transaction class, looked up by name, with references
 * to its activity token and lifecycle state request.
 */
package android.hook;

import android.os.IBinder;

/**
 * Mirror of android.app.servertransaction.ClientTransaction.
 */
public class ClientTransactionMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ClientTransactionMirror.class, "android.app.servertransaction.ClientTransaction");
    public static RefField<IBinder> mActivityToken;
    public static RefField<Object> mLifecycleStateRequest;
}
