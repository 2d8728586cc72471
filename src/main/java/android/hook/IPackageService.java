/*
 * Gives sandbox package and installer-session operations a binder transport in which every method
 * shares one wire layout. Proxy.call hands the code and arguments to AidlUtils.callWithValues and
 * returns the reply's value. Stub.onTransact checks the token, reads an int count and that many
 * values into an Object array, and passes it to dispatch. Dispatch casts each slot and calls the
 * method for that code. The result goes back as a single value: null for void methods and a binder
 * for an interface result. Slots are matched by position only, so a parameter change has to be
 * made in the Proxy method and its dispatch case together.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalsatix.virtual.models.InstalledAppInfo;
import com.jalsatix.virtual.models.SessionInfo;
import com.jalsatix.virtual.models.SessionParams;

import java.util.List;

/**
 * The package service of the server: installs, queries and uninstalls sandbox packages, and keeps
 * the installer sessions. VPackageManager and VPackageInstaller are its clients. Arguments and
 * results cross as Parcel values, in the order of the method's parameters; callbacks cross as
 * binders.
 */
public interface IPackageService extends IInterface {
    int installPackage(String apkPath, int flags) throws RemoteException;

    boolean uninstallPackage(String packageName) throws RemoteException;

    InstalledAppInfo getInstalledAppInfo(String packageName, int flags) throws RemoteException;

    List<InstalledAppInfo> getInstalledInfoList(int flags) throws RemoteException;

    int[] getPackageInstalledUsers(String packageName) throws RemoteException;

    PackageInfo getPackageInfo(String packageName, int flags, int userId) throws RemoteException;

    ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) throws RemoteException;

    List<PackageInfo> getInstalledPackages(int flags, int userId) throws RemoteException;

    List<ApplicationInfo> getInstalledApplications(int flags, int userId) throws RemoteException;

    ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) throws RemoteException;

    ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) throws RemoteException;

    ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) throws RemoteException;

    ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) throws RemoteException;

    boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) throws RemoteException;

    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) throws RemoteException;

    List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags, int userId) throws RemoteException;

    List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, int userId) throws RemoteException;

    List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags, int userId) throws RemoteException;

    ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId) throws RemoteException;

    ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int userId) throws RemoteException;

    ProviderInfo resolveContentProvider(String authority, int flags, int userId) throws RemoteException;

    List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) throws RemoteException;

    int getPackageUid(String packageName, int userId) throws RemoteException;

    String[] getPackagesForUid(int uid) throws RemoteException;

    String getNameForUid(int uid) throws RemoteException;

    int getUidForSharedUser(String sharedUserName, int userId) throws RemoteException;

    int checkSignatures(String packageName1, String packageName2) throws RemoteException;

    int checkPermission(String permission, String packageName, int userId) throws RemoteException;

    PermissionInfo getPermissionInfo(String name, int flags) throws RemoteException;

    PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws RemoteException;

    int getComponentEnabledSetting(ComponentName component, int userId) throws RemoteException;

    void setComponentEnabledSetting(ComponentName component, int userId, int newState, int flags) throws RemoteException;

    void registerObserver(IBinder observer) throws RemoteException;

    void unregisterObserver(IBinder observer) throws RemoteException;

    int createSession(SessionParams params, String installerPackageName, int userId, int installerUid) throws RemoteException;

    IPackageInstallerSession openSession(int sessionId) throws RemoteException;

    SessionInfo getSessionInfo(int sessionId) throws RemoteException;

    List<SessionInfo> getAllSessions(int userId) throws RemoteException;

    List<SessionInfo> getMySessions(String installerPackageName, int userId) throws RemoteException;

    void updateSessionAppIcon(int sessionId, Bitmap appIcon) throws RemoteException;

    void updateSessionAppLabel(int sessionId, String appLabel) throws RemoteException;

    void abandonSession(int sessionId) throws RemoteException;

    void registerCallback(IPackageInstallerCallback callback, int userId) throws RemoteException;

    void unregisterCallback(IPackageInstallerCallback callback) throws RemoteException;

    void setPermissionsResult(int sessionId, boolean accepted) throws RemoteException;

    abstract class Stub extends Binder implements IPackageService {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IPackageService";
        static final int TRANSACTION_installPackage = 1;
        static final int TRANSACTION_uninstallPackage = 2;
        static final int TRANSACTION_getInstalledAppInfo = 3;
        static final int TRANSACTION_getInstalledInfoList = 4;
        static final int TRANSACTION_getPackageInstalledUsers = 5;
        static final int TRANSACTION_getPackageInfo = 6;
        static final int TRANSACTION_getApplicationInfo = 7;
        static final int TRANSACTION_getInstalledPackages = 8;
        static final int TRANSACTION_getInstalledApplications = 9;
        static final int TRANSACTION_getActivityInfo = 10;
        static final int TRANSACTION_getReceiverInfo = 11;
        static final int TRANSACTION_getServiceInfo = 12;
        static final int TRANSACTION_getProviderInfo = 13;
        static final int TRANSACTION_activitySupportsIntent = 14;
        static final int TRANSACTION_queryIntentActivities = 15;
        static final int TRANSACTION_queryIntentServices = 16;
        static final int TRANSACTION_queryIntentReceivers = 17;
        static final int TRANSACTION_queryIntentContentProviders = 18;
        static final int TRANSACTION_resolveIntent = 19;
        static final int TRANSACTION_resolveService = 20;
        static final int TRANSACTION_resolveContentProvider = 21;
        static final int TRANSACTION_queryContentProviders = 22;
        static final int TRANSACTION_getPackageUid = 23;
        static final int TRANSACTION_getPackagesForUid = 24;
        static final int TRANSACTION_getNameForUid = 25;
        static final int TRANSACTION_getUidForSharedUser = 26;
        static final int TRANSACTION_checkSignatures = 27;
        static final int TRANSACTION_checkPermission = 28;
        static final int TRANSACTION_getPermissionInfo = 29;
        static final int TRANSACTION_getPermissionGroupInfo = 30;
        static final int TRANSACTION_getComponentEnabledSetting = 31;
        static final int TRANSACTION_setComponentEnabledSetting = 32;
        static final int TRANSACTION_registerObserver = 33;
        static final int TRANSACTION_unregisterObserver = 34;
        static final int TRANSACTION_createSession = 35;
        static final int TRANSACTION_openSession = 36;
        static final int TRANSACTION_getSessionInfo = 37;
        static final int TRANSACTION_getAllSessions = 38;
        static final int TRANSACTION_getMySessions = 39;
        static final int TRANSACTION_updateSessionAppIcon = 40;
        static final int TRANSACTION_updateSessionAppLabel = 41;
        static final int TRANSACTION_abandonSession = 42;
        static final int TRANSACTION_registerCallback = 43;
        static final int TRANSACTION_unregisterCallback = 44;
        /**
         * Codes 1 to 45 follow the interface methods without gaps. The range check in onTransact
         * and the default branch of dispatch both depend on that.
         */
        static final int TRANSACTION_setPermissionsResult = 45;

        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object in its own process, so local calls skip the parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. In the server's own process this returns the service itself; elsewhere
         * a proxy wraps the binder.
         */
        public static IPackageService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPackageService ? (IPackageService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the token and argument count are read.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 45 go to Binder's handling, so after this check the default
            // branch of dispatch can only see code 45.
            if (code < TRANSACTION_installPackage || code > TRANSACTION_setPermissionsResult) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The first int after the token is the argument count, and the array is sized from it.
            // A negative count fails with NegativeArraySizeException before anything is
            // dispatched.
            Object[] a = new Object[data.readInt()];
            for (int i = 0; i < a.length; i++) {
                // readValue needs a class loader to rebuild Parcelable arguments such as
                // SessionParams, and the Stub's own loader is used. Ints, booleans and strings
                // come back boxed as Integer, Boolean and String.
                a[i] = data.readValue(Stub.class.getClassLoader());
            }
            // Any exception from dispatch, including a ClassCastException for a slot of the wrong
            // type, leaves onTransact before writeNoException runs.
            Object result = dispatch(code, a);
            reply.writeNoException();
            // An interface result, such as the session from openSession, is written as its binder
            // rather than as the object. Void methods return null, so their reply holds a null
            // value.
            reply.writeValue(result instanceof IInterface ? ((IInterface) result).asBinder() : result);
            return true;
        }

        /**
         * Maps a code to its method and casts each slot to that parameter's type. Int and boolean
         * slots are unboxed, so a null there throws NullPointerException, and too few values throw
         * ArrayIndexOutOfBoundsException. Primitive results are autoboxed for writeValue.
         */
        private Object dispatch(int code, Object[] a) throws RemoteException {
            switch (code) {
                case TRANSACTION_installPackage:
                    // installPackage takes the APK path in slot 0 and the flags in slot 1. The int
                    // it returns is boxed into the reply.
                    return installPackage((String) a[0], (int) a[1]);
                case TRANSACTION_uninstallPackage:
                    return uninstallPackage((String) a[0]);
                case TRANSACTION_getInstalledAppInfo:
                    return getInstalledAppInfo((String) a[0], (int) a[1]);
                case TRANSACTION_getInstalledInfoList:
                    return getInstalledInfoList((int) a[0]);
                case TRANSACTION_getPackageInstalledUsers:
                    // An int[] result is written by writeValue as an int array value, which the
                    // Proxy's call returns as int[].
                    return getPackageInstalledUsers((String) a[0]);
                case TRANSACTION_getPackageInfo:
                    return getPackageInfo((String) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_getApplicationInfo:
                    return getApplicationInfo((String) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_getInstalledPackages:
                    // Both slots are ints here, flags first and then user id. A swap would not
                    // fail any cast, so the order rests on the Proxy passing them the same way.
                    return getInstalledPackages((int) a[0], (int) a[1]);
                case TRANSACTION_getInstalledApplications:
                    return getInstalledApplications((int) a[0], (int) a[1]);
                case TRANSACTION_getActivityInfo:
                    // ComponentName arrives in slot 0 for the four component lookups.
                    // getActivityInfo and getReceiverInfo both return ActivityInfo but keep
                    // separate codes, 10 and 11.
                    return getActivityInfo((ComponentName) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_getReceiverInfo:
                    return getReceiverInfo((ComponentName) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_getServiceInfo:
                    return getServiceInfo((ComponentName) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_getProviderInfo:
                    return getProviderInfo((ComponentName) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_activitySupportsIntent:
                    // resolvedType in slot 2 may be null; readValue returns a null value as null
                    // and the String cast accepts it.
                    return activitySupportsIntent((ComponentName) a[0], (Intent) a[1], (String) a[2]);
                case TRANSACTION_queryIntentActivities:
                    // A List result is written by writeValue as a list of values. On the proxy
                    // side readValue rebuilds it as a new ArrayList of Parcelables.
                    return queryIntentActivities((Intent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_queryIntentServices:
                    return queryIntentServices((Intent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_queryIntentReceivers:
                    return queryIntentReceivers((Intent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_queryIntentContentProviders:
                    return queryIntentContentProviders((Intent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_resolveIntent:
                    return resolveIntent((Intent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_resolveService:
                    return resolveService((Intent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_resolveContentProvider:
                    // The authority string is slot 0, followed by flags and user id.
                    return resolveContentProvider((String) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_queryContentProviders:
                    // Slot 1 is a uid here, not a user id, and the Proxy passes process name, uid
                    // and flags in that order.
                    return queryContentProviders((String) a[0], (int) a[1], (int) a[2]);
                case TRANSACTION_getPackageUid:
                    return getPackageUid((String) a[0], (int) a[1]);
                case TRANSACTION_getPackagesForUid:
                    // A String[] result is written as a string array value and comes back to the
                    // Proxy as String[].
                    return getPackagesForUid((int) a[0]);
                case TRANSACTION_getNameForUid:
                    // A null name is sent as a null value and reaches the Proxy's caller as null.
                    return getNameForUid((int) a[0]);
                case TRANSACTION_getUidForSharedUser:
                    return getUidForSharedUser((String) a[0], (int) a[1]);
                case TRANSACTION_checkSignatures:
                    // Two package names sit in slots 0 and 1, and the int comparison result is
                    // boxed for the reply.
                    return checkSignatures((String) a[0], (String) a[1]);
                case TRANSACTION_checkPermission:
                    return checkPermission((String) a[0], (String) a[1], (int) a[2]);
                case TRANSACTION_getPermissionInfo:
                    return getPermissionInfo((String) a[0], (int) a[1]);
                case TRANSACTION_getPermissionGroupInfo:
                    return getPermissionGroupInfo((String) a[0], (int) a[1]);
                case TRANSACTION_getComponentEnabledSetting:
                    return getComponentEnabledSetting((ComponentName) a[0], (int) a[1]);
                case TRANSACTION_setComponentEnabledSetting:
                    // Void methods return null, so onTransact writes a null value and the Proxy
                    // discards it.
                    setComponentEnabledSetting((ComponentName) a[0], (int) a[1], (int) a[2], (int) a[3]);
                    return null;
                case TRANSACTION_registerObserver:
                    // The observer binder is passed to the implementation exactly as readValue
                    // returned it, with no asInterface wrapping, unlike registerCallback below.
                    registerObserver((IBinder) a[0]);
                    return null;
                case TRANSACTION_unregisterObserver:
                    unregisterObserver((IBinder) a[0]);
                    return null;
                case TRANSACTION_createSession:
                    // createSession uses four slots: params, installer package name, user id and
                    // installer uid.
                    return createSession((SessionParams) a[0], (String) a[1], (int) a[2], (int) a[3]);
                case TRANSACTION_openSession:
                    // The returned IPackageInstallerSession is an IInterface, so onTransact writes
                    // its binder rather than the object.
                    return openSession((int) a[0]);
                case TRANSACTION_getSessionInfo:
                    return getSessionInfo((int) a[0]);
                case TRANSACTION_getAllSessions:
                    return getAllSessions((int) a[0]);
                case TRANSACTION_getMySessions:
                    return getMySessions((String) a[0], (int) a[1]);
                case TRANSACTION_updateSessionAppIcon:
                    // The Bitmap in slot 1 is rebuilt on this side by readValue as a new Bitmap
                    // object.
                    updateSessionAppIcon((int) a[0], (Bitmap) a[1]);
                    return null;
                case TRANSACTION_updateSessionAppLabel:
                    updateSessionAppLabel((int) a[0], (String) a[1]);
                    return null;
                case TRANSACTION_abandonSession:
                    abandonSession((int) a[0]);
                    return null;
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder in slot 0 and is wrapped with
                    // IPackageInstallerCallback.Stub.asInterface before the call. A null binder
                    // gives a null callback.
                    registerCallback(IPackageInstallerCallback.Stub.asInterface((IBinder) a[0]), (int) a[1]);
                    return null;
                case TRANSACTION_unregisterCallback:
                    // For a remote binder, asInterface builds a new proxy on each call. The object
                    // passed here is therefore not the one passed to registerCallback, and only
                    // their asBinder() values match.
                    unregisterCallback(IPackageInstallerCallback.Stub.asInterface((IBinder) a[0]));
                    return null;
                default:
                    // Only code 45 reaches here. Slot 1 is cast to Boolean and unboxed, so any
                    // other value type fails the cast.
                    setPermissionsResult((int) a[0], (boolean) a[1]);
                    return null;
            }
        }

        /**
         * Every method forwards to call with its own code and its parameters in declaration order.
         * The return type comes from the method's own signature.
         */
        private static class Proxy implements IPackageService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends the arguments in order and returns the reply's one value. */
            private <T> T call(int code, Object... args) throws RemoteException {
                // Because of erasure, the checked cast to the method's return type happens where
                // call's result is used. A reply value of the wrong type therefore shows up there
                // as ClassCastException.
                return AidlUtils.callWithValues(remote, DESCRIPTOR, code, args);
            }

            @Override
            public int installPackage(String apkPath, int flags) throws RemoteException {
                // The int result arrives as an Integer and is unboxed here, so a null reply value
                // would throw NullPointerException.
                return call(TRANSACTION_installPackage, apkPath, flags);
            }

            @Override
            public boolean uninstallPackage(String packageName) throws RemoteException {
                // Unboxed from Boolean the same way; the Stub boxes the result of uninstallPackage
                // into the reply.
                return call(TRANSACTION_uninstallPackage, packageName);
            }

            @Override
            public InstalledAppInfo getInstalledAppInfo(String packageName, int flags) throws RemoteException {
                return call(TRANSACTION_getInstalledAppInfo, packageName, flags);
            }

            @Override
            public List<InstalledAppInfo> getInstalledInfoList(int flags) throws RemoteException {
                // Only the List itself is cast. Its elements are not checked because of erasure,
                // so a wrong element type surfaces later, where the caller reads one.
                return call(TRANSACTION_getInstalledInfoList, flags);
            }

            @Override
            public int[] getPackageInstalledUsers(String packageName) throws RemoteException {
                return call(TRANSACTION_getPackageInstalledUsers, packageName);
            }

            @Override
            public PackageInfo getPackageInfo(String packageName, int flags, int userId) throws RemoteException {
                // Flags and user id follow the package name, as slots 1 and 2 in dispatch.
                return call(TRANSACTION_getPackageInfo, packageName, flags, userId);
            }

            @Override
            public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getApplicationInfo, packageName, flags, userId);
            }

            @Override
            public List<PackageInfo> getInstalledPackages(int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getInstalledPackages, flags, userId);
            }

            @Override
            public List<ApplicationInfo> getInstalledApplications(int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getInstalledApplications, flags, userId);
            }

            @Override
            public ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getActivityInfo, component, flags, userId);
            }

            @Override
            public ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getReceiverInfo, component, flags, userId);
            }

            @Override
            public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getServiceInfo, component, flags, userId);
            }

            @Override
            public ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_getProviderInfo, component, flags, userId);
            }

            @Override
            public boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) throws RemoteException {
                return call(TRANSACTION_activitySupportsIntent, component, intent, resolvedType);
            }

            @Override
            public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) throws RemoteException {
                // Intent, resolved type, flags, user id: this slot order is shared by all four
                // queryIntent calls and both resolve calls.
                return call(TRANSACTION_queryIntentActivities, intent, resolvedType, flags, userId);
            }

            @Override
            public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_queryIntentServices, intent, resolvedType, flags, userId);
            }

            @Override
            public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_queryIntentReceivers, intent, resolvedType, flags, userId);
            }

            @Override
            public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_queryIntentContentProviders, intent, resolvedType, flags, userId);
            }

            @Override
            public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_resolveIntent, intent, resolvedType, flags, userId);
            }

            @Override
            public ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_resolveService, intent, resolvedType, flags, userId);
            }

            @Override
            public ProviderInfo resolveContentProvider(String authority, int flags, int userId) throws RemoteException {
                return call(TRANSACTION_resolveContentProvider, authority, flags, userId);
            }

            @Override
            public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) throws RemoteException {
                // The order processName, uid, flags differs from the flags-then-user order of most
                // queries, and dispatch reads the same order.
                return call(TRANSACTION_queryContentProviders, processName, uid, flags);
            }

            @Override
            public int getPackageUid(String packageName, int userId) throws RemoteException {
                return call(TRANSACTION_getPackageUid, packageName, userId);
            }

            @Override
            public String[] getPackagesForUid(int uid) throws RemoteException {
                // The String[] value from the reply is returned as is, and a null result stays
                // null.
                return call(TRANSACTION_getPackagesForUid, uid);
            }

            @Override
            public String getNameForUid(int uid) throws RemoteException {
                return call(TRANSACTION_getNameForUid, uid);
            }

            @Override
            public int getUidForSharedUser(String sharedUserName, int userId) throws RemoteException {
                // Shared user name then user id; the uid arrives boxed and is unboxed on return.
                return call(TRANSACTION_getUidForSharedUser, sharedUserName, userId);
            }

            @Override
            public int checkSignatures(String packageName1, String packageName2) throws RemoteException {
                return call(TRANSACTION_checkSignatures, packageName1, packageName2);
            }

            @Override
            public int checkPermission(String permission, String packageName, int userId) throws RemoteException {
                // Permission name first, then package name. Both are strings, so swapping them
                // would not fail a cast, and the order is kept only by matching dispatch.
                return call(TRANSACTION_checkPermission, permission, packageName, userId);
            }

            @Override
            public PermissionInfo getPermissionInfo(String name, int flags) throws RemoteException {
                return call(TRANSACTION_getPermissionInfo, name, flags);
            }

            @Override
            public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws RemoteException {
                return call(TRANSACTION_getPermissionGroupInfo, name, flags);
            }

            @Override
            public int getComponentEnabledSetting(ComponentName component, int userId) throws RemoteException {
                // The enabled state comes back as a boxed int from the getComponentEnabledSetting
                // case in dispatch.
                return call(TRANSACTION_getComponentEnabledSetting, component, userId);
            }

            @Override
            public void setComponentEnabledSetting(ComponentName component, int userId, int newState, int flags) throws RemoteException {
                // Void calls drop the reply value, which dispatch sends as null for every void
                // method.
                call(TRANSACTION_setComponentEnabledSetting, component, userId, newState, flags);
            }

            @Override
            public void registerObserver(IBinder observer) throws RemoteException {
                call(TRANSACTION_registerObserver, observer);
            }

            @Override
            public void unregisterObserver(IBinder observer) throws RemoteException {
                call(TRANSACTION_unregisterObserver, observer);
            }

            @Override
            public int createSession(SessionParams params, String installerPackageName, int userId, int installerUid) throws RemoteException {
                // The SessionParams object crosses as a Parcelable value, and the new session id
                // comes back as a boxed int.
                return call(TRANSACTION_createSession, params, installerPackageName, userId, installerUid);
            }

            @Override
            public IPackageInstallerSession openSession(int sessionId) throws RemoteException {
                // The reply value is a binder, which asInterface wraps in an
                // IPackageInstallerSession proxy; a null value gives null.
                return IPackageInstallerSession.Stub.asInterface(call(TRANSACTION_openSession, sessionId));
            }

            @Override
            public SessionInfo getSessionInfo(int sessionId) throws RemoteException {
                return call(TRANSACTION_getSessionInfo, sessionId);
            }

            @Override
            public List<SessionInfo> getAllSessions(int userId) throws RemoteException {
                // Sessions for one user come back as a list rebuilt from SessionInfo Parcelables.
                // Its element types go unchecked, as for other list results.
                return call(TRANSACTION_getAllSessions, userId);
            }

            @Override
            public List<SessionInfo> getMySessions(String installerPackageName, int userId) throws RemoteException {
                // The installer package name goes before the user id, matching slots 0 and 1 of
                // getMySessions in dispatch.
                return call(TRANSACTION_getMySessions, installerPackageName, userId);
            }

            @Override
            public void updateSessionAppIcon(int sessionId, Bitmap appIcon) throws RemoteException {
                // Bitmap is a Parcelable, so the icon travels in the value stream like any other
                // argument; a null icon is sent as a null value.
                call(TRANSACTION_updateSessionAppIcon, sessionId, appIcon);
            }

            @Override
            public void updateSessionAppLabel(int sessionId, String appLabel) throws RemoteException {
                // The label is a plain string value, and null crosses as null.
                call(TRANSACTION_updateSessionAppLabel, sessionId, appLabel);
            }

            @Override
            public void abandonSession(int sessionId) throws RemoteException {
                // Only the session id is sent, and the null value in the reply is dropped.
                call(TRANSACTION_abandonSession, sessionId);
            }

            @Override
            public void registerCallback(IPackageInstallerCallback callback, int userId) throws RemoteException {
                // The callback is passed as the interface object, while dispatch casts slot 0 to
                // IBinder. Whatever callWithValues writes for it therefore has to read back as a
                // binder.
                call(TRANSACTION_registerCallback, callback, userId);
            }

            @Override
            public void unregisterCallback(IPackageInstallerCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }

            @Override
            public void setPermissionsResult(int sessionId, boolean accepted) throws RemoteException {
                // The boolean goes as a value that dispatch unboxes from Boolean in slot 1.
                call(TRANSACTION_setPermissionsResult, sessionId, accepted);
            }
        }
    }
}
