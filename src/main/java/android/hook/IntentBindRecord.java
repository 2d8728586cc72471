package android.hook;

import android.content.Intent;
import android.os.IBinder;

/**
 * The binding of a service for one intent: whether the guest was asked to bind (bound), whether it
 * published its binder (received, binder), and whether it wants onRebind (rebinding).
 */
public class IntentBindRecord {
    public final ServiceRecord service;
    public final Intent.FilterComparison intent;
    public IBinder binder;
    public boolean bound;
    public boolean received;
    public boolean rebinding;

    public IntentBindRecord(ServiceRecord service, Intent.FilterComparison intent) {
        this.service = service;
        this.intent = intent;
    }
}
