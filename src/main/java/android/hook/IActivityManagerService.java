/*
 * Carries the sandbox activity manager's calls across binder in both directions. Stub.asInterface
 * turns a binder into an IActivityManagerService: the local Stub when the binder lives in the
 * caller's process, a Proxy otherwise. Each Proxy method writes the interface token and its
 * arguments into a Parcel, sends them with a fixed transaction code through AidlUtils.transact,
 * reads any result from the reply and recycles it. On the serving side, Stub.onTransact checks the
 * code and token, reads the arguments back in the same order, calls the implementing subclass and
 * writes a no-exception header ahead of any result. The codes and the write and read orders are
 * shared by both sides and must change together.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalsatix.virtual.models.AppTaskInfo;

import java.util.List;

/**
 * The sandbox activity manager's binder interface (server: ActivityManagerService, client:
 * VActivityManager): guest activity starts through stub slots, their results and tasks, and the
 * guest processes.
 */
public interface IActivityManagerService extends IInterface {
    /**
     * The returned intent crosses as a typed object, so a null result is carried as a marker and
     * arrives as null at the caller.
     */
    Intent getStartIntent(Intent intent, String resolvedType, ActivityInfo info, IBinder resultTo, String resultWho, int requestCode, int userId) throws RemoteException;

    /**
     * The remove flag crosses as an int, 1 or 0. A null list is written with a length of -1 and
     * read back as null.
     */
    List<ActivityResult> getActivityResultList(IBinder token, boolean remove) throws RemoteException;

    /**
     * Arguments travel as record binder, then token binder, then task id, and Stub reads them in
     * exactly this order.
     */
    void onActivityCreated(IBinder record, IBinder token, int taskId) throws RemoteException;

    void onActivityResumed(IBinder token) throws RemoteException;

    void onActivityDestroyed(IBinder token) throws RemoteException;

    /**
     * The result data intent may be null; it crosses as a typed object with a presence marker.
     */
    void onFinishActivity(IBinder token, int resultCode, Intent data) throws RemoteException;

    String getCallingPackage(IBinder token) throws RemoteException;

    ComponentName getCallingActivity(IBinder token) throws RemoteException;

    ComponentName getActivityComponent(IBinder token) throws RemoteException;

    AppTaskInfo getTaskInfo(int taskId) throws RemoteException;

    /**
     * Takes a process name and a uid, and the serving side answers with a bare int.
     */
    int getPidByProcessName(String processName, int uid) throws RemoteException;

    boolean isAppInactive(String packageName, int userId) throws RemoteException;

    void setAppInactive(String packageName, boolean inactive, int userId) throws RemoteException;

    void killApp(String packageName, int userId) throws RemoteException;

    void killAllApps(int userId) throws RemoteException;

    int getSystemPid() throws RemoteException;

    /**
     * Sends the process name first, then the client binder, which the serving side receives as a
     * strong binder reference.
     */
    void attachClient(String processName, IBinder client) throws RemoteException;

    /** The IContentProvider binder of guest provider info for userId, its process started as needed. */
    IBinder acquireProviderClient(int userId, ProviderInfo info) throws RemoteException;

    /**
     * Server base class: a subclass supplies the methods, and the constructor registers it under
     * DESCRIPTOR so queryLocalInterface on the same binder finds it.
     */
    abstract class Stub extends Binder implements IActivityManagerService {
        /**
         * Proxy.obtain writes this at the head of every request and enforceInterface checks it.
         * Both sides must use the same string or every call is refused.
         */
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IActivityManager";
        /**
         * Codes run without gaps from 1, which equals IBinder.FIRST_CALL_TRANSACTION, to 18. The
         * range check in onTransact uses the first and last codes, so a new code above 18 also
         * needs that bound raised.
         */
        static final int TRANSACTION_getStartIntent = 1;
        static final int TRANSACTION_getActivityResultList = 2;
        static final int TRANSACTION_onActivityCreated = 3;
        static final int TRANSACTION_onActivityResumed = 4;
        static final int TRANSACTION_onActivityDestroyed = 5;
        static final int TRANSACTION_onFinishActivity = 6;
        static final int TRANSACTION_getCallingPackage = 7;
        static final int TRANSACTION_getCallingActivity = 8;
        static final int TRANSACTION_getActivityComponent = 9;
        static final int TRANSACTION_getTaskInfo = 10;
        static final int TRANSACTION_getPidByProcessName = 11;
        static final int TRANSACTION_isAppInactive = 12;
        static final int TRANSACTION_setAppInactive = 13;
        static final int TRANSACTION_killApp = 14;
        static final int TRANSACTION_killAllApps = 15;
        static final int TRANSACTION_getSystemPid = 16;
        static final int TRANSACTION_attachClient = 17;
        static final int TRANSACTION_acquireProviderClient = 18;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static IActivityManagerService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // In-process, the binder is the Stub itself and queryLocalInterface returns it, so
            // calls skip parceling. A remote binder returns null here and falls through.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IActivityManagerService) {
                return (IActivityManagerService) localInterface;
            }
            // A new Proxy is made on each call; nothing is cached here.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Reads the arguments in the order Proxy writes them. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query before the token check, because this transaction
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..18 go to Binder's own handling, which keeps system transactions
            // such as ping and dump working.
            if (code < TRANSACTION_getStartIntent || code > TRANSACTION_acquireProviderClient) {
                return super.onTransact(code, data, reply, flags);
            }
            // Consumes the token written by Proxy.obtain and leaves the read position at the first
            // argument, so it must come before any read.
            data.enforceInterface(DESCRIPTOR);
            // No default case is needed: the range check leaves only codes 1 to 18, and each has a
            // case.
            switch (code) {
                case TRANSACTION_getStartIntent: {
                    Intent intent = data.readTypedObject(Intent.CREATOR);
                    String resolvedType = data.readString();
                    ActivityInfo info = data.readTypedObject(ActivityInfo.CREATOR);
                    IBinder resultTo = data.readStrongBinder();
                    String resultWho = data.readString();
                    int requestCode = data.readInt();
                    // The userId read sits last in the argument list. Java evaluates arguments
                    // left to right, so it is still read after requestCode, matching the Proxy's
                    // write order.
                    Intent result = getStartIntent(intent, resolvedType, info, resultTo, resultWho, requestCode, data.readInt());
                    // Every answering case writes the header first and the result second, which is
                    // the layout each Proxy method reads back.
                    reply.writeNoException();
                    // Flag 0 writes a presence marker and then the object, or only a 0 marker for
                    // null.
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_getActivityResultList: {
                    IBinder token = data.readStrongBinder();
                    List<ActivityResult> result = getActivityResultList(token, data.readInt() != 0);
                    reply.writeNoException();
                    // A null list goes out as length -1, which createTypedArrayList on the proxy
                    // turns back into null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_onActivityCreated: {
                    IBinder record = data.readStrongBinder();
                    IBinder token = data.readStrongBinder();
                    onActivityCreated(record, token, data.readInt());
                    // Using break rather than return sends calls without a result to the shared
                    // header at the end of the method.
                    break;
                }
                case TRANSACTION_onActivityResumed:
                    onActivityResumed(data.readStrongBinder());
                    break;
                case TRANSACTION_onActivityDestroyed:
                    onActivityDestroyed(data.readStrongBinder());
                    break;
                case TRANSACTION_onFinishActivity: {
                    IBinder token = data.readStrongBinder();
                    int resultCode = data.readInt();
                    onFinishActivity(token, resultCode, data.readTypedObject(Intent.CREATOR));
                    break;
                }
                case TRANSACTION_getCallingPackage: {
                    String result = getCallingPackage(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getCallingActivity:
                // Both codes take one token and answer one ComponentName, so they share the
                // reading and the code alone picks the method. Proxy.getComponent mirrors this.
                case TRANSACTION_getActivityComponent: {
                    IBinder token = data.readStrongBinder();
                    ComponentName result = code == TRANSACTION_getCallingActivity ? getCallingActivity(token) : getActivityComponent(token);
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_getTaskInfo: {
                    AppTaskInfo result = getTaskInfo(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_getPidByProcessName: {
                    String processName = data.readString();
                    int result = getPidByProcessName(processName, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isAppInactive: {
                    String packageName = data.readString();
                    boolean result = isAppInactive(packageName, data.readInt());
                    reply.writeNoException();
                    // The boolean crosses as 1 or 0, and the Proxy reads any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAppInactive: {
                    String packageName = data.readString();
                    // The flag comes before userId, matching setAppInactive's write order in the
                    // Proxy.
                    boolean inactive = data.readInt() != 0;
                    setAppInactive(packageName, inactive, data.readInt());
                    break;
                }
                case TRANSACTION_killApp: {
                    String packageName = data.readString();
                    killApp(packageName, data.readInt());
                    break;
                }
                case TRANSACTION_killAllApps:
                    killAllApps(data.readInt());
                    break;
                case TRANSACTION_getSystemPid: {
                    // No arguments follow the token for this code.
                    int result = getSystemPid();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_attachClient: {
                    String processName = data.readString();
                    attachClient(processName, data.readStrongBinder());
                    break;
                }
                case TRANSACTION_acquireProviderClient: {
                    int userId = data.readInt();
                    // userId is read before the provider info because the Proxy writes them in
                    // that order. The binder result may be null.
                    IBinder result = acquireProviderClient(userId, data.readTypedObject(ProviderInfo.CREATOR));
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
            }
            // The calls without a result.
            reply.writeNoException();
            // Reached only through a break, so the reply holds the header and nothing else.
            return true;
        }

        /**
         * Client side for a binder in another process. Every method builds its request with
         * obtain, hands it to AidlUtils.transact and recycles the reply it gets back.
         */
        private static class Proxy implements IActivityManagerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Starts each request with the interface token that Stub.onTransact checks through
             * enforceInterface.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public Intent getStartIntent(Intent intent, String resolvedType, ActivityInfo info, IBinder resultTo, String resultWho, int requestCode, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(intent, 0);
                data.writeString(resolvedType);
                data.writeTypedObject(info, 0);
                data.writeStrongBinder(resultTo);
                data.writeString(resultWho);
                data.writeInt(requestCode);
                data.writeInt(userId);
                // The finally below recycles the reply even when reading the result throws.
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getStartIntent, data);
                try {
                    return reply.readTypedObject(Intent.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<ActivityResult> getActivityResultList(IBinder token, boolean remove) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                data.writeInt(remove ? 1 : 0);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getActivityResultList, data);
                try {
                    // Returns null when the serving side sent a null list, and a new ArrayList
                    // otherwise.
                    return reply.createTypedArrayList(ActivityResult.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void onActivityCreated(IBinder record, IBinder token, int taskId) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(record);
                data.writeStrongBinder(token);
                data.writeInt(taskId);
                // Calls without a result ignore the reply and recycle it at once.
                AidlUtils.transact(remote, TRANSACTION_onActivityCreated, data).recycle();
            }

            @Override
            public void onActivityResumed(IBinder token) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                AidlUtils.transact(remote, TRANSACTION_onActivityResumed, data).recycle();
            }

            @Override
            public void onActivityDestroyed(IBinder token) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                AidlUtils.transact(remote, TRANSACTION_onActivityDestroyed, data).recycle();
            }

            @Override
            public void onFinishActivity(IBinder token, int resultCode, Intent resultData) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                data.writeInt(resultCode);
                data.writeTypedObject(resultData, 0);
                AidlUtils.transact(remote, TRANSACTION_onFinishActivity, data).recycle();
            }

            @Override
            public String getCallingPackage(IBinder token) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getCallingPackage, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ComponentName getCallingActivity(IBinder token) throws RemoteException {
                return getComponent(TRANSACTION_getCallingActivity, token);
            }

            @Override
            public ComponentName getActivityComponent(IBinder token) throws RemoteException {
                return getComponent(TRANSACTION_getActivityComponent, token);
            }

            /**
             * Shared by the two component lookups, which differ only in the code sent.
             */
            private ComponentName getComponent(int code, IBinder token) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(token);
                Parcel reply = AidlUtils.transact(remote, code, data);
                try {
                    return reply.readTypedObject(ComponentName.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public AppTaskInfo getTaskInfo(int taskId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(taskId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getTaskInfo, data);
                try {
                    return reply.readTypedObject(AppTaskInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getPidByProcessName(String processName, int uid) throws RemoteException {
                Parcel data = obtain();
                data.writeString(processName);
                data.writeInt(uid);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getPidByProcessName, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isAppInactive(String packageName, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_isAppInactive, data);
                try {
                    // Any nonzero int is read as true, matching the 1 or 0 the Stub writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setAppInactive(String packageName, boolean inactive, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeInt(inactive ? 1 : 0);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_setAppInactive, data).recycle();
            }

            @Override
            public void killApp(String packageName, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_killApp, data).recycle();
            }

            @Override
            public void killAllApps(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_killAllApps, data).recycle();
            }

            @Override
            public int getSystemPid() throws RemoteException {
                // The request carries only the interface token.
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getSystemPid, obtain());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void attachClient(String processName, IBinder client) throws RemoteException {
                Parcel data = obtain();
                data.writeString(processName);
                data.writeStrongBinder(client);
                AidlUtils.transact(remote, TRANSACTION_attachClient, data).recycle();
            }

            @Override
            public IBinder acquireProviderClient(int userId, ProviderInfo info) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                data.writeTypedObject(info, 0);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_acquireProviderClient, data);
                try {
                    // May return null when the serving side wrote a null binder.
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
