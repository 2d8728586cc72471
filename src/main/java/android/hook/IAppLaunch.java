/*
 * Defines the Binder contract for asking whether a package was launched for a user and for
 * reporting that it was opened. Stub.asInterface returns the local object when the binder lives in
 * the same process and wraps any other binder in Proxy. Proxy writes the interface token, package
 * name and user id into a Parcel, and Stub.onTransact reads them back in that order and calls the
 * implementation. When the remote side does not handle a transaction and a default was registered
 * through setDefaultImpl, Proxy sends the call to that default.
 */
package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A Binder interface with two calls. Stub and Proxy must agree on transaction codes and on
 * argument order.
 */
public interface IAppLaunch extends IInterface {
    boolean isLaunched(String packageName, int userId) throws RemoteException;

    void onAppOpened(String packageName, int userId) throws RemoteException;

    /**
     * A fallback that returns false or does nothing. It is usable as the default implementation
     * for Proxy.
     */
    class DefaultImpl implements IAppLaunch {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isLaunched(String packageName, int userId) throws RemoteException {
            return false;
        }

        @Override
        public void onAppOpened(String packageName, int userId) throws RemoteException {
        }
    }

    abstract class Stub extends Binder implements IAppLaunch {
        /**
         * These codes are part of the wire contract: 1 is onAppOpened and 2 is isLaunched, and
         * Stub and Proxy both use these constants.
         */
        static final int TRANSACTION_isLaunched = 2;
        static final int TRANSACTION_onAppOpened = 1;
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IAppLaunch";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppLaunch asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process match is used directly with no parceling; any other binder gets a
            // Proxy.
            if (localInterface != null && (localInterface instanceof IAppLaunch)) {
                return (IAppLaunch) localInterface;
            }
            return new Proxy(obj);
        }

        public static IAppLaunch getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The default can be set only once, and a second call throws whatever it passes. Passing
         * null stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IAppLaunch iAppLaunch) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iAppLaunch != null) {
                Proxy.sDefaultImpl = iAppLaunch;
                return true;
            }
            return false;
        }

        @Override // android.os.Binder
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int transactionId, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unknown codes go to Binder.onTransact. INTERFACE_TRANSACTION is answered with
            // DESCRIPTOR so callers can check which interface this binder serves.
            if (transactionId != TRANSACTION_onAppOpened) {
                if (transactionId != TRANSACTION_isLaunched) {
                    if (transactionId != INTERFACE_TRANSACTION) {
                        return super.onTransact(transactionId, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Rejects calls whose interface token is not DESCRIPTOR. Arguments are read in the
                // order Proxy writes them: the string, then the int.
                data.enforceInterface(DESCRIPTOR);
                boolean launched = isLaunched(data.readString(), data.readInt());
                reply.writeNoException();
                // The boolean travels as an int after the no-exception marker. Proxy reads them in
                // the same order, so 1 becomes true and 0 becomes false.
                reply.writeInt(launched ? 1 : 0);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onAppOpened(data.readString(), data.readInt());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAppLaunch {
            /**
             * Static, so one default serves every Proxy instance.
             */
            public static IAppLaunch sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isLaunched(String packageName, int userId) throws RemoteException {
                Parcel reply;
                Parcel data = Parcel.obtain();
                reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    // transact returns false when the remote did not handle the code. Only then,
                    // and only if a default is set, does the call run on the default, and the
                    // reply is not read.
                    if (!this.remote.transact(Stub.TRANSACTION_isLaunched, data, reply, 0) && IAppLaunch.Stub.getDefaultImpl() != null) {
                        return IAppLaunch.Stub.getDefaultImpl().isLaunched(packageName, userId);
                    }
                    // Rethrows any exception the remote side wrote, before the result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled on every path, including the return from the
                    // default and any thrown exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAppOpened(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    // This is the inverse of the test in isLaunched. A handled transaction, or no
                    // default to use, reads the reply for an exception; otherwise the default
                    // handles the call.
                    if (this.remote.transact(Stub.TRANSACTION_onAppOpened, data, reply, 0) || IAppLaunch.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        IAppLaunch.Stub.getDefaultImpl().onAppOpened(packageName, userId);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
