package android.hook;

import android.content.Intent;

/** A broadcast from outside the sandbox as a guest receiver reads it. */
public class IntentFixer {

    /** The extras unparcel with the guest app's classes. */
    public static void fixIntent(Intent intent) {
        intent.setExtrasClassLoader(HostEnvironment.get().getClassLoader());
    }
}
