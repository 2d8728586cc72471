/*
 * Keeps an in-memory index of the parsed components of registered packages: four maps by kind,
 * plus a map from provider authority, all guarded by the components lock and filled or emptied as
 * packages are added or removed. Each query looks up the parser component, generates a fresh info
 * through PackageParserHelper with the direct-boot flags filled in, then rewrites its application
 * info for the sandbox user through forUser. Whether a package is installed for a user comes from
 * the PackageRegistry settings, and component enable state comes from componentStates. systemReady
 * must run before any call that reaches store or componentStates. Install and uninstall events
 * reach registered observers through one RemoteCallbackList broadcast each.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.models.InstalledAppInfo;
import com.jalsatix.virtual.models.SessionInfo;
import com.jalsatix.virtual.models.SessionParams;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's package service. It indexes the components of the registered packages, answers the
 * queries of VPackageManager for each sandbox user, and hands installs to PackageSettingsStore and
 * installer sessions to InstallerSessions.
 */
public class PackageService extends IPackageService.Stub {
    private static final String TAG = "PackageService";
    /** The lock of the package table, shared with PackageSettingsSerializer's. */
    static final Object packagesLock = PackageRegistry.packagesByName;
    /**
     * These values index components. ACTIVITY and RECEIVER both yield ActivityInfo, because toInfo
     * handles RECEIVER in its default branch.
     */
    private static final int ACTIVITY = 0;
    private static final int RECEIVER = 1;
    private static final int SERVICE = 2;
    private static final int PROVIDER = 3;
    /**
     * The single instance, built by the supplier given to Lazy and reached through get().
     */
    private static final Lazy<PackageService> INSTANCE = new Lazy<>(PackageService::new);

    /** Components by kind (ACTIVITY..PROVIDER) and name. */
    @SuppressWarnings("unchecked")
    private final Map<ComponentName, PackageParser.Component<?>>[] components = new Map[]{
            new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};
    /**
     * Maps each authority of a provider, split on ";", to that provider, under the components
     * lock. When a later package declares an authority that is already mapped, it replaces the
     * earlier entry.
     */
    private final Map<String, PackageParser.Provider> providersByAuthority = new HashMap<>();
    /**
     * Holds the binder observers from registerObserver; each notify method brackets its loop with
     * beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IPackageObserver> observers = new RemoteCallbackList<>();
    /**
     * Both stay null until systemReady. installPackage, uninstallPackage, getUidForSharedUser and
     * every path through isEnabled or the component-setting calls need them set.
     */
    private PackageSettingsStore store;
    private ComponentStateStore componentStates;
    /**
     * Built with this service, so the session code can reach back into it.
     */
    private final InstallerSessions sessions = new InstallerSessions(this);

    public static PackageService get() {
        return INSTANCE.get();
    }

    /**
     * Server start: loads the installed packages and their component states from the files.
     */
    public void systemReady() {
        // componentStates is assigned and loaded before the store is created and loaded, so
        // anything store.load triggers here already finds component states present.
        componentStates = new ComponentStateStore();
        componentStates.load();
        store = new PackageSettingsStore();
        store.load();
    }

    /**
     * Indexes by ComponentName, so adding the same component again overwrites its entry instead of
     * adding a second one.
     */
    void onPackageAdded(PackageRecord record) {
        PackageParser.Package pkg = record.pkg;
        synchronized (components) {
            index(ACTIVITY, pkg.activities);
            index(RECEIVER, pkg.receivers);
            index(SERVICE, pkg.services);
            index(PROVIDER, pkg.providers);
            for (PackageParser.Provider provider : pkg.providers) {
                // A provider with no authority is indexed by name only, so resolveContentProvider
                // cannot find it. For example, "a.one;a.two" adds two keys that point to the same
                // provider.
                if (provider.info.authority != null) {
                    for (String authority : provider.info.authority.split(";")) {
                        providersByAuthority.put(authority, provider);
                    }
                }
            }
        }
    }

    private void index(int kind, List<? extends PackageParser.Component<?>> list) {
        for (PackageParser.Component<?> component : list) {
            components[kind].put(component.getComponentName(), component);
        }
    }

    /**
     * Removes every component of the package from all four maps, and every authority whose
     * provider belongs to it, in one critical section so that readers never see half a removal.
     */
    void onPackageRemoved(String packageName) {
        synchronized (components) {
            for (Map<ComponentName, PackageParser.Component<?>> map : components) {
                map.keySet().removeIf(name -> name.getPackageName().equals(packageName));
            }
            providersByAuthority.values().removeIf(p -> p.owner.packageName.equals(packageName));
        }
    }

    /**
     * Each observer first gets the package-wide callback, then one per-user callback for each id
     * in userIds, in that order. A RemoteException ends the remaining callbacks of that observer
     * only; the loop goes on to the next observer.
     */
    void notifyInstalled(String packageName, int[] userIds, boolean update) {
        int count = observers.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IPackageObserver observer = observers.getBroadcastItem(i);
            try {
                if (update) {
                    observer.onPackageUpdate(packageName);
                } else {
                    observer.onPackageInstalled(packageName);
                }
                for (int userId : userIds) {
                    if (update) {
                        observer.onPackageUpdateAsUser(userId, packageName);
                    } else {
                        observer.onPackageInstalledAsUser(userId, packageName);
                    }
                }
            } catch (RemoteException e) {
                SLog.w(TAG, "observer error:%s", e);
            }
        }
        // Must pair with beginBroadcast even when some observers failed, or the list stays in
        // broadcast mode.
        observers.finishBroadcast();
    }

    /**
     * Same shape as notifyInstalled: one package-wide callback, then one per user, and a failure
     * skips only the rest of that observer's callbacks.
     */
    void notifyUninstalled(String packageName, int[] userIds) {
        int count = observers.beginBroadcast();
        for (int i = 0; i < count; i++) {
            IPackageObserver observer = observers.getBroadcastItem(i);
            try {
                observer.onPackageUninstalled(packageName);
                for (int userId : userIds) {
                    observer.onPackageUninstalledAsUser(userId, packageName);
                }
            } catch (RemoteException e) {
                SLog.w(TAG, "observer error:%s", e);
            }
        }
        observers.finishBroadcast();
    }

    /** The settings of a package installed for the user, or null. */
    private static PackageSettings installedSettings(String packageName, int userId) {
        // A registered package that is not installed for this user is treated the same as an
        // unknown one.
        PackageSettings settings = PackageRegistry.getSettings(packageName);
        return settings != null && settings.isInstalled(userId) ? settings : null;
    }

    /**
     * Gives a generated application info the uid and data folder of the sandbox user, and the
     * shared libraries its package uses.
     */
    private static ApplicationInfo forUser(ApplicationInfo info, int userId) {
        if (info == null) {
            return null;
        }
        // Works on a copy, so the caller's info is left unchanged. When the package has no
        // settings, the uid stays as generated.
        ApplicationInfo copy = new ApplicationInfo(info);
        PackageSettings settings = PackageRegistry.getSettings(info.packageName);
        if (settings != null) {
            copy.uid = UserHandleCompat.getUid(userId, settings.appId);
        }
        PackageRecord record = PackageRegistry.getPackage(info.packageName);
        if (record != null) {
            SharedLibraries.applyLibraries(copy, record, true);
        }
        copy.dataDir = LibraryPaths.getAppDataDir(userId, info.packageName).getPath();
        // All three data folders point at the same per-user directory.
        copy.credentialProtectedDataDir = copy.dataDir;
        copy.deviceProtectedDataDir = copy.dataDir;
        return copy;
    }

    /**
     * Changes info in place, replacing only its applicationInfo with a per-user copy. toInfo
     * passes a freshly copied info, so the parser's own objects are not changed.
     */
    private static <T extends ComponentInfo> T forUser(T info, int userId) {
        if (info != null) {
            info.applicationInfo = forUser(info.applicationInfo, userId);
        }
        return info;
    }

    /** Flags that name neither direct-boot match get both, as Android's package manager adds them. */
    private static int withDirectBoot(int flags) {
        // For example, flags 0 become MATCH_DIRECT_BOOT_AWARE | MATCH_DIRECT_BOOT_UNAWARE, while
        // flags with only MATCH_DIRECT_BOOT_AWARE set pass through unchanged.
        int both = PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE;
        return (flags & both) == 0 ? flags | both : flags;
    }

    /** The component's info for the user, a fresh copy. */
    private ComponentInfo toInfo(int kind, PackageParser.Component<?> component, int flags, int userId) {
        ComponentInfo info;
        // Direct-boot flags are filled in before generation, so a caller passing 0 still gets
        // components of both kinds.
        flags = withDirectBoot(flags);
        // Each branch wraps the generated info in a new object of the same type before forUser
        // changes it.
        switch (kind) {
            case SERVICE:
                info = new ServiceInfo(PackageParserHelper.toServiceInfo((PackageParser.Service) component, flags));
                break;
            case PROVIDER:
                info = new ProviderInfo(PackageParserHelper.toProviderInfo((PackageParser.Provider) component, flags));
                break;
            default:
                info = new ActivityInfo(PackageParserHelper.toActivityInfo((PackageParser.Activity) component, flags));
        }
        return forUser(info, userId);
    }

    /** Whether the component is installed for the user and not disabled. */
    private boolean isEnabled(PackageParser.Component<?> component, ComponentInfo info, int userId) {
        // A package not installed for the user makes every component disabled, whatever its state.
        if (installedSettings(component.owner.packageName, userId) == null) {
            return false;
        }
        // A DEFAULT state defers to the manifest's enabled value in info; any explicit state other
        // than ENABLED counts as disabled.
        int state = componentStates.getEnabledState(component.getComponentName(), userId);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return info.enabled;
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Checks install state but not enabled state, so a disabled component still returns info here,
     * while the query methods drop it.
     */
    private ComponentInfo getComponentInfo(int kind, ComponentName name, int flags, int userId) {
        PackageParser.Component<?> component;
        synchronized (components) {
            // The lock covers only the map read; info generation runs outside it.
            component = components[kind].get(name);
        }
        if (component == null || installedSettings(name.getPackageName(), userId) == null) {
            return null;
        }
        return toInfo(kind, component, flags, userId);
    }

    /**
     * Collects candidates under the lock, then matches and builds infos outside it. An explicit
     * component is taken without any filter matching. Otherwise every component of the kind is a
     * candidate, limited to intent.getPackage() when that is set.
     */
    private List<ResolveInfo> queryIntent(int kind, Intent intent, String resolvedType, int flags, int userId) {
        List<ResolveInfo> result = new ArrayList<>();
        List<PackageParser.Component<?>> candidates = new ArrayList<>();
        ComponentName explicit = intent.getComponent();
        synchronized (components) {
            if (explicit != null) {
                PackageParser.Component<?> component = components[kind].get(explicit);
                if (component != null) {
                    candidates.add(component);
                }
            } else {
                for (PackageParser.Component<?> component : components[kind].values()) {
                    if (intent.getPackage() == null || intent.getPackage().equals(component.owner.packageName)) {
                        candidates.add(component);
                    }
                }
            }
        }
        // A caller-given resolvedType takes precedence over the intent's own type.
        String type = resolvedType != null ? resolvedType : intent.getType();
        for (PackageParser.Component<?> component : candidates) {
            // For an explicit component matched stays null, so the priority stays 0, isDefault
            // stays false and no filter is attached.
            IntentFilter matched = explicit != null ? null : match(component, intent, type);
            if (explicit == null && matched == null) {
                continue;
            }
            ComponentInfo info = toInfo(kind, component, flags, userId);
            // Drops components not installed for the user or disabled by the stored state or the
            // manifest.
            if (!isEnabled(component, info, userId)) {
                continue;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            if (kind == SERVICE) {
                resolveInfo.serviceInfo = (ServiceInfo) info;
            } else if (kind == PROVIDER) {
                resolveInfo.providerInfo = (ProviderInfo) info;
            } else {
                resolveInfo.activityInfo = (ActivityInfo) info;
            }
            if (matched != null) {
                resolveInfo.priority = matched.getPriority();
                resolveInfo.isDefault = matched.hasCategory(Intent.CATEGORY_DEFAULT);
                if ((flags & PackageManager.GET_RESOLVED_FILTER) != 0) {
                    resolveInfo.filter = matched;
                }
            }
            result.add(resolveInfo);
        }
        // Sorts by highest priority first; resolveIntent and resolveService take index 0. For
        // example, priorities 0, 100 and -5 come out as 100, 0, -5. The sort is stable, so ties
        // keep HashMap iteration order, which is unspecified.
        result.sort((a, b) -> Integer.compare(b.priority, a.priority));
        return result;
    }

    /**
     * Returns the first of the component's filters that matches. IntentFilter.match returns a
     * negative code on a mismatch, so any result of zero or more counts as a match. TAG is passed
     * only as the log tag.
     */
    private static IntentFilter match(PackageParser.Component<?> component, Intent intent, String type) {
        for (IntentFilter filter : component.intents) {
            if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), TAG) >= 0) {
                return filter;
            }
        }
        return null;
    }

    @Override
    public int installPackage(String apkPath, int flags) {
        // Both install calls go straight to store, which is null until systemReady.
        return store.installPackage(apkPath, flags);
    }

    @Override
    public boolean uninstallPackage(String packageName) {
        return store.uninstallPackage(packageName);
    }

    @Override
    public InstalledAppInfo getInstalledAppInfo(String packageName, int flags) {
        // Needs only registry settings: flags are not read and no user is checked, so a registered
        // package appears whether or not it is installed for any user.
        PackageSettings settings = PackageRegistry.getSettings(packageName);
        if (settings == null) {
            return null;
        }
        return new InstalledAppInfo(packageName, AppInstallDirs.getInstance().getCodeDirectory(settings));
    }

    @Override
    public List<InstalledAppInfo> getInstalledInfoList(int flags) {
        List<InstalledAppInfo> result = new ArrayList<>();
        // Iterates over a copy of the names rather than the registry's own collection.
        for (String packageName : new ArrayList<>(PackageRegistry.getPackageNames())) {
            InstalledAppInfo info = getInstalledAppInfo(packageName, flags);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public int[] getPackageInstalledUsers(String packageName) {
        PackageSettings settings = PackageRegistry.getSettings(packageName);
        // Returns a clone, so callers cannot change the settings' array; an unknown package gives
        // an empty array, not null.
        return settings == null ? new int[0] : settings.installedUsers.clone();
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        // Needs both settings that show an install for this user and a parsed record; lacking
        // either gives null.
        PackageSettings settings = installedSettings(packageName, userId);
        PackageRecord record = PackageRegistry.getPackage(packageName);
        if (settings == null || record == null) {
            return null;
        }
        // Direct-boot flags are filled in for generation, but the signature checks below test the
        // flags as the caller passed them.
        PackageInfo info = PackageParserHelper.toPackageInfo(record.pkg, withDirectBoot(flags), settings.firstInstallTime, settings.lastUpdateTime);
        if (info == null) {
            return null;
        }
        info.applicationInfo = forUser(info.applicationInfo, userId);
        // Every component info is pointed at the same per-user application info, replacing the one
        // the generator attached.
        for (ComponentInfo[] infos : new ComponentInfo[][]{info.activities, info.receivers, info.services, info.providers}) {
            if (infos != null) {
                for (ComponentInfo componentInfo : infos) {
                    componentInfo.applicationInfo = info.applicationInfo;
                }
            }
        }
        // Signatures and signing info come from the record, collected when the APK was parsed.
        if ((flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = record.signatures;
        }
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = record.signingInfo;
        }
        return info;
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        PackageRecord record = PackageRegistry.getPackage(packageName);
        if (record == null || installedSettings(packageName, userId) == null) {
            return null;
        }
        // The install check comes before generation, so no info is built for a package this user
        // lacks.
        return forUser(PackageParserHelper.toApplicationInfo(record.pkg, withDirectBoot(flags)), userId);
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        List<PackageInfo> result = new ArrayList<>();
        // Works on a snapshot of the names; packages not installed for the user give null in
        // getPackageInfo and are skipped.
        for (String packageName : new ArrayList<>(PackageRegistry.getPackageNames())) {
            PackageInfo info = getPackageInfo(packageName, flags, userId);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
        List<ApplicationInfo> result = new ArrayList<>();
        for (String packageName : new ArrayList<>(PackageRegistry.getPackageNames())) {
            ApplicationInfo info = getApplicationInfo(packageName, flags, userId);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) {
        // Receivers are stored as Activity components, so getReceiverInfo below also returns
        // ActivityInfo.
        return (ActivityInfo) getComponentInfo(ACTIVITY, component, flags, userId);
    }

    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) {
        return (ActivityInfo) getComponentInfo(RECEIVER, component, flags, userId);
    }

    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) {
        return (ServiceInfo) getComponentInfo(SERVICE, component, flags, userId);
    }

    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) {
        return (ProviderInfo) getComponentInfo(PROVIDER, component, flags, userId);
    }

    @Override
    public boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) {
        PackageParser.Component<?> activity;
        synchronized (components) {
            activity = components[ACTIVITY].get(component);
        }
        return activity != null && match(activity, intent, resolvedType != null ? resolvedType : intent.getType()) != null;
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int userId) {
        return queryIntent(ACTIVITY, intent, resolvedType, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags, int userId) {
        return queryIntent(SERVICE, intent, resolvedType, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags, int userId) {
        return queryIntent(RECEIVER, intent, resolvedType, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags, int userId) {
        return queryIntent(PROVIDER, intent, resolvedType, flags, userId);
    }

    @Override
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId) {
        // The first entry of the sorted list is the highest-priority match; an empty list gives
        // null.
        List<ResolveInfo> list = queryIntentActivities(intent, resolvedType, flags, userId);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int userId) {
        List<ResolveInfo> list = queryIntentServices(intent, resolvedType, flags, userId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The service an intent of a sandbox app starts or binds, for ActiveServices. */
    public ServiceInfo resolveServiceInfo(Intent intent, String resolvedType, int userId) {
        // Flags 0 still get both direct-boot flags in toInfo, so services of both kinds resolve.
        ResolveInfo resolveInfo = resolveService(intent, resolvedType, 0, userId);
        return resolveInfo == null ? null : resolveInfo.serviceInfo;
    }

    /**
     * Looks up the provider by one authority, then returns null unless it is installed for the
     * user and enabled.
     */
    @Override
    public ProviderInfo resolveContentProvider(String authority, int flags, int userId) {
        PackageParser.Provider provider;
        synchronized (components) {
            provider = providersByAuthority.get(authority);
        }
        if (provider == null) {
            return null;
        }
        ProviderInfo info = (ProviderInfo) toInfo(PROVIDER, provider, flags, userId);
        return isEnabled(provider, info, userId) ? info : null;
    }

    @Override
    public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        // The user id comes from the uid. A provider is kept only when its per-user application
        // uid equals uid, it is enabled, and processName is null or equals its process name.
        int userId = UserHandleCompat.getUserId(uid);
        List<ProviderInfo> result = new ArrayList<>();
        List<PackageParser.Component<?>> providers;
        synchronized (components) {
            // Copies the providers under the lock, then builds an info for each one outside it,
            // before the uid filter runs.
            providers = new ArrayList<>(components[PROVIDER].values());
        }
        for (PackageParser.Component<?> provider : providers) {
            ProviderInfo info = (ProviderInfo) toInfo(PROVIDER, provider, flags, userId);
            if (info.applicationInfo.uid == uid && isEnabled(provider, info, userId)
                    && (processName == null || processName.equals(info.processName))) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public int getPackageUid(String packageName, int userId) {
        PackageSettings settings = installedSettings(packageName, userId);
        // Gives -1 when the package is not installed for the user; otherwise the uid is built from
        // that user and the package's app id.
        return settings == null ? -1 : UserHandleCompat.getUid(userId, settings.appId);
    }

    @Override
    public String[] getPackagesForUid(int uid) {
        List<String> names = new ArrayList<>();
        // Finds all packages sharing the uid's app id, keeping only those installed for the uid's
        // user; no match gives null rather than an empty array.
        for (PackageRecord record : PackageRegistry.getPackagesForAppId(UserHandleCompat.getAppId(uid))) {
            if (installedSettings(record.packageName, UserHandleCompat.getUserId(uid)) != null) {
                names.add(record.packageName);
            }
        }
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    @Override
    public String getNameForUid(int uid) {
        // Takes only the first record for the app id and does not check install state. With a
        // shared user id the result is "sharedUserId:uid"; for example, "com.x.shared" with uid
        // 10057 gives "com.x.shared:10057".
        List<PackageRecord> records = PackageRegistry.getPackagesForAppId(UserHandleCompat.getAppId(uid));
        if (records.isEmpty()) {
            return null;
        }
        PackageRecord record = records.get(0);
        return record.sharedUserId != null ? record.sharedUserId + ":" + uid : record.packageName;
    }

    @Override
    public int getUidForSharedUser(String sharedUserName, int userId) {
        int appId = store.uidAllocator.getAppIdByName(sharedUserName);
        // A negative app id from the allocator means the name is unknown, and the method returns
        // -1.
        return appId < 0 ? -1 : UserHandleCompat.getUid(userId, appId);
    }

    @Override
    public int checkSignatures(String packageName1, String packageName2) {
        PackageRecord record1 = PackageRegistry.getPackage(packageName1);
        PackageRecord record2 = PackageRegistry.getPackage(packageName2);
        // If either package is missing, the result is SIGNATURE_UNKNOWN_PACKAGE and no comparison
        // runs.
        if (record1 == null || record2 == null) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        return SignatureComparator.comparePackages(record1, record2);
    }

    /**
     * A sandbox app holds a permission that it requests and that the host holds.
     */
    @Override
    public int checkPermission(String permission, String packageName, int userId) {
        // Denies unless the package is registered, installed for the user and lists the permission
        // among its requested ones. Otherwise the answer is the host process's own grant, checked
        // for its pid and uid.
        PackageRecord record = PackageRegistry.getPackage(packageName);
        if (record == null || installedSettings(packageName, userId) == null
                || !record.pkg.requestedPermissions.contains(permission)) {
            return PackageManager.PERMISSION_DENIED;
        }
        return SandboxEngine.get().getContext().checkPermission(permission, Process.myPid(), Process.myUid());
    }

    @Override
    public PermissionInfo getPermissionInfo(String name, int flags) {
        // Holds packagesLock while walking the live packagesByName map. The first package, in map
        // order, that declares the name decides the result.
        synchronized (packagesLock) {
            for (PackageRecord record : PackageRegistry.packagesByName.values()) {
                for (PackageParser.Permission permission : record.pkg.permissions) {
                    if (permission.info.name.equals(name)) {
                        return PackageParser.generatePermissionInfo(permission, flags);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        // Same walk as getPermissionInfo, over the permission groups declared by each package.
        synchronized (packagesLock) {
            for (PackageRecord record : PackageRegistry.packagesByName.values()) {
                for (PackageParser.PermissionGroup group : record.pkg.permissionGroups) {
                    if (group.info.name.equals(name)) {
                        return PackageParser.generatePermissionGroupInfo(group, flags);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getComponentEnabledSetting(ComponentName component, int userId) {
        // Reads the stored state without checking that the package exists.
        return componentStates.getEnabledState(component, userId);
    }

    @Override
    public void setComponentEnabledSetting(ComponentName component, int userId, int newState, int flags) {
        // Only packages in the registry get a stored state; for others the call returns without
        // effect.
        if (PackageRegistry.getPackage(component.getPackageName()) != null) {
            componentStates.setEnabledState(component, newState, userId);
        }
    }

    @Override
    public void registerObserver(IBinder observer) {
        // RemoteCallbackList keys registrations by the binder, so unregistering with the same
        // binder removes the entry.
        observers.register(IPackageObserver.Stub.asInterface(observer));
    }

    @Override
    public void unregisterObserver(IBinder observer) {
        observers.unregister(IPackageObserver.Stub.asInterface(observer));
    }

    @Override
    public int createSession(SessionParams params, String installerPackageName, int userId, int installerUid) {
        // All the session calls below go to sessions; this class keeps no session state of its
        // own.
        return sessions.createSession(params, installerPackageName, userId, installerUid);
    }

    @Override
    public IPackageInstallerSession openSession(int sessionId) {
        return sessions.openSession(sessionId);
    }

    @Override
    public SessionInfo getSessionInfo(int sessionId) {
        return sessions.getSessionInfo(sessionId);
    }

    @Override
    public List<SessionInfo> getAllSessions(int userId) {
        // getAllSessions passes null as the installer name, where getMySessions passes the
        // caller's name.
        return sessions.getSessions(null, userId);
    }

    @Override
    public List<SessionInfo> getMySessions(String installerPackageName, int userId) {
        return sessions.getSessions(installerPackageName, userId);
    }

    @Override
    public void updateSessionAppIcon(int sessionId, Bitmap appIcon) {
        sessions.updateAppIcon(sessionId, appIcon);
    }

    @Override
    public void updateSessionAppLabel(int sessionId, String appLabel) {
        sessions.updateAppLabel(sessionId, appLabel);
    }

    @Override
    public void abandonSession(int sessionId) {
        sessions.abandonSession(sessionId);
    }

    @Override
    public void registerCallback(IPackageInstallerCallback callback, int userId) {
        sessions.callbacks.register(callback, userId);
    }

    @Override
    public void unregisterCallback(IPackageInstallerCallback callback) {
        sessions.callbacks.unregister(callback);
    }

    @Override
    public void setPermissionsResult(int sessionId, boolean accepted) {
        sessions.setPermissionsResult(sessionId, accepted);
    }
}
