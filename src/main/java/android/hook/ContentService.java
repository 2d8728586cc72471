/*
 * Carries content-observer registration, removal and change notification across a Binder
 * connection. ContentServiceStub unpacks each request in onTransact and calls the subclass's
 * method. ContentServiceProxy packs the same arguments in the same order and makes a blocking
 * transact under a matching wire code. Observers travel as binders: the proxy sends
 * observer.asBinder() and the stub wraps the received binder with
 * IContentObserver.Stub.asInterface. A default implementation, set at most once per process, takes
 * a call when the remote side does not handle its code.
 */
package android.hook;

import android.database.IContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings("RedundantThrows")
public interface ContentService extends IInterface {
    boolean unregisterContentObserver(IContentObserver observer) throws RemoteException;

    void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer, int userId) throws RemoteException;

    void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork, int userId) throws RemoteException;


    abstract class ContentServiceStub extends Binder implements ContentService {
        /**
         * Written at the start of every request and checked by each stub case before any argument
         * is read, so both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.jalsatix.virtual.internal.interfaces.IContentService";
        static final int TRANSACTION_unregisterContentObserver = 1;
        static final int TRANSACTION_registerContentObserver = 2;
        static final int TRANSACTION_notifyChange = 3;

        /**
         * Registering under DESCRIPTOR lets asInterface find this object directly when caller and
         * stub share a process.
         */
        public ContentServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ContentService getDefaultImpl() {
            return ContentServiceProxy.defaultImpl;
        }

        /**
         * Returns the local stub when queryLocalInterface finds it, which avoids parceling.
         * Otherwise it wraps the binder in a new proxy each time, and a null binder gives null.
         */
        public static ContentService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return (localInterface == null || !(localInterface instanceof ContentService)) ? new ContentServiceProxy(binder) : (ContentService) localInterface;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the proxy's write order and calls the
         * method. It writes the no-exception header before any result so the proxy's readException
         * sees it first.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_unregisterContentObserver: {
                    IContentObserver observer;
                    data.enforceInterface(DESCRIPTOR);
                    // A null observer arrives as a null binder and stays null after asInterface,
                    // so the implementation can receive null here.
                    observer = IContentObserver.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.unregisterContentObserver(observer);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerContentObserver: {
                    Uri uri;
                    data.enforceInterface(DESCRIPTOR);
                    // The Uri is optional: a 0 flag means null and nothing follows, while non-zero
                    // means the Uri's data follows. The descendants flag, observer binder and
                    // userId come next.
                    if (0 != data.readInt()) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    } else {
                        uri = null;
                    }
                    boolean notifyForDescendants = 0 != data.readInt();
                    IContentObserver observer = IContentObserver.Stub.asInterface(data.readStrongBinder());
                    int userId = data.readInt();
                    registerContentObserver(uri, notifyForDescendants, observer, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyChange: {
                    Uri uri;
                    data.enforceInterface(DESCRIPTOR);
                    if (0 != data.readInt()) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    } else {
                        uri = null;
                    }
                    // Order here is flagged Uri, observer binder, the two boolean ints, then
                    // userId, which differs from registerContentObserver, where the boolean
                    // precedes the observer.
                    IContentObserver observer = IContentObserver.Stub.asInterface(data.readStrongBinder());
                    boolean observerWantsSelfNotifications = 0 != data.readInt();
                    boolean syncToNetwork = 0 != data.readInt();
                    int userId = data.readInt();
                    this.notifyChange(uri, observer, observerWantsSelfNotifications, syncToNetwork, userId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's own handling, which returns false for codes it does not
            // recognize.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Same rules as the AppThread version: the first non-null value is stored and true
         * returned, null before that returns false, and any call after a value is stored throws.
         */
        public static boolean setDefaultImpl(ContentService impl) {
            if (ContentServiceProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ContentServiceProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        @SuppressWarnings("RedundantThrows")
        private static class ContentServiceProxy implements ContentService {
            /**
             * Shared by every proxy in the process; it stays null until setDefaultImpl stores a
             * value.
             */
            public static ContentService defaultImpl;
            private IBinder remote;

            /**
             * Returns the wrapped remote binder, so writing this proxy into a Parcel sends the
             * original binder.
             */
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            ContentServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            public boolean unregisterContentObserver(IContentObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the observer's binder, not the object, and a null observer becomes a
                    // null binder.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    boolean _status = this.remote.transact(TRANSACTION_unregisterContentObserver, _data, _reply, 0);
                    // When the remote leaves the code unhandled, the fallback answers with the
                    // same observer and the reply is not read.
                    if (!_status && ContentServiceStub.getDefaultImpl() != null) {
                        return ContentServiceStub.getDefaultImpl().unregisterContentObserver(observer);
                    }
                    _reply.readException();
                    // The stub writes 1 or 0 after the header; any non-zero value counts as true.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uri != null) {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The booleans go out as 1 or 0 ints in the same positions the stub reads
                    // them.
                    _data.writeInt(notifyForDescendants ? 1 : 0);
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    _data.writeInt(userId);
                    boolean _status = this.remote.transact(TRANSACTION_registerContentObserver, _data, _reply, 0);
                    if (!_status && ContentServiceStub.getDefaultImpl() != null) {
                        ContentServiceStub.getDefaultImpl().registerContentObserver(uri, notifyForDescendants, observer, userId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uri != null) {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    _data.writeInt(observerWantsSelfNotifications ? 1 : 0);
                    _data.writeInt(syncToNetwork ? 1 : 0);
                    _data.writeInt(userId);
                    // An unhandled code with a fallback installed reruns the call locally with the
                    // original arguments; otherwise readException rethrows any exception the
                    // remote recorded.
                    boolean _status = this.remote.transact(TRANSACTION_notifyChange, _data, _reply, 0);
                    if (!_status && ContentServiceStub.getDefaultImpl() != null) {
                        ContentServiceStub.getDefaultImpl().notifyChange(uri, observer, observerWantsSelfNotifications, syncToNetwork, userId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method does nothing: unregisterContentObserver reports false and asBinder returns
     * null.
     */
    class ContentServiceDefault implements ContentService {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean unregisterContentObserver(IContentObserver iContentObserver) throws RemoteException {
            return false;
        }

        @Override
        public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver iContentObserver, int userId) throws RemoteException {

        }

        @Override
        public void notifyChange(Uri uri, IContentObserver iContentObserver, boolean observerWantsSelfNotifications, boolean syncToNetwork, int userId) throws RemoteException {

        }
    }
}
