/*
 * Defines the binder contract of the sandbox service manager, with a Stub that decodes each call
 * field by field and a Proxy that encodes it in the same order. Every argument has a fixed Parcel
 * form and position: ints as ints, Intents and ComponentNames as typed objects, binders as strong
 * binders and booleans as 1 or 0. Calls with a result get an exception marker followed by the
 * result, and the rest get only the marker. The four ProcessRecord methods have no transaction
 * code, so a remote caller cannot reach them.
 */
package android.hook;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The sandbox's service manager (server: ActiveServices, client: VActivityManager): guest services
 * started, bound, stopped and unbound, and what the guest process reports back about them. A
 * service is known to its process by its token (the server's ServiceRecord). The process calls
 * (ProcessRecord) are the server's own and do not cross.
 */
public interface IActiveServices extends IInterface {
    int removeService(int userId, Intent service, String resolvedType) throws RemoteException;

    /**
     * caller and connection cross as strong binders. A null connection is sent as a null binder,
     * and IServiceConnection.Stub.asInterface turns that back into null on the server.
     */
    int bindService(int userId, IBinder caller, String callingPackage, Intent service, String resolvedType,
                    IServiceConnection connection, int flags, String instanceName, int callingUid, int callingPid) throws RemoteException;

    /**
     * The result is a typed object, so a null ComponentName from the server reaches the caller as
     * null.
     */
    ComponentName startService(int userId, Intent service, String resolvedType, String callingPackage,
                               int callingUid, int callingPid) throws RemoteException;

    /**
     * The returned binder may be null, because it crosses with writeStrongBinder and
     * readStrongBinder.
     */
    IBinder peekService(Intent service, String resolvedType, String callingPackage, int userId) throws RemoteException;

    /**
     * The list crosses as a typed list, and each RunningServiceInfo is rebuilt through its CREATOR
     * on the calling side.
     */
    List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int callingUid) throws RemoteException;

    /**
     * This method has no transaction code, so only a server-side implementation serves it; the
     * Proxy throws UnsupportedOperationException.
     */
    void removeProcessServices(ProcessRecord processRecord);

    /**
     * No result crosses back. The Stub writes only the exception marker, and the Proxy recycles
     * the reply without reading it.
     */
    void serviceDoneExecuting(IBinder token, int type, int startId, int res) throws RemoteException;

    void publishService(IBinder token, Intent intent, IBinder binder) throws RemoteException;

    void setBindingRebind(IBinder token, Intent intent, boolean rebind) throws RemoteException;

    void updateForeground(ComponentName name, int userId, int serviceId, String notification, boolean isForeground) throws RemoteException;

    /**
     * The boolean result travels as an int, 1 or 0.
     */
    boolean removeConnections(IServiceConnection connection) throws RemoteException;

    boolean clearService(ComponentName name, IBinder token, int startId, int userId) throws RemoteException;

    /**
     * Like removeProcessServices, this method and the next two have no transaction code and no
     * RemoteException, because they run only inside the server.
     */
    void handleProcessName(ProcessRecord processRecord, String processName);

    void handleProcessDied(ProcessRecord processRecord);

    void handleProcessState(ProcessRecord processRecord, boolean isForeground);

    /**
     * Server-side base class. A subclass implements the eleven remote methods and the four
     * process-record methods, and this class decodes transactions into calls on the remote ones.
     */
    abstract class Stub extends Binder implements IActiveServices {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IActiveServices";
        /**
         * Codes run from 1 to 11 without gaps. onTransact's range check uses the first and last
         * values, so a new call needs its code inside that span or a moved bound, plus a case.
         */
        static final int TRANSACTION_removeService = 1;
        static final int TRANSACTION_bindService = 2;
        static final int TRANSACTION_startService = 3;
        static final int TRANSACTION_peekService = 4;
        static final int TRANSACTION_getRunningServices = 5;
        static final int TRANSACTION_serviceDoneExecuting = 6;
        static final int TRANSACTION_publishService = 7;
        static final int TRANSACTION_setBindingRebind = 8;
        static final int TRANSACTION_updateForeground = 9;
        static final int TRANSACTION_removeConnections = 10;
        static final int TRANSACTION_clearService = 11;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object itself to callers
            // in the same process, so they skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static IActiveServices asInterface(IBinder obj) {
            // A null binder gives a null interface instead of a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IActiveServices) {
                return (IActiveServices) localInterface;
            }
            // A binder whose local interface is not an IActiveServices, such as one from another
            // process, is wrapped in a marshalling Proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Reads the arguments in the order Proxy writes them. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the interface token check, since it carries
            // no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 11 fall through to Binder's default handling.
            if (code < TRANSACTION_removeService || code > TRANSACTION_clearService) {
                return super.onTransact(code, data, reply, flags);
            }
            // This checks the token that Proxy.obtain writes first, before any field is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_removeService: {
                    int userId = data.readInt();
                    // readTypedObject returns null when the Proxy sent a null Intent, because
                    // writeTypedObject marks null with a zero int in place of the object.
                    Intent service = data.readTypedObject(Intent.CREATOR);
                    // resolvedType is the last field of this call and is read inline, after userId
                    // and the Intent have been taken in order.
                    int result = removeService(userId, service, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_bindService: {
                    int userId = data.readInt();
                    IBinder caller = data.readStrongBinder();
                    String callingPackage = data.readString();
                    Intent service = data.readTypedObject(Intent.CREATOR);
                    String resolvedType = data.readString();
                    // The connection binder is turned back into an IServiceConnection. A null
                    // binder gives a null connection.
                    IServiceConnection connection = IServiceConnection.Stub.asInterface(data.readStrongBinder());
                    int bindFlags = data.readInt();
                    String instanceName = data.readString();
                    int callingUid = data.readInt();
                    // callingPid is the last int and is read inline as the final argument,
                    // matching its last place in Proxy.bindService. Java evaluates arguments left
                    // to right, and the earlier fields are already in locals.
                    int result = bindService(userId, caller, callingPackage, service, resolvedType, connection, bindFlags,
                            instanceName, callingUid, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_startService: {
                    int userId = data.readInt();
                    Intent service = data.readTypedObject(Intent.CREATOR);
                    String resolvedType = data.readString();
                    String callingPackage = data.readString();
                    int callingUid = data.readInt();
                    ComponentName result = startService(userId, service, resolvedType, callingPackage, callingUid, data.readInt());
                    reply.writeNoException();
                    // A null ComponentName is written as a zero marker, which Proxy.startService's
                    // readTypedObject turns back into null.
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_peekService: {
                    Intent service = data.readTypedObject(Intent.CREATOR);
                    String resolvedType = data.readString();
                    String callingPackage = data.readString();
                    IBinder result = peekService(service, resolvedType, callingPackage, data.readInt());
                    reply.writeNoException();
                    // A null binder is written as such, so the caller may get null.
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_getRunningServices: {
                    int maxNum = data.readInt();
                    int serviceFlags = data.readInt();
                    List<ActivityManager.RunningServiceInfo> result = getRunningServices(maxNum, serviceFlags, data.readInt());
                    reply.writeNoException();
                    // writeTypedList writes the size and then each element. A null list is written
                    // as -1, which createTypedArrayList on the Proxy side reads back as null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_serviceDoneExecuting: {
                    IBinder token = data.readStrongBinder();
                    int type = data.readInt();
                    int startId = data.readInt();
                    // res is the fourth and last int, read inline.
                    serviceDoneExecuting(token, type, startId, data.readInt());
                    // break instead of return sends the four void calls to the shared marker after
                    // the switch.
                    break;
                }
                case TRANSACTION_publishService: {
                    IBinder token = data.readStrongBinder();
                    Intent intent = data.readTypedObject(Intent.CREATOR);
                    // The published binder is the last field and is read inline after the token
                    // and the Intent.
                    publishService(token, intent, data.readStrongBinder());
                    break;
                }
                case TRANSACTION_setBindingRebind: {
                    IBinder token = data.readStrongBinder();
                    Intent intent = data.readTypedObject(Intent.CREATOR);
                    // rebind arrives as an int, and any non-zero value counts as true, matching
                    // the Proxy's 1 or 0.
                    setBindingRebind(token, intent, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_updateForeground: {
                    ComponentName name = data.readTypedObject(ComponentName.CREATOR);
                    int userId = data.readInt();
                    int serviceId = data.readInt();
                    String notification = data.readString();
                    // isForeground is the last field and is decoded from an int the same way as
                    // rebind.
                    updateForeground(name, userId, serviceId, notification, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_removeConnections: {
                    // This call's single argument is decoded inline. Its boolean result goes back
                    // as 1 or 0.
                    boolean result = removeConnections(IServiceConnection.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearService: {
                    ComponentName name = data.readTypedObject(ComponentName.CREATOR);
                    IBinder token = data.readStrongBinder();
                    int startId = data.readInt();
                    // userId is the fourth field and is read inline after the name, token and
                    // startId.
                    boolean result = clearService(name, token, startId, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // The calls without a result.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side. Each method writes its fields in the order the matching Stub case reads
         * them, then reads the reply in the same form the Stub wrote it.
         */
        private static class Proxy implements IActiveServices {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Each call starts with a fresh parcel headed by DESCRIPTOR, which the Stub's
             * enforceInterface checks.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public int removeService(int userId, Intent service, String resolvedType) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                data.writeTypedObject(service, 0);
                data.writeString(resolvedType);
                // The reply is recycled in finally, so it goes back to the pool even when reading
                // it throws.
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_removeService, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int bindService(int userId, IBinder caller, String callingPackage, Intent service, String resolvedType,
                                   IServiceConnection connection, int flags, String instanceName, int callingUid, int callingPid) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                data.writeStrongBinder(caller);
                data.writeString(callingPackage);
                data.writeTypedObject(service, 0);
                data.writeString(resolvedType);
                // A null connection is sent as a null binder rather than calling asBinder on null.
                data.writeStrongBinder(connection != null ? connection.asBinder() : null);
                data.writeInt(flags);
                data.writeString(instanceName);
                data.writeInt(callingUid);
                data.writeInt(callingPid);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_bindService, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ComponentName startService(int userId, Intent service, String resolvedType, String callingPackage,
                                              int callingUid, int callingPid) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                data.writeTypedObject(service, 0);
                data.writeString(resolvedType);
                data.writeString(callingPackage);
                data.writeInt(callingUid);
                data.writeInt(callingPid);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_startService, data);
                try {
                    // A zero marker in the reply gives null here, which is how a null
                    // ComponentName from the server arrives.
                    return reply.readTypedObject(ComponentName.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IBinder peekService(Intent service, String resolvedType, String callingPackage, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(service, 0);
                data.writeString(resolvedType);
                data.writeString(callingPackage);
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_peekService, data);
                try {
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int callingUid) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(maxNum);
                data.writeInt(flags);
                data.writeInt(callingUid);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getRunningServices, data);
                try {
                    // A size of -1 in the reply gives null rather than an empty list.
                    return reply.createTypedArrayList(ActivityManager.RunningServiceInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void serviceDoneExecuting(IBinder token, int type, int startId, int res) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                data.writeInt(type);
                data.writeInt(startId);
                data.writeInt(res);
                // The reply of a void call is recycled at once without being read.
                AidlUtils.transact(remote, TRANSACTION_serviceDoneExecuting, data).recycle();
            }

            @Override
            public void publishService(IBinder token, Intent intent, IBinder binder) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                data.writeTypedObject(intent, 0);
                data.writeStrongBinder(binder);
                AidlUtils.transact(remote, TRANSACTION_publishService, data).recycle();
            }

            @Override
            public void setBindingRebind(IBinder token, Intent intent, boolean rebind) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                data.writeTypedObject(intent, 0);
                // The boolean is encoded as 1 or 0, which the Stub decodes with != 0.
                data.writeInt(rebind ? 1 : 0);
                AidlUtils.transact(remote, TRANSACTION_setBindingRebind, data).recycle();
            }

            @Override
            public void updateForeground(ComponentName name, int userId, int serviceId, String notification, boolean isForeground) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(name, 0);
                data.writeInt(userId);
                data.writeInt(serviceId);
                data.writeString(notification);
                // isForeground is written last as 1 or 0, the same way rebind is.
                data.writeInt(isForeground ? 1 : 0);
                AidlUtils.transact(remote, TRANSACTION_updateForeground, data).recycle();
            }

            @Override
            public boolean removeConnections(IServiceConnection connection) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(connection != null ? connection.asBinder() : null);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_removeConnections, data);
                try {
                    // Any non-zero int counts as true, matching the Stub's 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean clearService(ComponentName name, IBinder token, int startId, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(name, 0);
                data.writeStrongBinder(token);
                data.writeInt(startId);
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_clearService, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void removeProcessServices(ProcessRecord processRecord) {
                // No transaction code exists for this call, so it fails here instead of reaching
                // the server. The same holds for the three methods below.
                throw new UnsupportedOperationException("process records stay in the server");
            }

            @Override
            public void handleProcessName(ProcessRecord processRecord, String processName) {
                throw new UnsupportedOperationException("process records stay in the server");
            }

            @Override
            public void handleProcessDied(ProcessRecord processRecord) {
                throw new UnsupportedOperationException("process records stay in the server");
            }

            @Override
            public void handleProcessState(ProcessRecord processRecord, boolean isForeground) {
                throw new UnsupportedOperationException("process records stay in the server");
            }
        }
    }
}
