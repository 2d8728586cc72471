/*
 * Delivers a service connection to an IServiceConnection: from Android O the three-argument call
 * also passes the dead flag, while older releases use a reflective two-argument call that drops
 * it; a RemoteException returns false.
 */
package android.hook;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

public class ServiceConnections {

    public static boolean notifyConnected(IServiceConnection conn, ComponentName name, IBinder service,
                                          boolean dead) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                conn.connected(name, service, dead);
            } else {
                IServiceConnectionMirror.connected.call(conn, name, service);
            }
            return true;
        } catch (RemoteException ignored) {
        }
        return false;
    }

}
