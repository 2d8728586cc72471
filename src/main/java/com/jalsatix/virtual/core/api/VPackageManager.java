/*
 * Each public method that calls the package service catches RemoteException, logs a warning and
 * returns a neutral answer instead of throwing. On failure a single object comes back null, a list
 * comes back empty, and a uid comes back -1. Where a status int is expected, the framework's
 * failed, denied, unknown-package or default code is returned. The binder comes from
 * ISandboxManager.getRemoteService and is typed by toServiceInterface; getService is shared with
 * VPackageInstaller, which does not catch. The isAppInstalled helpers are built on these wrappers,
 * so a lost connection makes them report false.
 */
package com.jalsatix.virtual.core.api;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hook.IPackageService;
import android.hook.Lazy;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.core.callbacks.PackageObserver;
import com.jalsatix.virtual.models.InstalledAppInfo;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.Collections;
import java.util.List;

/**
 * Client of the server's package service: installs, queries and uninstalls the sandbox's
 * packages. A call that cannot reach the server answers as for an unknown package.
 */
public class VPackageManager extends ISandboxManager {
    /**
     * Tag for the SLog warnings written whenever a remote call fails.
     */
    private static final String TAG = "VPackageManager";
    /**
     * get() returns the instance this holder supplies, created through the public constructor.
     */
    private static final Lazy<VPackageManager> INSTANCE = new Lazy<>(VPackageManager::new);

    /**
     * Names IPackageService as the interface this manager talks to. The constructor is public, so
     * code can also make an instance separate from the one get() returns.
     */
    public VPackageManager() {
        super(IPackageService.class);
    }

    public static VPackageManager get() {
        return INSTANCE.get();
    }

    /**
     * Turns the raw binder into the typed proxy that getService casts. Returning anything other
     * than an IPackageService would make that cast throw ClassCastException.
     */
    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return IPackageService.Stub.asInterface(service);
    }

    /**
     * Package-private so VPackageInstaller uses the same connection. Unlike the public methods
     * here, it lets RemoteException through.
     */
    IPackageService getService() throws RemoteException {
        return (IPackageService) getRemoteService();
    }

    /**
     * Returns a fresh wrapper each time. It holds only this manager, so callers may keep it or
     * drop it freely.
     */
    public VPackageInstaller getPackageInstaller() {
        return new VPackageInstaller(this);
    }

    /**
     * Queries with flags 0. The result is true only when the service returns an info object, and
     * false also when the call fails, because getInstalledAppInfo then gives null.
     */
    public boolean isAppInstalled(String packageName) {
        return getInstalledAppInfo(packageName, 0) != null;
    }

    /**
     * A uid counts as installed when the service knows a name for it. A failed call gives null and
     * so false.
     */
    public boolean isAppInstalled(int uid) {
        return getNameForUid(uid) != null;
    }

    /**
     * Any negative uid means not installed. The -1 returned on a failed call also lands here as
     * false; for example, 10057 gives true and -1 gives false.
     */
    public boolean isAppInstalledAsUser(String packageName, int userId) {
        return getPackageUid(packageName, userId) >= 0;
    }

    /**
     * Whether the sandbox app may do op under the permission: it must hold it.
     */
    public boolean handlePermission(String permission, String op, String packageName, int userId) {
        // op and userId play no part in the answer. A failed remote check comes back as
        // PERMISSION_DENIED, which makes this false.
        return checkPermission(permission, packageName, userId) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean uninstallPackage(String packageName) {
        try {
            // false both when the server refuses and when it cannot be reached, so the caller
            // cannot tell these apart from the result.
            return getService().uninstallPackage(packageName);
        } catch (RemoteException e) {
            SLog.w(TAG, "uninstallPackage:%s", e);
            return false;
        }
    }

    public void registerObserver(PackageObserver observer) {
        try {
            // Only the observer's binder crosses to the server, letting it call back into this
            // process. Failures are only logged, so the caller is not told that registration did
            // not happen.
            getService().registerObserver(observer.asBinder());
        } catch (RemoteException e) {
            SLog.w(TAG, "registerObserver:%s", e);
        }
    }

    public void unregisterObserver(PackageObserver observer) {
        try {
            // Sends observer.asBinder() again, so the same observer object that was registered
            // must be passed to undo it.
            getService().unregisterObserver(observer.asBinder());
        } catch (RemoteException e) {
            SLog.w(TAG, "unregisterObserver:%s", e);
        }
    }

    /**
     * Returns the server's install status code. When the server cannot be reached, the caller gets
     * INSTALL_FAILED_INTERNAL_ERROR, a negative code, rather than an exception.
     */
    public int installPackage(String apkPath, int flags) {
        try {
            return getService().installPackage(apkPath, flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "installPackage:%s", e);
            return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
        }
    }

    public InstalledAppInfo getInstalledAppInfo(String packageName, int flags) {
        try {
            return getService().getInstalledAppInfo(packageName, flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "getInstalledAppInfo:%s", e);
            return null;
        }
    }

    /**
     * On failure this returns Collections.emptyList(), which is immutable, so callers must not add
     * to the result. The same holds for every list returned on failure in this class.
     */
    public List<InstalledAppInfo> getInstalledInfoList(int flags) {
        try {
            return getService().getInstalledInfoList(flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "getInstalledInfoList:%s", e);
            return Collections.emptyList();
        }
    }

    /**
     * On a failed call this gives an empty array rather than null, unlike getPackagesForUid.
     */
    public int[] getPackageInstalledUsers(String packageName) {
        try {
            return getService().getPackageInstalledUsers(packageName);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPackageInstalledUsers:%s", e);
            return new int[0];
        }
    }

    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        try {
            return getService().getPackageInfo(packageName, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPackageInfo:%s", e);
            return null;
        }
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        try {
            return getService().getApplicationInfo(packageName, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getApplicationInfo:%s", e);
            return null;
        }
    }

    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        try {
            return getService().getInstalledPackages(flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getInstalledPackages:%s", e);
            return Collections.emptyList();
        }
    }

    public List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
        try {
            return getService().getInstalledApplications(flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getInstalledApplications:%s", e);
            return Collections.emptyList();
        }
    }

    public ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) {
        try {
            return getService().getActivityInfo(component, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getActivityInfo:%s", e);
            return null;
        }
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) {
        try {
            return getService().getReceiverInfo(component, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getReceiverInfo:%s", e);
            return null;
        }
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) {
        try {
            return getService().getServiceInfo(component, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getServiceInfo:%s", e);
            return null;
        }
    }

    public ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) {
        try {
            return getService().getProviderInfo(component, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getProviderInfo:%s", e);
            return null;
        }
    }

    /**
     * A failed call returns false, which means the component is treated as not handling the
     * intent.
     */
    public boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) {
        try {
            return getService().activitySupportsIntent(component, intent, resolvedType);
        } catch (RemoteException e) {
            SLog.w(TAG, "activitySupportsIntent:%s", e);
            return false;
        }
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) {
        try {
            return getService().queryIntentActivities(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "queryIntentActivities:%s", e);
            return Collections.emptyList();
        }
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags, int userId) {
        try {
            return getService().queryIntentServices(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "queryIntentServices:%s", e);
            return Collections.emptyList();
        }
    }

    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, int userId) {
        try {
            return getService().queryIntentReceivers(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "queryIntentReceivers:%s", e);
            return Collections.emptyList();
        }
    }

    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags, int userId) {
        try {
            return getService().queryIntentContentProviders(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "queryIntentContentProviders:%s", e);
            return Collections.emptyList();
        }
    }

    /**
     * null on failure, the same answer as when nothing matches the intent.
     */
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId) {
        try {
            return getService().resolveIntent(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "resolveIntent:%s", e);
            return null;
        }
    }

    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int userId) {
        try {
            return getService().resolveService(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "resolveService:%s", e);
            return null;
        }
    }

    public ProviderInfo resolveContentProvider(String authority, int flags, int userId) {
        try {
            return getService().resolveContentProvider(authority, flags, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "resolveContentProvider:%s", e);
            return null;
        }
    }

    public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        try {
            return getService().queryContentProviders(processName, uid, flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "queryContentProviders:%s", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns -1 on a failed call; isAppInstalledAsUser relies on that negative value to report
     * false.
     */
    public int getPackageUid(String packageName, int userId) {
        try {
            return getService().getPackageUid(packageName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPackageUid:%s", e);
            return -1;
        }
    }

    /**
     * Unlike getPackageInstalledUsers, this returns null on failure, so callers must check for
     * null before using the array.
     */
    public String[] getPackagesForUid(int uid) {
        try {
            return getService().getPackagesForUid(uid);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPackagesForUid:%s", e);
            return null;
        }
    }

    public String getNameForUid(int uid) {
        try {
            return getService().getNameForUid(uid);
        } catch (RemoteException e) {
            SLog.w(TAG, "getNameForUid:%s", e);
            return null;
        }
    }

    /**
     * -1 on failure, the same fallback as getPackageUid.
     */
    public int getUidForSharedUser(String sharedUserName, int userId) {
        try {
            return getService().getUidForSharedUser(sharedUserName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getUidForSharedUser:%s", e);
            return -1;
        }
    }

    /**
     * On failure this returns SIGNATURE_UNKNOWN_PACKAGE, so a failed call is never taken for a
     * signature match.
     */
    public int checkSignatures(String packageName1, String packageName2) {
        try {
            return getService().checkSignatures(packageName1, packageName2);
        } catch (RemoteException e) {
            SLog.w(TAG, "checkSignatures:%s", e);
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
    }

    /**
     * On failure this returns PERMISSION_DENIED, and handlePermission builds its answer on that.
     */
    public int checkPermission(String permission, String packageName, int userId) {
        try {
            return getService().checkPermission(permission, packageName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "checkPermission:%s", e);
            return PackageManager.PERMISSION_DENIED;
        }
    }

    public PermissionInfo getPermissionInfo(String name, int flags) {
        try {
            return getService().getPermissionInfo(name, flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPermissionInfo:%s", e);
            return null;
        }
    }

    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        try {
            return getService().getPermissionGroupInfo(name, flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "getPermissionGroupInfo:%s", e);
            return null;
        }
    }

    /**
     * On failure this returns COMPONENT_ENABLED_STATE_DEFAULT, the framework value meaning the
     * manifest's own enabled state applies.
     */
    public int getComponentEnabledSetting(ComponentName component, int userId) {
        try {
            return getService().getComponentEnabledSetting(component, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "getComponentEnabledSetting:%s", e);
            return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        }
    }

    /**
     * The arguments are passed to the service unchanged and in this order: component, userId,
     * newState, flags. A failure is only logged, so the caller gets no sign that the setting may
     * not have changed.
     */
    public void setComponentEnabledSetting(ComponentName component, int userId, int newState, int flags) {
        try {
            getService().setComponentEnabledSetting(component, userId, newState, flags);
        } catch (RemoteException e) {
            SLog.w(TAG, "setComponentEnabledSetting:%s", e);
        }
    }
}
