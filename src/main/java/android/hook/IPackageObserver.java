/*
 * One-way binder callbacks for package install, uninstall, update and availability events. A Proxy
 * wraps the observer's binder. Each of its methods writes the token and its arguments, then sends
 * them with FLAG_ONEWAY so the caller does not wait. Stub.onTransact checks the token, reads the
 * arguments in the order the Proxy wrote them and calls the matching method, writing nothing to
 * the reply. Each single-package event has a plain form and an AsUser form that puts the user id
 * first.
 */
package android.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the package service tells an observer about sandbox package
 * events. All calls are one-way.
 */
public interface IPackageObserver extends IInterface {
    void onPackageInstalled(String packageName) throws RemoteException;

    void onPackageInstalledAsUser(int userId, String packageName) throws RemoteException;

    void onPackageUninstalled(String packageName) throws RemoteException;

    void onPackageUninstalledAsUser(int userId, String packageName) throws RemoteException;

    void onPackageUpdate(String packageName) throws RemoteException;

    void onPackageUpdateAsUser(int userId, String packageName) throws RemoteException;

    void onPackagesAvailable(int userId, String[] packageNames, boolean replacing) throws RemoteException;

    void onPackagesUnavailable(int userId, String[] packageNames, boolean replacing) throws RemoteException;

    abstract class Stub extends Binder implements IPackageObserver {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IPackageObserver";
        static final int TRANSACTION_onPackageInstalled = 1;
        static final int TRANSACTION_onPackageInstalledAsUser = 2;
        static final int TRANSACTION_onPackageUninstalled = 3;
        static final int TRANSACTION_onPackageUninstalledAsUser = 4;
        static final int TRANSACTION_onPackageUpdate = 5;
        static final int TRANSACTION_onPackageUpdateAsUser = 6;
        static final int TRANSACTION_onPackagesAvailable = 7;
        /**
         * Codes 1 to 8 are contiguous. The range check in onTransact depends on this, and the
         * switch's default branch handles code 8.
         */
        static final int TRANSACTION_onPackagesUnavailable = 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A binder owned by this process returns the local Stub; otherwise a new
         * Proxy wraps it.
         */
        public static IPackageObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IPackageObserver) {
                return (IPackageObserver) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 8 go to Binder's handling, so the default branch below is reached
            // only by onPackagesUnavailable.
            if (code < TRANSACTION_onPackageInstalled || code > TRANSACTION_onPackagesUnavailable) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token is checked once here for all eight callbacks before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onPackageInstalled:
                    onPackageInstalled(data.readString());
                    break;
                case TRANSACTION_onPackageInstalledAsUser:
                    onPackageInstalledAsUser(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onPackageUninstalled:
                    onPackageUninstalled(data.readString());
                    break;
                case TRANSACTION_onPackageUninstalledAsUser:
                    onPackageUninstalledAsUser(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onPackageUpdate:
                    onPackageUpdate(data.readString());
                    break;
                case TRANSACTION_onPackageUpdateAsUser:
                    onPackageUpdateAsUser(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onPackagesAvailable:
                    // Arguments are evaluated left to right, so user id, name array and replacing
                    // flag are read in exactly the order the Proxy wrote them.
                    onPackagesAvailable(data.readInt(), data.createStringArray(), data.readInt() != 0);
                    break;
                default:
                    onPackagesUnavailable(data.readInt(), data.createStringArray(), data.readInt() != 0);
                    break;
            }
            // No writeNoException is written, because a one-way caller receives no reply; every
            // handled code just returns true.
            return true;
        }

        private static class Proxy implements IPackageObserver {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every message opens with the token that the Stub's enforceInterface checks.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends one one-way message, and the finally block recycles the data parcel even if
             * transact throws.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // With FLAG_ONEWAY the call returns without waiting for the observer, so no
                    // reply parcel is passed. An exception thrown inside the observer's method
                    // does not come back to this caller.
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPackageInstalled(String packageName) throws RemoteException {
                Parcel data = begin();
                data.writeString(packageName);
                send(TRANSACTION_onPackageInstalled, data);
            }

            @Override
            public void onPackageInstalledAsUser(int userId, String packageName) throws RemoteException {
                Parcel data = begin();
                // The AsUser forms write the user id before the package name, and the Stub reads
                // them in that order.
                data.writeInt(userId);
                data.writeString(packageName);
                send(TRANSACTION_onPackageInstalledAsUser, data);
            }

            @Override
            public void onPackageUninstalled(String packageName) throws RemoteException {
                Parcel data = begin();
                data.writeString(packageName);
                send(TRANSACTION_onPackageUninstalled, data);
            }

            @Override
            public void onPackageUninstalledAsUser(int userId, String packageName) throws RemoteException {
                Parcel data = begin();
                data.writeInt(userId);
                data.writeString(packageName);
                send(TRANSACTION_onPackageUninstalledAsUser, data);
            }

            @Override
            public void onPackageUpdate(String packageName) throws RemoteException {
                Parcel data = begin();
                data.writeString(packageName);
                send(TRANSACTION_onPackageUpdate, data);
            }

            @Override
            public void onPackageUpdateAsUser(int userId, String packageName) throws RemoteException {
                Parcel data = begin();
                data.writeInt(userId);
                data.writeString(packageName);
                send(TRANSACTION_onPackageUpdateAsUser, data);
            }

            @Override
            public void onPackagesAvailable(int userId, String[] packageNames, boolean replacing) throws RemoteException {
                Parcel data = begin();
                data.writeInt(userId);
                // writeStringArray accepts null and writes a -1 length, which createStringArray on
                // the Stub side turns back into a null array.
                data.writeStringArray(packageNames);
                // replacing crosses as 1 or 0, and the Stub treats any nonzero int as true.
                data.writeInt(replacing ? 1 : 0);
                send(TRANSACTION_onPackagesAvailable, data);
            }

            @Override
            public void onPackagesUnavailable(int userId, String[] packageNames, boolean replacing) throws RemoteException {
                Parcel data = begin();
                data.writeInt(userId);
                data.writeStringArray(packageNames);
                data.writeInt(replacing ? 1 : 0);
                send(TRANSACTION_onPackagesUnavailable, data);
            }
        }
    }
}
