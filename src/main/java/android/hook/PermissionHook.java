package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback through which the host app learns a guest's permission checks. No call of it is
 * made in this tree yet, so the interface declares none.
 */
public interface PermissionHook extends IInterface {
    abstract class Stub extends Binder implements PermissionHook {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IPermissionHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
