package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback through which the host app learns the outcome of a permission request. No call of it is
 * made in this tree yet, so the interface declares none.
 */
public interface RequestPermissionHook extends IInterface {
    abstract class Stub extends Binder implements RequestPermissionHook {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IRequestPermissionResult";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
