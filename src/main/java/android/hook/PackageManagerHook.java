/*
 * Intercepts calls on the system package-manager binder interface so that an app running in the
 * sandbox sees the sandbox's virtual package registry, either merged with the real one or in its
 * place. registerHooks binds each binder method name to a MethodInvoker. Many invokers ask
 * VPackageManager first and fall back to the real call through method.invoke, passing real results
 * through isVisible so that hidden outside packages drop out. inject places the proxy in
 * ActivityThreadFields.sPackageManager, turns off client-side package caches on newer releases and
 * registers the proxy binder as the "package" service, and isBad reports when that installed
 * reference has been replaced. The package-installer and ART-manager interfaces that the system
 * returns are wrapped in turn, so their calls are redirected as well.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.VersionedPackage;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.core.SandboxConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageInstaller;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.SessionInfo;
import com.jalsatix.virtual.models.SessionParams;
import com.jalsatix.virtual.tool.InvocationHandlerEx;
import com.jalsatix.virtual.tool.compat.BinderCompat;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Proxy for the binder interface named by PACKAGE_MANAGER_INTERFACE, registered under the
 * PACKAGE_SERVICE name. Handlers are static and take the real binder object as their first
 * argument, so they keep no per-instance state. The one shared mutable field is the static
 * cachesDisabled.
 */
public final class PackageManagerHook extends BinderInterfaceProxy {
    private final static String PACKAGE_SERVICE = "package";
    /**
     * Static and shared by all instances. It is set to true only in inject, and only after both
     * cache-disabling calls succeed on R and later. It is never reset here.
     */
    private static boolean cachesDisabled;
    private final static String PACKAGE_MANAGER_INTERFACE = "android.content.pm.IPackageManager";
    /**
     * When this bit is set in the flags of a package-info query, resolvePackageInfo skips the
     * sandbox lookup and lets the system answer.
     */
    private final static int FLAG_HIDDEN_PACKAGE = 0x00200000;
    /**
     * On Q and later, resolvePackageInfo clears this bit before querying the sandbox, so
     * VPackageManager never sees it.
     */
    private final static int FLAG_PRIVATE_QUERY = 0x00400000;

    /**
     * Runs ArgFixer.sanitizePackageAt on index 1 and then forwards the same args array, so any
     * value rewritten in the array is what the real service receives. Registered for
     * shouldShowRequestPermissionRationale.
     */
    protected final MethodInvoker permissionRationaleHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageAt(args, 1);
            return method.invoke(who, args);
        }
    };

    /**
     * Only interfaces that HwPackageManagerHook supports are wrapped. If the call throws, the error is
     * swallowed and null is returned.
     */
    private final MethodInvoker hwInnerServiceHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            Object o = null;
            try {
                // If invoke throws, o is still null and the caller gets null. If the wrapping
                // throws after invoke succeeded, o holds the unwrapped real result, which is then
                // returned.
                o = method.invoke(who, args);
                if (o != null && o instanceof IInterface &&
                        HwPackageManagerHook.isHwInterface((IInterface) o))
                    return new HwPackageManagerHook((IInterface) o).getProxyInterface();
            } catch (Throwable ignored) {

            }
            return o;
        }
    };

    /**
     * Applies ArgFixer.sanitizePackageArgs to the whole array before forwarding. Registered only
     * for getAppMetadataFd on U and later.
     */
    private final MethodInvoker appMetadataHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            return method.invoke(who, args);
        }
    };

    /**
     * Sanitizes package arguments starting from index 1 and leaves index 0 as it is. Shared by
     * getProperty on S and later and by getPropertyAsUser on U and later.
     */
    private final MethodInvoker propertyHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgsAt(args, 1);
            return method.invoke(who, args);
        }
    };

    /**
     * Sanitizes package arguments from index 1 and then any user-id arguments, in that order,
     * before the real call. Registered for getLaunchIntentSenderForPackage on T and later.
     */
    protected final MethodInvoker launchIntentSenderHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgsAt(args, 1);
            ArgFixer.sanitizeUserIdArgs(args);
            return method.invoke(who, args);
        }
    };

    /**
     * Sanitizes every package argument and then the user-id arguments before forwarding. Used for
     * getSharedLibraries on O and later.
     */
    protected final MethodInvoker sharedLibrariesHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            ArgFixer.sanitizeUserIdArgs(args);
            return method.invoke(who, args);
        }
    };

    /**
     * Runs the same two sanitizing steps as sharedLibrariesHook. Used for
     * getDeclaredSharedLibraries on Pie and later.
     */
    protected final MethodInvoker declaredLibrariesHook = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            ArgFixer.sanitizeUserIdArgs(args);
            return method.invoke(who, args);
        }
    };

    /**
     * Each lambda field below adapts a static handler to the MethodInvoker shape, so registerHooks
     * can bind method names to fields. Several fields hold shared canned invokers such as
     * returnFalse or returnDefault instead of a handler.
     */
    protected final MethodInvoker freeStorageHook = (who, method, args) -> freeStorage(who, method, args);
    protected final MethodInvoker freeStorageNotifyHook = (who, method, args) -> freeStorageAndNotify(who, method, args);
    protected final MethodInvoker checkStartableHook = (who, method, args) -> checkPackageStartable(who, method, args);
    protected final MethodInvoker uidSharedUserHook = (who, method, args) -> getUidForSharedUser(who, method, args);
    protected final MethodInvoker canForwardHook = (who, method, args) -> canForwardTo(who, method, args);
    protected final MethodInvoker packageAvailableHook = (who, method, args) -> isPackageAvailable(who, method, args);
    protected final MethodInvoker installerPackageHook = (who, method, args) -> getInstallerPackageName(who, method, args);
    protected final MethodInvoker componentEnabledHook = (who, method, args) -> getComponentEnabledSetting(who, method, args);
    protected final MethodInvoker removePreferredHook = (who, method, args) -> removePackageFromPreferred(who, method, args);
    protected final MethodInvoker serviceInfoHook = (who, method, args) -> getServiceInfo(who, method, args);
    protected final MethodInvoker packageUidHook = (who, method, args) -> getPackageUid(who, method, args);
    protected final MethodInvoker activityInfoHook = (who, method, args) -> getActivityInfo(who, method, args);
    /**
     * The same invoker object as packageUidHook. It is registered for getPackageUidEtc, so that
     * call takes the same args[0] package-name path.
     */
    protected final MethodInvoker packageUidAliasHook = packageUidHook;
    protected final MethodInvoker packageInstallerHook = (who, method, args) -> getPackageInstaller(who, method, args);
    protected final MethodInvoker packageGidsHook = (who, method, args) -> getPackageGids(who, method, args);
    protected final MethodInvoker resolveProviderHook = (who, method, args) -> resolveContentProvider(who, method, args);
    protected final MethodInvoker queryServicesHook = (who, method, args) -> queryIntentServices(who, method, args);
    protected final MethodInvoker permissionsHook = (who, method, args) -> getPermissions(who, method, args);
    /**
     * isPackageForzen is answered false without ever reaching the system.
     */
    protected final MethodInvoker packageFrozenHook = returnFalse;
    protected final MethodInvoker queryActivityOptionsHook = (who, method, args) -> queryIntentActivityOptions(who, method, args);
    protected final MethodInvoker queryActivitiesHook = (who, method, args) -> queryIntentActivities(who, method, args);
    protected final MethodInvoker resolveServiceHook = (who, method, args) -> resolveService(who, method, args);
    protected final MethodInvoker permissionGroupHook = (who, method, args) -> getPermissionGroupInfo(who, method, args);
    protected final MethodInvoker permissionHook = (who, method, args) -> getPermissionInfo(who, method, args);
    protected final MethodInvoker packageInfoVersionedHook = (who, method, args) -> getPackageInfoVersioned(who, method, args);
    protected final MethodInvoker packageInfoHook = (who, method, args) -> getPackageInfo(who, method, args);
    protected final MethodInvoker cacheFilesHook = (who, method, args) -> deleteApplicationCacheFiles(who, method, args);
    protected final MethodInvoker appEnabledHook = (who, method, args) -> getApplicationEnabledSetting(who, method, args);
    protected final MethodInvoker canInstallHook = (who, method, args) -> canRequestPackageInstalls(who, method, args);
    /**
     * addPackageToPreferred gets the default answer from returnDefault, and the real preferred
     * list is never changed.
     */
    protected final MethodInvoker addPreferredHook = returnDefault;
    protected final MethodInvoker checkPermissionHook = (who, method, args) -> checkPermission(who, method, args);
    protected final MethodInvoker packagesForUidHook = (who, method, args) -> getPackagesForUid(who, method, args);
    protected final MethodInvoker persistentAppsHook = (who, method, args) -> getPersistentApplications(who, method, args);
    protected final MethodInvoker queryProvidersHook = (who, method, args) -> queryContentProviders(who, method, args);
    /**
     * Shares the queryContentProviders handler, so querySliceContentProviders must also carry a
     * String at index 0, an int at index 1 and flags at index 2.
     */
    protected final MethodInvoker querySliceProvidersHook = queryProvidersHook;
    /**
     * setApplicationEnabledSetting is absorbed through returnDefault and never reaches the system.
     */
    protected final MethodInvoker appEnabledSetHook = returnDefault;
    protected final MethodInvoker checkSignaturesHook = (who, method, args) -> checkSignatures(who, method, args);
    protected final MethodInvoker checkUidSignaturesHook = (who, method, args) -> checkUidSignatures(who, method, args);
    protected final MethodInvoker nameForUidHook = (who, method, args) -> getNameForUid(who, method, args);
    protected final MethodInvoker deletePackageHook = (who, method, args) -> deletePackage(who, method, args);
    protected final MethodInvoker activitySupportsHook = (who, method, args) -> activitySupportsIntent(who, method, args);
    protected final MethodInvoker resolveIntentHook = (who, method, args) -> resolveIntent(who, method, args);
    protected final MethodInvoker applicationInfoHook = (who, method, args) -> getApplicationInfo(who, method, args);
    protected final MethodInvoker targetSdkHook = (who, method, args) -> getTargetSdkVersion(who, method, args);
    protected final MethodInvoker providerInfoHook = (who, method, args) -> getProviderInfo(who, method, args);
    protected final MethodInvoker setComponentEnabledHook = (who, method, args) -> setComponentEnabledSetting(who, method, args);
    protected final MethodInvoker setComponentsHook = (who, method, args) -> setComponentEnabledSettings(who, method, args);
    protected final MethodInvoker installedApplicationsHook = (who, method, args) -> getInstalledApplications(who, method, args);
    protected final MethodInvoker installedPackagesHook = (who, method, args) -> getInstalledPackages(who, method, args);
    protected final MethodInvoker queryReceiversHook = (who, method, args) -> queryIntentReceivers(who, method, args);
    protected final MethodInvoker receiverInfoHook = (who, method, args) -> getReceiverInfo(who, method, args);
    protected final MethodInvoker permissionFlagsHook = (who, method, args) -> getPermissionFlags(who, method, args);
    protected final MethodInvoker queryProvidersIntentHook = (who, method, args) -> queryIntentContentProviders(who, method, args);
    protected final MethodInvoker installSourceInfoHook = (who, method, args) -> getInstallSourceInfo(who, method, args);
    protected final MethodInvoker artManagerHook = (who, method, args) -> getArtManager(who, method, args);
    /** Package-then-user methods: a sandbox package and its user become the host's. */
    protected final MethodInvoker packageScopedHook = sanitizePackageThenUserId;
    /** Methods whose last int is the user id. */
    protected final MethodInvoker userScopedHook = sanitizeLastUserId;
    /**
     * getPreferredActivities only has its package argument sanitized before it is forwarded.
     */
    protected final MethodInvoker preferredActivitiesHook = sanitizePackage;
    protected final MethodInvoker splashScreenThemeHook = sanitizePackageThenUserId;
    protected final MethodInvoker packageQueryHook = sanitizePackageThenUserId;

    /**
     * Passes the interface descriptor and the service name to BinderInterfaceProxy, which uses
     * them to find and proxy the real package binder.
     */
    public PackageManagerHook() {
        super(PACKAGE_MANAGER_INTERFACE, PACKAGE_SERVICE);
    }

    /**
     * Reads flags through getFlagsCompat at index 1 but takes the user from
     * UserHandleCompat.myUserId rather than from the arguments. The outcome depends on the code
     * that resolvePackageInfo returns.
     */
    private static Object getPackageInfo(Object proxy, Method method, Object[] args) throws Throwable {
        String targetPkg = (String) args[0];
        int flags = getFlagsCompat(args, 1);
        int userId = UserHandleCompat.myUserId();

        ProxyResult<PackageInfo> result = resolvePackageInfo(targetPkg, flags, userId);
        // Code 0 forwards the real result without isVisible filtering, for example for a null name
        // or when FLAG_HIDDEN_PACKAGE is set.
        if (result.getCode() == 0) {
            return method.invoke(proxy, args);
        } else if (result.getCode() == 2) {
            // Code 2 returns the sandbox's PackageInfo as it is, and the system is not called at
            // all.
            return result.getValue();
        } else {
            // Any other code asks the system and keeps the answer only when isVisible accepts its
            // application.
            PackageInfo info = (PackageInfo) method.invoke(proxy, args);
            if (info != null && isVisible(null, info.applicationInfo)) {
                return info;
            } else {
                return null;
            }
        }
    }

    /**
     * Unlike getPackageInfo, the user comes from args[2]. A null VersionedPackage yields null
     * without calling the system.
     */
    private static Object getPackageInfoVersioned(Object proxy, Method method, Object[] args) throws Throwable {
        VersionedPackage pkg = (VersionedPackage) args[0];
        if (pkg != null) {
            String targetPkg = pkg.getPackageName();
            int targetVer = pkg.getVersionCode();
            int flags = getFlagsCompat(args, 1);
            int userId = (int) args[2];

            ProxyResult<PackageInfo> result = resolvePackageInfo(targetPkg, flags, userId);
            if (result.getCode() == 0) {
                return method.invoke(proxy, args);
            } else if (result.getCode() == 2) {
                // A positive requested version must match exactly. For example, asking for version
                // 5 while the sandbox holds 7 returns null. A version of 0 or below accepts any
                // version.
                if (targetVer > 0 && result.getValue().versionCode != targetVer) {
                    return null;
                } else {
                    return result.getValue();
                }
            } else {
                // The same version check is applied to the real answer before visibility. A
                // mismatch returns null even when the package is visible.
                PackageInfo info = (PackageInfo) method.invoke(proxy, args);
                if (info != null) {
                    if (targetVer > 0 && info.versionCode != targetVer)
                        return null;

                    if (isVisible(null, info.applicationInfo))
                        return info;
                }
            }
        }
        return null;
    }

    /**
     * Flags are read from the last argument, whatever the argument count. A sandbox permission
     * wins, and otherwise the system answer is returned unfiltered.
     */
    private static Object getPermissionInfo(Object proxy, Method method, Object[] args) throws Throwable {
        String name = (String) args[0];
        int flags = (int) args[args.length - 1];

        PermissionInfo info = VPackageManager.get().getPermissionInfo(name, flags);
        if (info != null)
            return info;

        return method.invoke(proxy, args);
    }

    /**
     * Looks up the group in the sandbox with flags from args[1]. If the sandbox has nothing, the
     * real answer is returned without any visibility check.
     */
    private static Object getPermissionGroupInfo(Object proxy, Method method, Object[] args) throws Throwable {
        String name = (String) args[0];
        int flags = (int) args[1];

        PermissionGroupInfo info = VPackageManager.get().getPermissionGroupInfo(name, flags);
        if (info != null)
            return info;

        return method.invoke(proxy, args);
    }

    /**
     * The sandbox resolution wins. Otherwise the real ResolveInfo is kept only when the
     * application of its serviceInfo is visible for this intent, and the result is null when it is
     * not.
     */
    private static Object resolveService(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[0];
        String resolvedType = (String) args[1];
        int flags = getFlagsCompat(args, 2);
        int userId = UserHandleCompat.myUserId();

        ResolveInfo info = VPackageManager.get().resolveService(intent, resolvedType, flags, userId);
        if (info != null) {
            return info;
        } else {
            info = (ResolveInfo) method.invoke(proxy, args);
            if (info != null && isVisible(intent, info.serviceInfo.applicationInfo))
                return info;
        }
        return null;
    }

    /**
     * Intents aimed at the host or a plugin package go straight to the system. For any other
     * intent, sandbox matches are combined with the visible real matches.
     */
    private static Object queryIntentActivities(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[0];
        if (SandboxConfig.isHostOrPluginPackageName(intent.getPackage()))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 2);
        // Records whether the binder method returns a parcel-list wrapper instead of a plain List,
        // so the answer can be read and rebuilt in the same shape.
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int userId = UserHandleCompat.myUserId();

        List<ResolveInfo> extraList = VPackageManager.get()
                .queryIntentActivities(intent, (String) args[1], flags, userId);
        // For intents that useVirtualResultsOnly accepts, only sandbox matches are returned and
        // the system is never queried.
        if (intent != null && useVirtualResultsOnly(intent)) {
            if (isListMethod)
                return ParcelListHelper.newListInstance(method.getReturnType(), extraList);
            else
                return extraList;
        }

        List<ResolveInfo> resultList = new ArrayList<>();
        Object result = method.invoke(proxy, args);
        if (result != null) {
            List<ResolveInfo> variantList = isListMethod ? ParcelListHelper.getListFrom(result) : (List<ResolveInfo>) result;
            if (variantList != null) {
                // Removes null entries, entries with no activityInfo, and entries whose
                // application isVisible rejects for this intent.
                for (Iterator<ResolveInfo> iterator = variantList.iterator(); iterator.hasNext(); ) {
                    ResolveInfo ri = iterator.next();
                    if (ri != null && ri.activityInfo != null &&
                            isVisible(intent, ri.activityInfo.applicationInfo)) {
                        continue;
                    }
                    iterator.remove();
                }
                resultList.addAll(variantList);
            }
        }

        // Visible real matches come first and sandbox matches after them. For example, real [A
        // visible, B hidden] with sandbox [C] gives [A, C].
        resultList.addAll(extraList);

        if (isListMethod)
            result = ParcelListHelper.newListInstance(method.getReturnType(), resultList);
        else
            result = resultList;

        return result;
    }

    /**
     * Follows the same flow as queryIntentActivities, but the intent, resolved type and flags are
     * at indexes 3, 4 and 5 because of the leading arguments of the options variant.
     */
    private static Object queryIntentActivityOptions(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[3];
        String resolvedType = (String) args[4];
        if (SandboxConfig.isHostOrPluginPackageName(intent.getPackage()))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 5);
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int userId = UserHandleCompat.myUserId();

        List<ResolveInfo> extraList = VPackageManager.get()
                .queryIntentActivities(intent, resolvedType, flags, userId);
        if (intent != null && useVirtualResultsOnly(intent)) {
            if (isListMethod)
                return ParcelListHelper.newListInstance(method.getReturnType(), extraList);
            else
                return extraList;
        }

        List<ResolveInfo> resultList = new ArrayList<>();
        Object result = method.invoke(proxy, args);
        if (result != null) {
            List<ResolveInfo> variantList = isListMethod ? ParcelListHelper.getListFrom(result) : (List<ResolveInfo>) result;
            if (variantList != null) {
                for (Iterator<ResolveInfo> iterator = variantList.iterator(); iterator.hasNext(); ) {
                    ResolveInfo ri = iterator.next();
                    if (ri != null && ri.activityInfo != null &&
                            isVisible(intent, ri.activityInfo.applicationInfo)) {
                        continue;
                    }
                    iterator.remove();
                }
                resultList.addAll(variantList);
            }
        }

        resultList.addAll(extraList);

        if (isListMethod)
            result = ParcelListHelper.newListInstance(method.getReturnType(), resultList);
        else
            result = resultList;

        return result;
    }

    /**
     * Forwards unchanged. Registering it only routes getPermissions through this class.
     */
    private static Object getPermissions(Object proxy, Method method, Object[] args) throws Throwable {
        return method.invoke(proxy, args);
    }

    /**
     * Returns sandbox services first, followed by the real services that are visible for the
     * intent. There is no sandbox-only short cut here.
     */
    private static Object queryIntentServices(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[0];
        if (SandboxConfig.isHostOrPluginPackageName(intent.getPackage()))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 2);
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int userId = UserHandleCompat.myUserId();

        // For this single action string the intent is pinned to the current app's package. This
        // changes the caller's Intent object, and both the sandbox query and the real query see
        // the change.
        if ("cn.jpush.android.intent.DaemonService".equals(intent.getAction())) {
            intent.setPackage(getAppPackage());
        }

        List<ResolveInfo> extraList = VPackageManager.get()
                .queryIntentServices(intent, (String) args[1], flags, userId);

        // The real call runs after the sandbox query, so it receives the intent as modified above.
        Object result = method.invoke(proxy, args);
        if (result != null) {
            List<ResolveInfo> variantList = isListMethod ? ParcelListHelper.getListFrom(result) : (List<ResolveInfo>) result;
            if (variantList != null) {
                for (Iterator<ResolveInfo> iterator = variantList.iterator(); iterator.hasNext(); ) {
                    ResolveInfo ri = iterator.next();
                    if (ri != null && ri.serviceInfo != null &&
                            isVisible(intent, ri.serviceInfo.applicationInfo)) {
                        continue;
                    }
                    iterator.remove();
                }
                extraList.addAll(variantList);
            }
        }

        if (isListMethod)
            result = ParcelListHelper.newListInstance(method.getReturnType(), extraList);
        else
            result = extraList;

        return result;
    }

    /**
     * A sandbox provider is returned only when it is enabled. A disabled one gives null without
     * the system being asked.
     */
    private static Object resolveContentProvider(Object proxy, Method method, Object[] args) throws Throwable {
        String auth = (String) args[0];
        int flags = getFlagsCompat(args, 1);
        int userId = UserHandleCompat.myUserId();

        ProviderInfo info = VPackageManager.get().resolveContentProvider(auth, flags, userId);
        if (info == null) {
            // Used only when the sandbox has no provider for the authority. A missing or invisible
            // real provider becomes null.
            info = (ProviderInfo) method.invoke(proxy, args);
            if (info == null || !isVisible(null, info.applicationInfo)) {
                info = null;
            }
        } else {
            if (!info.enabled) {
                info = null;
            }
        }
        return info;
    }

    /**
     * Treats the first String argument as the package name. An invisible package gets null, and
     * calls with no String argument are forwarded unchanged.
     */
    private static Object getPackageGids(Object proxy, Method method, Object[] args) throws Throwable {
        int packageNameIdx = ArgFinder.indexOfFirst(args, String.class);
        if (packageNameIdx >= 0) {
            String packageName = (String) args[packageNameIdx];
            if (!isVisible(null, packageName))
                return null;
        }
        return method.invoke(proxy, args);
    }

    /**
     * The real installer interface is wrapped with the current app's package and uid. The uid
     * fills the parameter named userId, which createSession passes on as its last argument.
     */
    private static Object getPackageInstaller(Object proxy, Method method, Object[] args) throws Throwable {
        return createPackageInstallerProxy((IInterface) method.invoke(proxy, args), getAppPackage(), getAppUid());
    }

    /**
     * Host and plugin components are resolved by the system. For other components the sandbox is
     * asked first, and a real answer is kept only when its application is visible.
     */
    private static Object getActivityInfo(Object proxy, Method method, Object[] args) throws Throwable {
        ComponentName name = (ComponentName) args[0];
        if (SandboxConfig.isHostOrPluginPackageName(name.getPackageName()))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 1);
        int userId = UserHandleCompat.myUserId();

        ActivityInfo info = VPackageManager.get().getActivityInfo(name, flags, userId);
        if (info == null) {
            info = (ActivityInfo) method.invoke(proxy, args);
            if (info != null && isVisible(null, info.applicationInfo))
                return info;
            else
                return null;
        }
        return info;
    }

    /**
     * Any package installed in the sandbox maps to the current app's own uid, reduced to an app id
     * unless MULTI_USER_APPLICATION_UID is set. A visible outside package gets the real answer,
     * and everything else gets -1.
     */
    private static Object getPackageUid(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        if (SandboxConfig.isHostOrPluginPackageName(packageName))
            return method.invoke(proxy, args);

        int uid = -1;
        if (isAppInstalled(packageName)) {
            uid = getAppUid();
            if (!Constants.MULTI_USER_APPLICATION_UID) {
                uid = UserHandleCompat.getAppId(uid);
            }
        } else {
            if (isVisible(null, packageName))
                return method.invoke(proxy, args);
        }
        return uid;
    }

    /**
     * Unlike most lookups here, there is no host or plugin short cut. The sandbox is always asked
     * first, and a real answer must pass isVisible.
     */
    private static Object getServiceInfo(Object proxy, Method method, Object[] args) throws Throwable {
        ComponentName name = (ComponentName) args[0];
        int flags = getFlagsCompat(args, 1);
        int userId = UserHandleCompat.myUserId();

        ServiceInfo info = VPackageManager.get().getServiceInfo(name, flags, userId);
        if (info != null) {
            return info;
        } else {
            info = (ServiceInfo) method.invoke(proxy, args);
            if (info != null && isVisible(null, info.applicationInfo))
                return info;
        }

        return null;
    }

    /**
     * Sanitizes the package arguments and then forwards the call.
     */
    private static Object removePackageFromPreferred(Object proxy, Method method, Object[] args) throws Throwable {
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(proxy, args);
    }

    /**
     * Answered only from the sandbox for the app user from getAppUserId, so disabling a component
     * in the real system has no effect on what is returned.
     */
    private static Object getComponentEnabledSetting(Object proxy, Method method, Object[] args) throws Throwable {
        ComponentName pkgName = (ComponentName) args[0];
        return VPackageManager.get().getComponentEnabledSetting(pkgName, getAppUserId());
    }

    /**
     * The system is never asked. A sandbox package may have an installer name set in the config,
     * and host or plugin names, or packages with no configured name, get the constant below.
     */
    private static Object getInstallerPackageName(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        if (!SandboxConfig.isHostOrPluginPackageName(packageName)) {
            String installerPkgName = SandboxEngine.getConfig()
                    .getInstallerPackageName(packageName);
            if (installerPkgName != null) {
                return installerPkgName;
            }
        }
        // Default to PackageInstaller
        return "com.android.packageinstaller";
    }

    /**
     * Sandbox packages are reported available directly. The system is asked only when the package
     * is visible or the config lets the current app find outside applications, and in any other
     * case the answer is false.
     */
    private static Object isPackageAvailable(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        if (isAppInstalled(packageName)) {
            return true;
        } else if (isVisible(null, packageName) ||
                SandboxEngine.getConfig().isAllowFindOutsideApplications(getAppPackage())) {
            return method.invoke(proxy, args);
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the ints at indexes 2 and 3 are equal. For example, 0 and 0 gives
     * true and 0 and 10 gives false, and the system is never consulted.
     */
    private static Object canForwardTo(Object proxy, Method method, Object[] args) throws Throwable {
        if ((int) args[2] == (int) args[3])
            return true;
        return false;
    }

    /**
     * Resolved only by the sandbox, scoped to the app user from getAppUserId.
     */
    private static Object getUidForSharedUser(Object proxy, Method method, Object[] args) throws Throwable {
        String name = (String) args[0];
        return VPackageManager.get().getUidForSharedUser(name, getAppUserId());
    }

    /**
     * Sandbox packages are reported as startable with 0. Any other package goes to the system,
     * which may answer differently or throw.
     */
    private static Object checkPackageStartable(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        if (isAppInstalled(packageName)) {
            return 0;
        } else {
            return method.invoke(proxy, args);
        }
    }

    /**
     * Frees nothing. The first IPackageDataObserver in the arguments, if there is one, is told the
     * removal succeeded for the current app's package, and 0 is returned.
     */
    private static Object freeStorageAndNotify(Object proxy, Method method, Object[] args) throws Throwable {
        IPackageDataObserver observer = (IPackageDataObserver) ArgFinder.findFirst(args, IPackageDataObserver.class);
        if (observer != null)
            observer.onRemoveCompleted(getAppPackage(), true);
        return 0;
    }

    /**
     * Fires the first IntentSender argument with code 0 and no intent, so the caller sees
     * completion, while the real service is not called.
     */
    private static Object freeStorage(Object proxy, Method method, Object[] args) throws Throwable {
        IntentSender sender = (IntentSender) ArgFinder.findFirst(args, IntentSender.class);
        if (sender != null) {
            sender.sendIntent(getContext(), 0, null, null, null);
        }
        return 0;
    }

    // Result code 0 lets the system answer, 2 carries the sandbox's PackageInfo.
    protected static ProxyResult<PackageInfo> resolvePackageInfo(String packageName, int flags, int userId) {
        // A null name returns code 0, so the caller forwards the query unchanged.
        if (packageName == null)
            return new ProxyResult<>(0);

        // For example, flags equal to FLAG_PRIVATE_QUERY | 0x1 become 0x1 before the sandbox
        // lookup. Below Q the bit is passed through.
        if (BuildCompat.isQ() && (flags & FLAG_PRIVATE_QUERY) != 0)
            flags &= ~FLAG_PRIVATE_QUERY;

        // This check comes after the Q stripping step, so it only looks at the hidden-package bit.
        if ((flags & FLAG_HIDDEN_PACKAGE) != 0)
            return new ProxyResult<>(0);

        // A sandbox hit returns code 2 with the info, and a miss falls back to code 0.
        PackageInfo info = VPackageManager.get().getPackageInfo(packageName, flags, userId);
        if (info != null)
            return new ProxyResult<>(2, info);

        return new ProxyResult<>(0);
    }

    /**
     * Every installer call is answered by VPackageInstaller instead of the real binder. Only
     * asBinder touches the real object, and names that are not listed throw.
     */
    private static IInterface createPackageInstallerProxy(final IInterface package_, final String installerPackageName, final int userId) {
        VPackageInstaller installer = VPackageManager.get().getPackageInstaller();
        return BinderProxies.proxyInterfaceChecked(package_, new InvocationHandlerEx() {
            @Override
            public Class<?> getTargetClass() {
                return package_.getClass();
            }

            // The platform session params are converted to SessionParams. The session is created
            // for the caller's package under this process's user and the uid captured from
            // getPackageInstaller.
            private Object createSession(Object proxy, Method method, Object[] args) throws RemoteException {
                SessionParams params = SessionParams.create((PackageInstaller.SessionParams) args[0]);
                String callerPackageName = (String) args[1];
                return installer.createSession(params, callerPackageName, UserHandleCompat.myUserId(), userId);
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                switch (method.getName()) {
                    case "asBinder":
                        // Returns the real binder, so transport and identity checks keep seeing
                        // the system object.
                        return package_.asBinder();
                    case "createSession":
                        return createSession(package_, method, args);
                    // Sandbox sessions are turned into platform SessionInfo objects through alloc
                    // and wrapped by ParcelListHelper with a null return type.
                    case "getMySessions":
                        String installerPackageName = (String) args[0];
                        // This userId is a local of the switch block and hides the captured
                        // parameter from here on. getAllSessions reuses it, and reuses sessionList
                        // and list, by plain assignment.
                        int userId = (int) args[1];
                        List<SessionInfo> sessionList = installer.getMySessions(installerPackageName, userId);
                        List<PackageInstaller.SessionInfo> list = new ArrayList<>(sessionList.size());
                        for (SessionInfo info : sessionList) {
                            list.add(info.alloc());
                        }
                        return ParcelListHelper.newListInstance(null, list);
                    case "getAllSessions":
                        userId = (int) args[0];
                        sessionList = installer.getAllSessions(userId);
                        list = new ArrayList<>(sessionList.size());
                        for (SessionInfo info : sessionList) {
                            list.add(info.alloc());
                        }
                        return ParcelListHelper.newListInstance(null, list);
                    // The braces limit sessionId to this case. Void installer calls such as this
                    // one answer 0 to the caller.
                    case "updateSessionAppIcon": {
                        int sessionId = (int) args[0];
                        Bitmap appIcon = (Bitmap) args[1];
                        installer.updateSessionAppIcon(sessionId, appIcon);
                    }
                    return 0;
                    case "updateSessionAppLabel": {
                        int sessionId = (int) args[0];
                        String appLabel = (String) args[1];
                        installer.updateSessionAppLabel(sessionId, appLabel);
                    }
                    return 0;
                    case "abandonSession": {
                        int sessionId = (int) args[0];
                        installer.abandonSession(sessionId);
                    }
                    return 0;
                    case "openSession": {
                        int sessionId = (int) args[0];
                        // openSession returns whatever the sandbox installer gives, and nothing is
                        // wrapped here.
                        return installer.openSession(sessionId);
                    }
                    case "getSessionInfo": {
                        int sessionId = (int) args[0];
                        SessionInfo sessionInfo = installer.getSessionInfo(sessionId);
                        // An unknown session id gives null instead of a converted object.
                        return sessionInfo != null ? sessionInfo.alloc() : null;
                    }
                    case "registerCallback": {
                        IPackageInstallerCallback callback = (IPackageInstallerCallback) args[0];
                        // Callbacks are registered under this process's user, not under a user
                        // taken from the arguments.
                        installer.registerCallback(callback, UserHandleCompat.myUserId());
                    }
                    return 0;
                    case "unregisterCallback": {
                        IPackageInstallerCallback callback = (IPackageInstallerCallback) args[0];
                        installer.unregisterCallback(callback);
                    }
                    return 0;
                    case "setPermissionsResult": {
                        int sessionId = (int) args[0];
                        boolean accepted = (boolean) args[1];
                        installer.setPermissionsResult(sessionId, accepted);
                    }
                    return 0;
                    // toString is answered locally with a fixed label.
                    case "toString":
                        return "PackageInstaller";
                }
                // Any method name not listed above reaches this line and fails with a
                // RuntimeException.
                throw new RuntimeException("Not support PackageInstaller method : " + method.getName());
            }
        }, false);
    }

    /**
     * The call goes to the real ART manager, package_, and not to the proxy. Only the two named
     * methods have their arguments rewritten.
     */
    private static Object invokeArtManager(final IInterface package_, Object proxy, Method method, Object[] args)
            throws Throwable {
        if ("isRuntimeProfilingEnabled".equals(method.getName())) {
            ArgFixer.sanitizePackageArgsReversed(args);
        } else if ("snapshotRuntimeProfile".equals(method.getName())) {
            // Only a String found after index 0 is considered. A sandbox package there is replaced
            // by the host package name before the general sanitizing step.
            int idx = ArgFinder.indexOfFirst(args, String.class);
            if (idx > 0) {
                String pkgName = (String) args[idx];
                if (isAppInstalled(pkgName)) {
                    args[idx] = getHostPackageName();
                }
            }
            ArgFixer.sanitizePackageArgsReversed(args);
        }
        return method.invoke(package_, args);
    }

    /**
     * Accepts either a raw binder, which is turned into an interface through IArtManagerRef, or an
     * interface. A result that is neither is returned untouched, and null stays null.
     */
    private static Object getArtManager(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = method.invoke(proxy, args);
        if (result == null) {
            return null;
        }
        if (result instanceof IBinder) {
            result = IArtManagerRef.Stub.asInterface.call(result);
        } else if (!(result instanceof IInterface)) {
            return result;
        }
        IInterface package_ = (IInterface) result;
        // The proxy forwards each call through invokeArtManager. The proxied object is then passed
        // through asInterface again so the caller receives the interface type it expects.
        IInterface proxied = BinderProxies.proxyInterface(package_, new InterfaceProxyHandler(package_,
                (receiver, method1, args1) -> invokeArtManager(package_, receiver, method1, args1)));
        return IArtManagerRef.Stub.asInterface.call(proxied);
    }

    /**
     * Sandbox packages are swapped for the host package name in args[0], so the system reports the
     * host's install source. Other names pass through.
     */
    private static Object getInstallSourceInfo(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        if (isAppInstalled(packageName)) {
            args[0] = getHostPackageName();
        }
        return method.invoke(proxy, args);
    }

    /**
     * Host and plugin intents go straight to the system. For any other intent, sandbox providers
     * come first, followed by real providers that have providerInfo and are visible for the
     * intent.
     */
    private static Object queryIntentContentProviders(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[0];
        if (SandboxConfig.isHostOrPluginPackageName(intent.getPackage()))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 2);
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int userId = UserHandleCompat.myUserId();
        List<ResolveInfo> extraList = VPackageManager.get()
                .queryIntentContentProviders(intent, (String) args[1], flags, userId);

        Object result = method.invoke(proxy, args);
        if (isListMethod)
            result = ParcelListHelper.getListFrom(result);

        List<ResolveInfo> variantList = (List<ResolveInfo>) result;
        if (variantList != null) {
            for (Iterator<ResolveInfo> iterator = variantList.iterator(); iterator.hasNext(); ) {
                ResolveInfo ri = iterator.next();
                if (ri != null && ri.providerInfo != null &&
                        isVisible(intent, ri.providerInfo.applicationInfo)) {
                    continue;
                }
                iterator.remove();
            }
            extraList.addAll(variantList);
        }

        if (isListMethod)
            result = ParcelListHelper.newListInstance(method.getReturnType(), extraList);
        else
            result = extraList;

        return result;
    }

    /**
     * True means only sandbox results are used. Install, uninstall, package delete and
     * archive-view intents return true at the end.
     */
    private static boolean useVirtualResultsOnly(Intent intent) {
        if (!(Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()) ||
                Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()) ||
                (Intent.ACTION_DELETE.equals(intent.getAction()) && "package".equals(intent.getScheme())) ||
                (Intent.ACTION_VIEW.equals(intent.getAction()) &&
                "application/vnd.android.package-archive".equals(intent.getType())))) {

            // Send and sendto intents are sandbox-only unless the current app is one particular
            // provider package.
            if (Intent.ACTION_SEND.equals(intent.getAction()) ||
                    Intent.ACTION_SENDTO.equals(intent.getAction())) {
                return !"com.android.providers.telephony".equals(getAppPackage());
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) ||
                    Intent.ACTION_EDIT.equals(intent.getAction())) {
                // A view or edit intent for the gallery category or for image or video types is
                // sandbox-only when certain gallery packages are installed in the sandbox.
                // Otherwise it falls through to the config check below.
                if ((intent.hasCategory(Intent.CATEGORY_APP_GALLERY) ||
                        (intent.getType() != null && (intent.getType().toLowerCase().startsWith("image/") ||
                                intent.getType().toLowerCase().startsWith("video/")))) &&
                        (VPackageManager.get().isAppInstalled("com.android.gallery3d") ||
                                VPackageManager.get().isAppInstalled("com.android.gallery3d.ex")))
                    return true;
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ||
                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intent.getAction()) ||
                    Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
                // Camera intents are sandbox-only when certain camera packages are installed in
                // the sandbox, and otherwise they fall through.
                if (VPackageManager.get().isAppInstalled("com.android.camera2") ||
                        VPackageManager.get().isAppInstalled("com.android.camera2.ex"))
                    return true;
            } else if (intent.hasCategory(Intent.CATEGORY_APP_CONTACTS)) {
                if (VPackageManager.get().isAppInstalled("com.android.contacts2"))
                    return true;
            }

            // For every intent not settled above, the system results are merged in only when the
            // config reports that the intent is found outside. Otherwise the result is
            // sandbox-only.
            if (SandboxEngine.getConfig().isFoundOutsideApp(intent)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * A permission known to the sandbox reports flags 0 without calling the system. For any other
     * permission, args[2] is set to 0 before forwarding.
     */
    private static Object getPermissionFlags(Object proxy, Method method, Object[] args) throws Throwable {
        String name = (String) args[0];
        PermissionInfo info = VPackageManager.get().getPermissionInfo(name, 0);
        if (info != null)
            return 0;

        args[2] = 0;
        return method.invoke(proxy, args);
    }

    /**
     * Host and plugin receivers go to the system. For other receivers the sandbox lookup passes
     * user 0, unlike the other lookups here that use this process's user.
     */
    private static Object getReceiverInfo(Object proxy, Method method, Object[] args) throws Throwable {
        ComponentName receiverName = (ComponentName) args[0];
        String pkgName = receiverName.getPackageName();
        if (SandboxConfig.isHostOrPluginPackageName(pkgName))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 1);
        ActivityInfo info = VPackageManager.get().getReceiverInfo(receiverName, flags, 0);
        if (info == null) {
            info = (ActivityInfo) method.invoke(proxy, args);
            if (info == null || !isVisible(null, info.applicationInfo)) {
                info = null;
            }
        }
        return info;
    }

    /**
     * Sandbox receivers come first, followed by the filtered real receivers. The sandbox is asked
     * before the real call.
     */
    private static Object queryIntentReceivers(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[0];
        if (SandboxConfig.isHostOrPluginPackageName(intent.getPackage()))
            return method.invoke(proxy, args);

        int flags = getFlagsCompat(args, 2);
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int userId = UserHandleCompat.myUserId();
        List<ResolveInfo> extraList = VPackageManager.get()
                .queryIntentReceivers(intent, (String) args[1], flags, userId);

        Object result = method.invoke(proxy, args);
        if (isListMethod)
            result = ParcelListHelper.getListFrom(result);

        List<ResolveInfo> variantList = (List<ResolveInfo>) result;
        if (variantList != null) {
            for (Iterator<ResolveInfo> iterator = variantList.iterator(); iterator.hasNext(); ) {
                ResolveInfo ri = iterator.next();
                // An entry is kept only when it is visible and not a host or plugin receiver while
                // shouldHideHostReceivers holds. For example, in a sandbox app process a visible
                // host receiver is removed.
                if ((ri != null && ri.activityInfo != null &&
                        isVisible(intent, ri.activityInfo.applicationInfo)) &&
                        // Receivers of host or plugin packages are dropped when shouldHideHostReceivers() holds
                        !(shouldHideHostReceivers() && ri != null && ri.activityInfo != null &&
                                SandboxConfig.isHostOrPluginPackageName(ri.activityInfo.packageName))) {
                    continue;
                }
                iterator.remove();
            }

            extraList.addAll(variantList);
        }

        if (isListMethod)
            result = ParcelListHelper.newListInstance(method.getReturnType(), extraList);
        else
            result = extraList;

        return result;
    }

    /**
     * Sandbox packages come first. Real packages are added only when they are not host or plugin
     * packages, are not already named by the sandbox, the config lets the current app find outside
     * applications, and isVisible accepts them.
     */
    private static Object getInstalledPackages(Object proxy, Method method, Object[] args) throws Throwable {
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int flags = getFlagsCompat(args, 0);
        List<PackageInfo> extraList = VPackageManager.get()
                .getInstalledPackages(flags, UserHandleCompat.myUserHandle());
        Object result = method.invoke(proxy, args);
        List<PackageInfo> realList;
        if (isListMethod) {
            realList = ParcelListHelper.getListFrom(result);
        } else {
            realList = (List<PackageInfo>) result;
        }

        // Names are collected before merging, so a package known both to the sandbox and to the
        // system appears once, in its sandbox form.
        List<String> existNameList = new ArrayList<>();
        for (PackageInfo pi : extraList) {
            existNameList.add(pi.packageName);
        }

        if (realList != null) {
            for (PackageInfo pi : realList) {
                if (!SandboxConfig.isHostOrPluginPackageName(pi.packageName)) {
                    if (!existNameList.contains(pi.packageName) &&
                            SandboxEngine.getConfig().isAllowFindOutsideApplications(getAppPackage()) &&
                            isVisible(null, pi.applicationInfo)) {
                        extraList.add(pi);
                    }
                }
            }
        }

        if (isListMethod)
            result = ParcelListHelper.newListInstance(method.getReturnType(), extraList);
        else
            result = extraList;
        return result;
    }

    /**
     * Follows the same merge as getInstalledPackages but for ApplicationInfo. The sandbox name
     * list is built before the real call is made.
     */
    private static Object getInstalledApplications(Object proxy, Method method, Object[] args) throws Throwable {
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        int flags = getFlagsCompat(args, 0);
        List<ApplicationInfo> extraList = VPackageManager.get()
                .getInstalledApplications(flags, UserHandleCompat.myUserHandle());

        List<String> existNameList = new ArrayList<>();
        for (ApplicationInfo ai : extraList) {
            existNameList.add(ai.packageName);
        }

        Object result = method.invoke(proxy, args);
        List<ApplicationInfo> realList;
        if (isListMethod) {
            realList = ParcelListHelper.getListFrom(result);
        } else {
            realList = (List<ApplicationInfo>) result;
        }

        if (realList != null) {
            for (ApplicationInfo ai : realList) {
                if (!SandboxConfig.isHostOrPluginPackageName(ai.packageName)) {
                    if (!existNameList.contains(ai.packageName) &&
                            SandboxEngine.getConfig().isAllowFindOutsideApplications(getAppPackage()) &&
                            isVisible(null, ai)) {
                        extraList.add(ai);
                    }
                }
            }
        }

        if (isListMethod) {
            result = ParcelListHelper.newListInstance(method.getReturnType(), extraList);
        } else {
            result = extraList;
        }
        return result;
    }

    /**
     * On U and later the package arguments are sanitized first. Each ComponentSetting entry is
     * then read reflectively and stored only in the sandbox, and the real service is never called.
     */
    private static Object setComponentEnabledSettings(Object proxy, Method method, Object[] args) throws Throwable {
        if (BuildCompat.isU())
            ArgFixer.sanitizePackageArgsReversed(args);

        List<Object> newEntries = (List<Object>) args[0];
        int newValue = (int) args[1];
        for (Object componentEntry : newEntries) {
            ComponentName componentName = AidlUtils.getFieldSafely(PackageCaches.ComponentSettingRef.mComponentName, componentEntry, null);
            // Entries whose component cannot be read are skipped. A missing state or missing flags
            // default to 0.
            if (componentName == null)
                continue;

            int newState = AidlUtils.getFieldSafely(PackageCaches.ComponentSettingRef.mEnabledState, componentEntry, 0);
            int flags = AidlUtils.getFieldSafely(PackageCaches.ComponentSettingRef.mEnabledFlags, componentEntry, 0);

            VPackageManager.get().setComponentEnabledSetting(componentName, UserHandleCompat.myUserHandle(), newState, flags);
        }
        return 0;
    }

    /**
     * Stores the new state for this process's user in the sandbox and returns 0. The real enabled
     * state is left untouched.
     */
    private static Object setComponentEnabledSetting(Object proxy, Method method, Object[] args) throws Throwable {
        if (BuildCompat.isU())
            ArgFixer.sanitizePackageArgsReversed(args);

        ComponentName componentName = (ComponentName) args[0];
        int newEnableState = (int) args[1];
        int flags = (int) args[2];
        VPackageManager.get().setComponentEnabledSetting(componentName,
                UserHandleCompat.myUserHandle(), newEnableState, flags);
        return 0;
    }

    /**
     * Flags are read before the host check. Host and plugin providers are resolved by the system,
     * and for others the sandbox comes first with the real answer filtered by isVisible.
     */
    private static Object getProviderInfo(Object proxy, Method method, Object[] args) throws Throwable {
        ComponentName componentName = (ComponentName) args[0];
        int flags = getFlagsCompat(args, 1);

        if (SandboxConfig.isHostOrPluginPackageName(componentName.getPackageName()))
            return method.invoke(proxy, args);

        ProviderInfo info = VPackageManager.get()
                .getProviderInfo(componentName, flags, UserHandleCompat.myUserHandle());
        if (info == null) {
            info = (ProviderInfo) method.invoke(proxy, args);
            if (info == null || !isVisible(null, info.applicationInfo))
                info = null;
        }
        return info;
    }

    /**
     * Never yields null. The order is the sandbox app, then a visible real app, then the
     * targetSdkVersion of the engine's own context as a fallback.
     */
    private static Object getTargetSdkVersion(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        int userId = getAppUserId();
        ApplicationInfo info = VPackageManager.get().getApplicationInfo(packageName, 0, userId);
        if (info != null) {
            return info.targetSdkVersion;
        }
        info = (ApplicationInfo) method.invoke(proxy, args);
        if (info != null && isVisible(null, info))
            return info.targetSdkVersion;
        else
            return SandboxEngine.get().getContext().getApplicationInfo().targetSdkVersion;
    }

    /**
     * Host and plugin packages go to the system. For other packages a sandbox hit wins, and
     * otherwise the real ApplicationInfo is returned only if isVisible accepts it, else null.
     */
    private static Object getApplicationInfo(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        int flags = getFlagsCompat(args, 1);
        if (SandboxConfig.isHostOrPluginPackageName(packageName))
            return method.invoke(proxy, args);

        int userId = UserHandleCompat.myUserId();
        ApplicationInfo info = VPackageManager.get().getApplicationInfo(packageName, flags, userId);
        if (info != null) {
            return info;
        } else {
            info = (ApplicationInfo) method.invoke(proxy, args);
            if (!isVisible(null, info))
                info = null;
        }
        return info;
    }

    /**
     * Reports whether inject managed to disable both the package-info cache and the
     * application-info cache.
     */
    public static boolean isCachesDisabled() {
        return cachesDisabled;
    }

    /**
     * The host's receivers are the engine's own: a guest in one of its app processes never sees
     * them.
     */
    private static boolean shouldHideHostReceivers() {
        return SandboxEngine.get().isAppProcess();
    }

    /**
     * The sandbox resolution wins. Otherwise the real answer is returned only when the application
     * of its activityInfo is visible, and the result falls back to null.
     */
    private static Object resolveIntent(Object proxy, Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[0];
        String resolvedType = (String) args[1];
        int flags = getFlagsCompat(args, 2);
        int userId = UserHandleCompat.myUserHandle();

        ResolveInfo info = VPackageManager.get().resolveIntent(intent, resolvedType, flags, userId);
        if (info == null) {
            ResolveInfo realInfo = (ResolveInfo) method.invoke(proxy, args);
            if (realInfo != null && isVisible(intent, realInfo.activityInfo.applicationInfo))
                return realInfo;
        }
        return info;
    }

    /**
     * Answered only by the sandbox from the first three arguments. activitySupportsIntentAsUser on
     * U and later shares this handler and the same positions.
     */
    private static Object activitySupportsIntent(Object proxy, Method method, Object[] args) throws Throwable {
        ComponentName componentName = (ComponentName) args[0];
        Intent intent = (Intent) args[1];
        String resolvedType = (String) args[2];

        return VPackageManager.get().activitySupportsIntent(componentName, intent, resolvedType);
    }

    /**
     * Uninstalls from the sandbox only. The observer is told the deletion succeeded with code 0,
     * failures inside the try are swallowed, and the caller still gets 0.
     */
    private static Object deletePackage(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        try {
            VPackageManager.get().uninstallPackage(packageName);

            IPackageDeleteObserver2 observer2 = (IPackageDeleteObserver2) args[1];
            if (observer2 != null) {
                observer2.onPackageDeleted(packageName, 0, "done.");
            }
        } catch (Throwable ignored) {

        }
        return 0;
    }

    /**
     * A uid of -1 maps to the current app's package and the process's real uid maps to the host
     * package. Any other uid is resolved by the sandbox, and the system is never asked.
     */
    private static Object getNameForUid(Object proxy, Method method, Object[] args) throws Throwable {
        int uid = (int) args[0];
        if (uid == -1) {
            return getAppPackage();
        } else if (uid == getRealUid()) {
            return getHostPackageName();
        } else {
            return VPackageManager.get().getNameForUid(uid);
        }
    }

    /**
     * Equal uids match at once. Otherwise only the first package of each uid is compared by the
     * sandbox, and a uid with no packages gives SIGNATURE_UNKNOWN_PACKAGE.
     */
    private static Object checkUidSignatures(Object proxy, Method method, Object[] args) throws Throwable {
        int uid1 = (int) args[0];
        int uid2 = (int) args[1];
        if (uid1 == uid2) {
            return PackageManager.SIGNATURE_MATCH;
        }

        String[] pkgs1 = SandboxEngine.getPM().getPackagesForUid(uid1);
        String[] pkgs2 = SandboxEngine.getPM().getPackagesForUid(uid2);
        if (pkgs1 == null || pkgs1.length == 0) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        if (pkgs2 == null || pkgs2.length == 0) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }

        return VPackageManager.get().checkSignatures(pkgs1[0], pkgs2[0]);
    }

    private static Object checkSignatures(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the forms with two package names (and the user on T+) are answered by the sandbox.
        // Every other form goes to the system unchanged.
        boolean secondIsString = (args.length >= 2 && args[0] instanceof String && args[1] instanceof String);
        if (secondIsString) {
            String pkg1 = (String) args[0];
            String pkg2 = (String) args[1];
            // Identical names, including two nulls under TextUtils.equals, count as a match
            // without a sandbox lookup.
            if (TextUtils.equals(pkg1, pkg2)) {
                return PackageManager.SIGNATURE_MATCH;
            }
            return VPackageManager.get().checkSignatures(pkg1, pkg2);
        }
        return method.invoke(proxy, args);
    }

    /**
     * Sandbox providers come first, followed by the real providers whose application passes
     * isVisible. For example, real [P visible, Q hidden] with sandbox [R] gives [R, P].
     */
    private static Object queryContentProviders(Object proxy, Method method, Object[] args) throws Throwable {
        boolean isListMethod = ParcelListHelper.returnsListType(method);
        String metaDataName = (String) args[0];
        int uid = (int) args[1];
        int flags = getFlagsCompat(args, 2);
        List<ProviderInfo> extraList = VPackageManager.get()
                .queryContentProviders(metaDataName, uid, flags);
        Object result = method.invoke(proxy, args);
        if (result != null) {
            List<ProviderInfo> realList = isListMethod ? ParcelListHelper.getListFrom(result) : (List<ProviderInfo>) result;
            for (Iterator<ProviderInfo> iterator = realList.iterator(); iterator.hasNext(); ) {
                ProviderInfo info = iterator.next();
                if (!isVisible(null, info.applicationInfo)) {
                    iterator.remove();
                }
            }
            extraList.addAll(realList);
        }
        if (isListMethod) {
            result = ParcelListHelper.newListInstance(method.getReturnType(), extraList);
        } else {
            result = extraList;
        }
        return result;
    }

    /**
     * Always returns an empty list in the shape the binder method expects, and the system is never
     * called.
     */
    private static Object getPersistentApplications(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        if (ParcelListHelper.returnsListType(method)) {
            List<ProviderInfo> list = new ArrayList<>(0);
            result = ParcelListHelper.newListInstance(method.getReturnType(), list);
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * The process's real uid is replaced by the binder calling uid before the sandbox is asked.
     */
    private static Object getPackagesForUid(Object proxy, Method method, Object[] args) throws Throwable {
        int uid = (int) args[0];
        if (uid == getRealUid()) {
            uid = BinderCompat.getCallingUid();
        }
        String[] pkgs = VPackageManager.get().getPackagesForUid(uid);
        if (pkgs == null) {
            pkgs = null;
            try {
                // A failing real call is swallowed and gives null.
                pkgs = (String[]) method.invoke(proxy, args);
            } catch (Throwable ignored) {
            }
            if (pkgs != null) {
                // The whole array is dropped if any package in it is invisible. For example, ["a",
                // "b"] with "b" hidden gives null.
                for (String pkg : pkgs) {
                    if (!isVisible(null, pkg)) {
                        pkgs = null;
                        break;
                    }
                }
            }
        }
        if (pkgs == null) return null;
        return pkgs;
    }

    /**
     * Answered only by the sandbox for this process's user, and the real permission state is never
     * consulted.
     */
    private static Object checkPermission(Object proxy, Method method, Object[] args) throws Throwable {
        String permission = (String) args[0];
        String packageName = (String) args[1];
        int userId = UserHandleCompat.myUserId();

        return VPackageManager.get().checkPermission(permission, packageName, userId);
    }

    /**
     * The answer comes from the sandbox config for the current app, not from the system.
     */
    private static Object canRequestPackageInstalls(Object proxy, Method method, Object[] args) throws Throwable {
        return SandboxEngine.getConfig().canRequestPackageInstalls(getAppPackage());
    }

    /**
     * A sandbox package reports 1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED. A visible
     * outside package is forwarded with args[1] set to 0, an invisible one gets 0, and a call with
     * no String argument gets Boolean false.
     */
    private static Object getApplicationEnabledSetting(Object proxy, Method method, Object[] args) throws Throwable {
        int packageNameIdx = ArgFinder.indexOfFirst(args, String.class);
        if (packageNameIdx >= 0) {
            String packageName = (String) args[packageNameIdx];
            if (isAppInstalled(packageName)) {
                return 1;
            } else if (isVisible(null, packageName)) {
                args[1] = 0;
                return method.invoke(proxy, args);
            }
        } else {
            return false;
        }
        return 0;
    }

    private static Object deleteApplicationCacheFiles(Object proxy, Method method, Object[] args) throws Throwable {
        String packageName = (String) args[0];
        IPackageDataObserver observer = (IPackageDataObserver) args[1];

        // Only the current app's own package is handled here. The cache and code_cache folders
        // of its data dir, and on N and later of the device-protected data dir, are deleted
        // before the observer is told it succeeded. Any other package, or one without sandbox
        // info, goes to the system.
        if (packageName.equals(getAppPackage())) {
            ApplicationInfo info = VPackageManager.get().getApplicationInfo(packageName, 0, getAppUserId());
            if (info != null) {
                File dataDir = new File(info.dataDir);
                // Access to the data directory is adjusted before its cache folders are deleted.
                FileUtils.makeAccessible(dataDir);
                FileUtils.deleteDir(new File(dataDir, "cache"));
                FileUtils.deleteDir(new File(dataDir, "code_cache"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File dd_dataDir = new File(info.deviceProtectedDataDir);
                    FileUtils.makeAccessible(dd_dataDir);
                    FileUtils.deleteDir(new File(dd_dataDir, "cache"));
                    FileUtils.deleteDir(new File(dd_dataDir, "code_cache"));
                }

                // The observer hears success only after the folders have been deleted.
                if (observer != null) {
                    observer.onRemoveCompleted(packageName, true);
                }
                return 0;
            }
        }
        return method.invoke(proxy, args);
    }

    /**
     * When the config asks for the real op package for this context's package, FieldInjector
     * adjusts the mContext field of the host PackageManager.
     */
    @Override
    public void attach(Context context) throws Throwable {
        String packageName = context.getPackageName();
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            FieldInjector.inject(getContext().getPackageManager(), "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        // Permission-adding and dexopt calls get canned answers, so they never reach the system.
        add("addPermissionAsync", returnTrue);
        add("addPermission", returnTrue);
        add("performDexOpt", returnTrue);
        add("performDexOptIfNeeded", returnFalse);
        add("performDexOptSecondary", returnTrue);
        add("addOnPermissionsChangeListener", returnDefault);
        add("removeOnPermissionsChangeListener", returnDefault);
        add("shouldShowRequestPermissionRationale", permissionRationaleHook);
        // These O-and-later calls, covering dex-load notices, package use and instant-app queries,
        // are absorbed or answered false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("notifyDexLoad", returnDefault);
            add("notifyDexLoadWithStatus", returnDefault);
            add("notifyPackageUse", returnDefault);
            add("setInstantAppCookie", returnFalse);
            add("isInstantApp", returnFalse);
        }
        add("freeStorage", freeStorageHook);
        add("freeStorageAndNotify", freeStorageNotifyHook);
        add("checkPackageStartable", checkStartableHook);
        add("getUidForSharedUser", uidSharedUserHook);
        add("canForwardTo", canForwardHook);
        add("isPackageAvailable", packageAvailableHook);
        add("getInstallerPackageName", installerPackageHook);
        // The method name registered here comes from StringDecoder.decode at run time and is bound
        // to setComponentEnabledHook.
        add(StringDecoder.decode("c2V0Q29tcG9uZW50RW5hYmxlZFNldHRpbmc="), setComponentEnabledHook);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("getArtManager", artManagerHook);
        }
        add("getInstallSourceInfo", installSourceInfoHook);
        add("getApplicationBlockedSettingAsUser", packageScopedHook);
        add("queryIntentContentProviders", queryProvidersIntentHook);
        add("setPackageStoppedState", packageScopedHook);
        add("getPermissionFlags", permissionFlagsHook);
        add("getReceiverInfo", receiverInfoHook);
        add("queryIntentReceivers", queryReceiversHook);
        add("getInstalledPackages", installedPackagesHook);
        add("getInstalledApplications", installedApplicationsHook);
        add("getProviderInfo", providerInfoHook);
        add("getApplicationInfo", applicationInfoHook);
        add("resolveIntent", resolveIntentHook);
        add("activitySupportsIntent", activitySupportsHook);
        add("deletePackage", deletePackageHook);
        add("getNameForUid", nameForUidHook);
        add("checkUidSignatures", checkUidSignaturesHook);
        add("checkSignatures", checkSignaturesHook);
        add("setApplicationEnabledSetting", appEnabledSetHook);
        add("querySliceContentProviders", querySliceProvidersHook);
        add("queryContentProviders", queryProvidersHook);
        add("getPersistentApplications", persistentAppsHook);
        add("getPackagesForUid", packagesForUidHook);
        add("checkPermission", checkPermissionHook);
        add("addPackageToPreferred", addPreferredHook);
        add("canRequestPackageInstalls", canInstallHook);
        add("getApplicationEnabledSetting", appEnabledHook);
        add("setApplicationBlockedSettingAsUser", packageScopedHook);
        add("deleteApplicationCacheFiles", cacheFilesHook);
        add("getPackageInfo", packageInfoHook);
        add("getPermissionInfo", permissionHook);
        add("getPermissionGroupInfo", permissionGroupHook);
        add("clearPackagePersistentPreferredActivities", packageScopedHook);
        add("resolveService", resolveServiceHook);
        add("queryIntentActivities", queryActivitiesHook);
        add("isPackageForzen", packageFrozenHook);
        add("getPermissions", permissionsHook);
        add("queryIntentServices", queryServicesHook);
        add("resolveContentProvider", resolveProviderHook);
        add("clearPackagePreferredActivities", packageScopedHook);
        add("revokeRuntimePermission", packageScopedHook);
        add("getPackageGidsEtc", packageGidsHook);
        add("getPackageGids", packageGidsHook);
        add("getPackageInstaller", packageInstallerHook);
        add("getPackageUidEtc", packageUidAliasHook);
        add("getActivityInfo", activityInfoHook);
        add("getPackageUid", packageUidHook);
        add("getServiceInfo", serviceInfoHook);
        add("removePackageFromPreferred", removePreferredHook);
        add("getComponentEnabledSetting", componentEnabledHook);
        add("getPreferredActivities", preferredActivitiesHook);
        // Methods that only exist on newer releases are registered behind SDK checks, grouped by
        // release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("getSharedLibraries", sharedLibrariesHook);
            add("getPackageInfoVersioned", packageInfoVersionedHook);
        }
        if (BuildCompat.isPie()) {
            add("getDeclaredSharedLibraries", declaredLibrariesHook);
        }
        if (BuildCompat.isS()) {
            add("getDomainVerificationBackup", userScopedHook);
            add("setSplashScreenTheme", returnDefault);
            add("getSplashScreenTheme", splashScreenThemeHook);
            add("getTargetSdkVersion", targetSdkHook);
            add("getProperty", propertyHook);
        }
        if (BuildCompat.isT()) {
            add("canPackageQuery", packageQueryHook);
            add("setComponentEnabledSettings", setComponentsHook);
            add("requestPackageChecksums", userScopedHook);
            add("getLaunchIntentSenderForPackage", launchIntentSenderHook);
            add("getPackagesHoldingPermissions", userScopedHook);
            add("queryIntentActivityOptions", queryActivityOptionsHook);
        }
        if (BuildCompat.isU()) {
            add("activitySupportsIntentAsUser", activitySupportsHook);
            add("getInstrumentationInfoAsUser", userScopedHook);
            add("getPropertyAsUser", propertyHook);
            add("removeCrossProfileIntentFilter", packageScopedHook);
            add("relinquishUpdateOwnership", packageScopedHook);
            add("getAppMetadataFd", appMetadataHook);
            add("setUserMinAspectRatio", packageScopedHook);
            add("isPackageStoppedForUser", packageScopedHook);
            add("isPackageQuarantinedForUser", packageScopedHook);
            add("getUserMinAspectRatio", packageScopedHook);
        }
        // Registered on every release. The handler only wraps results that HwPackageManagerHook
        // recognizes.
        add("getHwInnerService", hwInnerServiceHook);
    }

    @Override
    public void inject() {
        // The proxy is stored in ActivityThread first, so package-manager calls in this process go
        // through the hooks. isBad later compares against this same field.
        IInterface packageManager = getProxyInterface();
        ActivityThreadFields.sPackageManager.set(packageManager);
        // On T and later, the client-side packages-for-uid cache is disabled when the reflected
        // method exists, so getPackagesForUid answers come through the proxy.
        if (BuildCompat.isT() && ApplicationPackageManagerRef.disableGetPackagesForUidCache != null) {
            ApplicationPackageManagerRef.disableGetPackagesForUidCache.call(new Object[] {});
        }
        if (BuildCompat.isR()) {
            // Disable the PackageManager packageInfo and applicationInfo cache
            try {
                // If either call throws, the warning is logged and cachesDisabled stays false. If
                // the first call succeeded before the second failed, the package-info cache
                // remains disabled anyway.
                PackageCaches.disablePackageInfoCache.call(new Object[] {});
                PackageCaches.disableApplicationInfoCache.call(new Object[]{});
                cachesDisabled = true;
            } catch (Throwable e) {
                Log.w("PackageManager", "disablePackageInfoCache", e);
            }
        }
        // Also publishes the proxy binder under the package service name.
        registerService(PACKAGE_SERVICE, getProxyBinder());
        // Clear the instance cached in the package manager singleton, if present
        if (HwPackageManagerRef.PACKAGE_MANAGER_SINGLETON != null) {
            // A null fallback means a missing or unreadable singleton is simply skipped.
            Object originSingleton = AidlUtils.supplyOrDefault(HwPackageManagerRef.PACKAGE_MANAGER_SINGLETON, null);
            if (originSingleton != null) {
                AidlUtils.trySetField(SingletonRef.mInstance, originSingleton, null);
            }
        }
    }

    @Override
    public boolean isBad() {
        // True when something has replaced the ActivityThread package-manager reference since
        // inject. The comparison is by identity.
        return getProxyInterface() != ActivityThreadFields.sPackageManager.get();
    }
}
