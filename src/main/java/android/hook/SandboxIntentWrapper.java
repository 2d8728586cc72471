package android.hook;

import android.content.Intent;
import android.os.Bundle;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.core.SandboxEngine;

/**
 * A guest's broadcast as the host sends it: the guest's intent and sandbox user ride in the
 * extras of a broadcast with the same action, data and categories, aimed at the host package
 * (the system knows no guest component). IntentReceiverProxy reads them back with the extras
 * constructor; userId -1 means every user.
 */
public class SandboxIntentWrapper {
    public final Intent intent;
    public final int userId;

    public SandboxIntentWrapper(Bundle extras) {
        this.intent = extras.getParcelable(Constants.INTENT_DATA);
        this.userId = extras.getInt(Constants.USER_ID_DATA, -1);
    }

    /** True for the extras of a wrapped broadcast. */
    public boolean isValid() {
        return intent != null;
    }

    /** The host broadcast that carries the guest's intent of userId. */
    public static Intent wrap(Intent intent, int userId) {
        Intent wrapped = new Intent(intent);
        wrapped.replaceExtras((Bundle) null);
        wrapped.setComponent(null);
        wrapped.setPackage(SandboxEngine.get().getCurrentPackage());
        wrapped.putExtra(Constants.INTENT_DATA, intent);
        wrapped.putExtra(Constants.USER_ID_DATA, userId);
        return wrapped;
    }
}
