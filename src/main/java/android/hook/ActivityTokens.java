/*
 * Extracts the activity token binder from a client transaction object, either straight from its
 * token field or, when that field handle is absent, from its lifecycle state request; any missing
 * handle, null input or request of another type yields null.
 */
package android.hook;

import android.os.IBinder;

public class ActivityTokens {

    public static IBinder getActivityToken(Object activityThreadActivity, int sdk) {
        if (activityThreadActivity == null) return null;
        // Without a token field on the transaction, read it from its lifecycle state request
        if (ClientTransactionMirror.mActivityToken == null) {
            if (ClientTransactionMirror.mLifecycleStateRequest == null) return null;
            Object lifecycleStateRequest = ClientTransactionMirror.mLifecycleStateRequest.get(activityThreadActivity);
            // The isInstance check also rejects a null request, so only an activity transaction
            // item reaches the token read.
            if (ActivityTransactionItemMirror.TYPE == null || !ActivityTransactionItemMirror.TYPE.isInstance(lifecycleStateRequest)) return null;
            return ActivityTransactionItemMirror.mActivityToken.get(lifecycleStateRequest);
        }
        return ClientTransactionMirror.mActivityToken.get(activityThreadActivity);
    }

}
