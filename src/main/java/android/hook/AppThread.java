/*
 * Carries a fixed set of scheduling and query calls, with service, receiver and provider
 * arguments, across a Binder connection. AppThreadStub is the receiving side: onTransact reads
 * each argument back from the incoming Parcel in the order the matching AppThreadProxy method
 * wrote it, then calls the subclass's method. AppThreadProxy is the sending side: each method
 * writes the interface token and its arguments, makes a blocking transact under that method's wire
 * code, and reads the reply. asInterface chooses between the local stub and a new proxy. A
 * process-wide default implementation, set at most once, takes a call when the remote side does
 * not handle its code.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AppThreadProxy marshals each method here under its own wire code and AppThreadStub.onTransact
 * unmarshals it, so both sides must keep the same argument order for every method.
 */
public interface AppThread extends IInterface
{
    void schedulePending(IBinder token, ServiceStartRequest request) throws RemoteException;

    void scheduleUnbind(IBinder token, Intent intent) throws RemoteException;

    void scheduleStartService(IBinder token, Intent service, boolean rebind, int userId, int callingUid) throws RemoteException;

    void scheduleCreateService(IBinder token, ServiceInfo info, int processRecord) throws RemoteException;

    void scheduleReceiver(String receiver, ComponentName componentName, Intent intent, FilterRecord filterRecord) throws RemoteException;

    void scheduleBindService(String action, IBinder token, Intent intent) throws RemoteException;

    void scheduleUnbindService(IBinder token) throws RemoteException;

    IBinder getThread() throws RemoteException;

    boolean isRunning() throws RemoteException;

    IBinder acquireProvider(ProviderInfo info, int userId, int flags) throws RemoteException;

    void releaseToken(IBinder token) throws RemoteException;

    boolean isStopped() throws RemoteException;

    /**
     * Receiving side of the interface: a subclass supplies the methods, and onTransact turns each
     * incoming Parcel back into a call on them.
     */
    @SuppressWarnings({"RedundantThrows"})
    public static abstract class AppThreadStub extends Binder implements AppThread
    {
        // Every request starts with this interface token, and each stub case checks it before
        // reading arguments, so a parcel written for another interface is rejected; proxy and stub
        // must use the identical string.
        private static final String DESCRIPTOR = "com.jalsatix.virtual.internal.interfaces.IAppThread";
        // These are the wire codes for each method; AppThreadProxy transacts with the same
        // constants, so both ends change together.
        static final int TRANSACTION_getThread = 1;
        static final int TRANSACTION_isRunning = 2;
        static final int TRANSACTION_isStopped = 3;
        static final int TRANSACTION_scheduleReceiver = 4;
        static final int TRANSACTION_scheduleBindService = 5;
        static final int TRANSACTION_releaseToken = 6;
        static final int TRANSACTION_acquireProvider = 7;
        static final int TRANSACTION_scheduleCreateService = 8;
        static final int TRANSACTION_scheduleUnbindService = 9;
        static final int TRANSACTION_scheduleStartService = 10;
        static final int TRANSACTION_scheduleUnbind = 11;
        static final int TRANSACTION_schedulePending = 12;

        // Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
        // find it when caller and stub share a process.
        public AppThreadStub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        // Installs the fallback that every proxy in the process uses when transact reports a code
        // as unhandled. The first non-null call stores it and returns true; null before that
        // returns false and changes nothing. Once a fallback is stored, any further call throws,
        // even with null, because the stored value is checked first.
        public static boolean setDefaultImpl(AppThread impl) {
            if (AppThreadStub.AppThreadProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                AppThreadStub.AppThreadProxy.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        // A binder that lives in this process and registered this descriptor is returned as the
        // stub itself, so calls run directly with no parceling. Any other binder is wrapped in a
        // new proxy on every call, and a null binder gives null.
        public static AppThread asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return (localInterface == null || !(localInterface instanceof AppThread)) ? new AppThreadStub.AppThreadProxy(binder) : (AppThread) localInterface;
            }
        }

        public static AppThread getDefaultImpl() {
            return AppThreadStub.AppThreadProxy.defaultImpl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        // Each case checks the token, reads arguments in the proxy's write order, calls the
        // method, and then writes the no-exception header before any result, which is the layout
        // the proxy's readException and later reads expect. Returning true marks the code as
        // handled.
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {   switch (code){
                // Answers the standard descriptor query without checking a token, since the query
                // parcel carries none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The reply holds the header and then the binder, which may be null; the proxy
                // reads them in that order.
                case TRANSACTION_getThread:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getThread();
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_isRunning:{
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isRunning();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the proxy treats
                    // any non-zero value as true.
                    reply.writeInt(result?1:0);
                    return true;
                }
                case TRANSACTION_isStopped:{
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isStopped();
                    reply.writeNoException();
                    reply.writeInt(result?1:0);
                    return true;
                }
                case TRANSACTION_scheduleReceiver:{
                    data.enforceInterface(DESCRIPTOR);
                    String receiver = data.readString();
                    ComponentName componentName;
                    // Each optional Parcelable is preceded by an int flag: 0 means null and
                    // nothing follows, while non-zero means the object's data follows. For
                    // example, a null ComponentName with an Intent present arrives as 0, then 1
                    // followed by the Intent's data, then the FilterRecord's own flag.
                    if (0!=data.readInt()) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName = null;
                    }
                    Intent intent;
                    if (0!=data.readInt()) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    FilterRecord filterRecord;
                    if (0!=data.readInt()) {
                        filterRecord = FilterRecord.CREATOR.createFromParcel(data);
                    } else {
                        filterRecord = null;
                    }
                    this.scheduleReceiver(receiver, componentName, intent, filterRecord);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleBindService:{
                    data.enforceInterface(DESCRIPTOR);
                    String action = data.readString();
                    // For this call the token comes after the action string and before the Intent
                    // flag, matching the proxy's write order.
                    IBinder token = data.readStrongBinder();
                    Intent intent;
                    if (0!=data.readInt()) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    this.scheduleBindService(action, token, intent);
                    reply.writeNoException();
                    return true;
                }
                // Only a token follows the interface token, and there is no result beyond the
                // header.
                case TRANSACTION_releaseToken:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    this.releaseToken(token);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_acquireProvider:{
                    data.enforceInterface(DESCRIPTOR);
                    ProviderInfo info;
                    if (0!=data.readInt()) {
                        info = ProviderInfo.CREATOR.createFromParcel(data);
                    } else {
                        info = null;
                    }
                    // userId and flags are read after the optional ProviderInfo, so with a null
                    // info they directly follow its 0 flag.
                    int userId = data.readInt();
                    int providerFlags = data.readInt();
                    // The returned binder may be null; writeStrongBinder carries that through and
                    // the proxy reads it back as null.
                    IBinder result = this.acquireProvider(info, userId, providerFlags);
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_scheduleCreateService:{
                    data.enforceInterface(DESCRIPTOR);
                    // The token is read first and processRecord last, with the ServiceInfo flag
                    // between them.
                    IBinder token = data.readStrongBinder();
                    ServiceInfo info;
                    if (0!=data.readInt()) {
                        info = ServiceInfo.CREATOR.createFromParcel(data);
                    } else {
                        info = null;
                    }
                    int processRecord = data.readInt();
                    this.scheduleCreateService(token, info, processRecord);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleUnbindService:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    this.scheduleUnbindService(token);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleStartService:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    Intent service;
                    if (0!=data.readInt()) {
                        service = Intent.CREATOR.createFromParcel(data);
                    } else {
                        service = null;
                    }
                    // rebind is true for any non-zero int; userId and callingUid follow in that
                    // order.
                    boolean rebind = data.readInt()!=0;
                    int userId = data.readInt();
                    int callingUid = data.readInt();
                    this.scheduleStartService(token, service, rebind, userId, callingUid);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_scheduleUnbind:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    Intent intent;
                    if (0!=data.readInt()) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }
                    this.scheduleUnbind(token, intent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_schedulePending:{
                    data.enforceInterface(DESCRIPTOR);
                    // The ServiceStartRequest uses the same flag scheme, so a null request costs a
                    // single 0 int on the wire.
                    IBinder token = data.readStrongBinder();
                    ServiceStartRequest request;
                    if (0!=data.readInt()) {
                        request = ServiceStartRequest.CREATOR.createFromParcel(data);
                    } else {
                        request = null;
                    }
                    this.schedulePending(token, request);
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not matched above go to Binder's own handling, which returns false for codes
            // it does not know; a false result there is what can make a proxy's transact report
            // the call as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        @SuppressWarnings("RedundantThrows")
        private static class AppThreadProxy implements AppThread
        {
            /**
             * Every call is transacted on this binder, and asBinder returns it.
             */
            private IBinder remote;
            /**
             * Shared by every proxy in the process and set only through
             * AppThreadStub.setDefaultImpl; null means there is no fallback.
             */
            public static AppThread defaultImpl;

            AppThreadProxy(IBinder binder)
            {
                this.remote = binder;
            }

            public void schedulePending(IBinder token, ServiceStartRequest request) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because the stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    // A present request is sent as 1 followed by its data and a null one as a lone
                    // 0, which is how the stub tells the cases apart.
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking call that waits for the reply.
                    boolean _status = this.remote.transact(TRANSACTION_schedulePending, _data, _reply, 0);
                    // A false status means the remote did not handle this code; the fallback then
                    // runs the same call locally with the original arguments and the reply is
                    // never read. Otherwise readException rethrows any exception the remote side
                    // recorded in the reply.
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().schedulePending(token, request);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both Parcels are recycled on every path, including the early return after
                    // the fallback.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void scheduleUnbind(IBinder token, Intent intent) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(TRANSACTION_scheduleUnbind, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().scheduleUnbind(token, intent);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void scheduleStartService(IBinder token, Intent service, boolean rebind, int userId, int callingUid) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The boolean goes out as 1 or 0 because the stub reads it as an int compared
                    // with zero.
                    _data.writeInt(rebind ? 1 : 0);
                    _data.writeInt(userId);
                    _data.writeInt(callingUid);
                    // The stub reads the five fields above back in this order.
                    boolean _status = this.remote.transact(TRANSACTION_scheduleStartService, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().scheduleStartService(token, service, rebind, userId, callingUid);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void scheduleCreateService(IBinder token, ServiceInfo info, int processRecord) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(processRecord);
                    // processRecord is written after the optional ServiceInfo.
                    boolean _status = this.remote.transact(TRANSACTION_scheduleCreateService, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().scheduleCreateService(token, info, processRecord);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleUnbindService(IBinder token) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    boolean _status = this.remote.transact(TRANSACTION_scheduleUnbindService, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().scheduleUnbindService(token);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleReceiver(String receiver, ComponentName componentName, Intent intent, FilterRecord filterRecord) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(receiver);
                    if (componentName != null) {
                        _data.writeInt(1);
                        componentName.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (filterRecord != null) {
                        _data.writeInt(1);
                        filterRecord.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(TRANSACTION_scheduleReceiver, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().scheduleReceiver(receiver, componentName, intent, filterRecord);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void scheduleBindService(String action, IBinder token, Intent intent) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    _data.writeStrongBinder(token);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.remote.transact(TRANSACTION_scheduleBindService, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().scheduleBindService(action, token, intent);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns the wrapped remote binder rather than the proxy, so passing this object
             * through a Parcel sends the original binder.
             */
            public IBinder asBinder()
            {
                return this.remote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public IBinder getThread() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_getThread, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        return AppThreadStub.getDefaultImpl().getThread();
                    }
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_isRunning, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        return AppThreadStub.getDefaultImpl().isRunning();
                    }
                    _reply.readException();
                    // Any non-zero int in the reply counts as true.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * readException runs before the binder is read, so an exception recorded by the remote
             * is thrown and no result is returned; a null binder in the reply comes back as null.
             */
            public IBinder acquireProvider(ProviderInfo info, int userId, int flags) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    _data.writeInt(flags);
                    // userId and flags follow the optional ProviderInfo.
                    boolean _status = this.remote.transact(TRANSACTION_acquireProvider, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        return AppThreadStub.getDefaultImpl().acquireProvider(info, userId, flags);
                    } else {
                        _reply.readException();
                        _result = _reply.readStrongBinder();
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void releaseToken(IBinder token) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    boolean _status = this.remote.transact(TRANSACTION_releaseToken, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        AppThreadStub.getDefaultImpl().releaseToken(token);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Follows the isRunning pattern under its own code. A handled reply's int decides the
             * result, while an unhandled code with a fallback installed returns whatever the
             * fallback reports.
             */
            public boolean isStopped() throws RemoteException
            {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_isStopped, _data, _reply, 0);
                    if (!_status && AppThreadStub.getDefaultImpl() != null) {
                        return AppThreadStub.getDefaultImpl().isStopped();
                    }
                    _reply.readException();
                    _result = _reply.readInt()!=0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method here does nothing. Query methods return false, and the binder-returning methods
     * and asBinder return null.
     */
    class AppThreadDefault implements AppThread{
        public IBinder getThread() throws RemoteException {
            return null;
        }

        public boolean isRunning() throws RemoteException {
            return false;
        }

        public void scheduleReceiver(String processName, ComponentName component, Intent intent, FilterRecord record) throws RemoteException {
        }

        public void scheduleUnbindService(IBinder token) throws RemoteException {

        }

        public void scheduleBindService(String processName, IBinder token, Intent intent) throws RemoteException {

        }

        public void scheduleCreateService(IBinder token, ServiceInfo info, int processRecordPid) throws RemoteException {

        }

        public void scheduleStartService(IBinder token, Intent service, boolean rebind, int userId, int callingUid) throws RemoteException {

        }

        public void scheduleUnbind(IBinder token, Intent intent) throws RemoteException {

        }

        @Override
        public void schedulePending(IBinder token, ServiceStartRequest startRequest) throws RemoteException {

        }

        public IBinder acquireProvider(ProviderInfo info, int userID, int pid) throws RemoteException {
            return null;
        }

        @Override
        public void releaseToken(IBinder token) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // With a null binder, this object has nothing to hand across a Parcel as itself.
            return null;
        }

        @Override
        public boolean isStopped() throws RemoteException {
            return false;
        }
    }
}
