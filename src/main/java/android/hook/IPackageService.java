package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The sandbox's package service as VPackageManager reaches it; the package server implements
 * the Stub and registers it in the service manager under this interface's name.
 */
public interface IPackageService extends IInterface {
    boolean isAppInstalled(String packageName) throws RemoteException;

    String getNameForUid(int uid) throws RemoteException;

    abstract class Stub extends Binder implements IPackageService {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IPackageService";
        static final int TRANSACTION_isAppInstalled = 1;
        static final int TRANSACTION_getNameForUid = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static IPackageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IPackageService) {
                return (IPackageService) localInterface;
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
                case TRANSACTION_isAppInstalled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean installed = isAppInstalled(data.readString());
                    reply.writeNoException();
                    reply.writeInt(installed ? 1 : 0);
                    return true;
                case TRANSACTION_getNameForUid:
                    data.enforceInterface(DESCRIPTOR);
                    String name = getNameForUid(data.readInt());
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPackageService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isAppInstalled(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_isAppInstalled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getNameForUid(int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(uid);
                    remote.transact(TRANSACTION_getNameForUid, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
