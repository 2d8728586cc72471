package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The sandbox's location service as VLocationManager reaches it; the location server implements
 * the Stub and registers it in the service manager under this interface's name.
 */
public interface ILocationService extends IInterface {
    int getMode(int userId, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ILocationService {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.ILocationService";
        static final int TRANSACTION_getMode = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static ILocationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ILocationService) {
                return (ILocationService) localInterface;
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
                case TRANSACTION_getMode:
                    data.enforceInterface(DESCRIPTOR);
                    int mode = getMode(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(mode);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILocationService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getMode(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getMode, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
