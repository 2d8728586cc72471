package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A local binder over another binder: each transaction reaches the wrapped binder under the
 * calling identity given at construction. An interface attached here (or given as owner) answers
 * local lookups; without one they go to the wrapped binder.
 */
public class IdentityBinderProxy extends Binder {
    private final IBinder binder;
    private final long identity;

    public IdentityBinderProxy(IBinder binder, long identity) {
        this(binder, identity, null);
    }

    public IdentityBinderProxy(IBinder binder, long identity, IInterface owner) {
        this.binder = binder;
        this.identity = identity;
        if (owner != null) {
            try {
                attachInterface(owner, binder.getInterfaceDescriptor());
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        IInterface owner = super.queryLocalInterface(descriptor);
        return owner != null ? owner : binder.queryLocalInterface(descriptor);
    }

    @Override
    public String getInterfaceDescriptor() {
        String descriptor = super.getInterfaceDescriptor();
        if (descriptor != null) {
            return descriptor;
        }
        try {
            return binder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        long prev = Binder.clearCallingIdentity();
        try {
            Binder.restoreCallingIdentity(identity);
            return binder.transact(code, data, reply, flags);
        } finally {
            Binder.restoreCallingIdentity(prev);
        }
    }
}
