/*
 * Carries calls for the sandbox notification service over binder. Stub.asInterface gives the Stub
 * subclass itself in the serving process and a Proxy elsewhere. Each Proxy method writes the
 * interface token and then its own arguments. The matching case in Stub.onTransact checks the
 * token and reads them back in that order. The Stub writes a success header to every reply, and
 * only areNotificationsEnabled adds a value after it.
 */
package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The sandbox's notification service as VNotificationManager reaches it; NotificationHelper
 * implements the Stub and is registered in the service manager under this interface's name.
 * cancelNotificationWithTag records a notification the guest posted under the host, and
 * postNotification cancels the recorded ones (the names are NotificationHelper's).
 */
public interface INotificationManagerService extends IInterface {
    void cancelNotificationWithTag(int id, String tag, String packageName, int userId) throws RemoteException;

    void postNotification(String packageName, String tag, int id, int userId) throws RemoteException;

    void setNotificationsEnabledForPackage(String packageName, boolean enabled, int userId) throws RemoteException;

    boolean areNotificationsEnabled(String packageName, int userId) throws RemoteException;

    void cancelAllNotifications(String packageName, int userId) throws RemoteException;

    abstract class Stub extends Binder implements INotificationManagerService {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.INotificationManager";
        static final int TRANSACTION_cancelNotificationWithTag = 1;
        static final int TRANSACTION_postNotification = 2;
        static final int TRANSACTION_setNotificationsEnabledForPackage = 3;
        static final int TRANSACTION_areNotificationsEnabled = 4;
        /**
         * Codes 1 to 5 each get their own case in onTransact; any other code falls to Binder's
         * default handling.
         */
        static final int TRANSACTION_cancelAllNotifications = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static INotificationManagerService asInterface(IBinder obj) {
            // Null in, null out; no Proxy is made for a missing binder.
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof INotificationManagerService) {
                return (INotificationManagerService) localInterface;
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
                case TRANSACTION_cancelNotificationWithTag:
                    // Each case calls enforceInterface itself, so a new case must do the same
                    // before it reads any argument.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads run id, tag,
                    // packageName, userId. That is the order in which the proxy's
                    // cancelNotificationWithTag writes them.
                    cancelNotificationWithTag(data.readInt(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_postNotification:
                    data.enforceInterface(DESCRIPTOR);
                    // Here the order is packageName, tag, id, userId, which differs from the case
                    // above. Each pairing of proxy method and stub case keeps its own order.
                    postNotification(data.readString(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setNotificationsEnabledForPackage:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean crosses as an int. Any nonzero value counts as enabled, while
                    // the proxy only ever sends 1 or 0.
                    setNotificationsEnabledForPackage(data.readString(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_areNotificationsEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = areNotificationsEnabled(data.readString(), data.readInt());
                    reply.writeNoException();
                    // The answer goes after the success header as 1 or 0, and the proxy's
                    // readInt() != 0 turns it back into a boolean.
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelAllNotifications:
                    data.enforceInterface(DESCRIPTOR);
                    cancelAllNotifications(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INotificationManagerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Starts every request with the token that enforceInterface checks on the Stub side;
             * each caller appends its arguments after it.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void cancelNotificationWithTag(int id, String tag, String packageName, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(id);
                data.writeString(tag);
                data.writeString(packageName);
                data.writeInt(userId);
                // A void call has nothing to read from the reply that AidlUtils.transact returns,
                // so that parcel is recycled at once.
                AidlUtils.transact(remote, TRANSACTION_cancelNotificationWithTag, data).recycle();
            }

            @Override
            public void postNotification(String packageName, String tag, int id, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeString(tag);
                data.writeInt(id);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_postNotification, data).recycle();
            }

            @Override
            public void setNotificationsEnabledForPackage(String packageName, boolean enabled, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                // Encoded as 1 or 0 because the Stub reads it back with readInt() != 0.
                data.writeInt(enabled ? 1 : 0);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_setNotificationsEnabledForPackage, data).recycle();
            }

            @Override
            public boolean areNotificationsEnabled(String packageName, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_areNotificationsEnabled, data);
                // The finally block recycles the reply even if readInt throws, and the boolean is
                // computed before recycle runs.
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void cancelAllNotifications(String packageName, int userId) throws RemoteException {
                Parcel data = obtain();
                // Package name then user id, the order the Stub's cancelAllNotifications case
                // reads them.
                data.writeString(packageName);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_cancelAllNotifications, data).recycle();
            }
        }
    }
}
