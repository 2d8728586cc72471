/*
 * Hands a client the binder of a service looked up by name. A server subclasses Stub and
 * implements getService, and clients wrap its binder with asInterface. A call on the Proxy sends
 * the interface token and the name under transaction code 1. onTransact checks the token, calls
 * getService and writes the binder back, so both sides must keep the same field order.
 */
package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The sandbox's service manager: hands out each sandbox service's binder by name. Its own binder
 * comes from the server provider's call (Constants.CALL_METHOD).
 */
public interface ISandboxServiceManager extends IInterface {
    IBinder getService(String name) throws RemoteException;

    abstract class Stub extends Binder implements ISandboxServiceManager {
        /**
         * Proxies write this token first, and enforceInterface rejects any parcel carrying a
         * different one; asInterface also uses it to find a local object.
         */
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IServiceManager";
        static final int TRANSACTION_getService = 1;

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface return this object
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static ISandboxServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ISandboxServiceManager) {
                return (ISandboxServiceManager) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getService:
                    // Checked before reading, so a parcel built for another interface fails here
                    // instead of being misread as a name.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder service = getService(data.readString());
                    // The marker must precede the binder because the proxy calls readException
                    // before readStrongBinder; a null binder is written and read back as null.
                    reply.writeNoException();
                    reply.writeStrongBinder(service);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISandboxServiceManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // Flag 0 makes the call two-way, so transact waits until the Stub has written
                    // the reply.
                    remote.transact(TRANSACTION_getService, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
