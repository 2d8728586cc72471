package android.hook;

import android.app.IServiceConnection;
import android.os.IBinder;

/** A client's connection to a bound service: the binding, the client's IServiceConnection and the bind flags. */
public class ConnectionRecord {
    public final ServiceBindingInfo binding;
    public final IServiceConnection conn;
    public final int flags;
    /** Linked to conn's binder while the connection is bound. */
    public IBinder.DeathRecipient deathRecipient;

    public ConnectionRecord(ServiceBindingInfo binding, IServiceConnection conn, int flags) {
        this.binding = binding;
        this.conn = conn;
        this.flags = flags;
    }
}
