/*
 * Wraps a PackageManager and answers three lookups by calling the underlying package manager
 * service object directly with the real user id, unless caches are reported disabled, in which
 * case it defers to the wrapped manager.
 */
package android.hook;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.os.Build;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;

public class ReflectPackageManager extends ForwardingPackageManager {

    private final Object pmService;

    public ReflectPackageManager(PackageManager target) {
        super(target);
        // Resolved once, so all three overrides call this same service object for the life of the
        // wrapper.
        pmService = PackageManagerProxy.getIPackageManager(target);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
        if (PackageManagerHook.isCachesDisabled()) {
            return super.getApplicationInfo(packageName, flags);
        }

        try {
            ApplicationInfo info = PackageManagerMethods.getApplicationInfo.call(pmService, packageName, flags, UserHandleCompat.realUserId());
            if (info != null) {
                return info;
            }
        } catch (Throwable e) {
            if (e.getCause() != null) {
                throw e;
            }
        }
        throw new NameNotFoundException(packageName);
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        if (PackageManagerHook.isCachesDisabled()) {
            return super.getPackageInfo(packageName, flags);
        }

        try {
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the versioned lookup is used, with the package at its highest
                // version.
                info = PackageManagerMethods.getPackageInfoVersioned.call(pmService,
                        new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST), flags, UserHandleCompat.realUserId());
            } else {
                info = PackageManagerMethods.getPackageInfo.call(pmService, packageName, flags, UserHandleCompat.realUserId());
            }
            if (info != null) {
                return info;
            }
        } catch (Throwable e) {
            if (e.getCause() != null) {
                throw e;
            }
        }
        throw new NameNotFoundException(packageName);
    }

    @Override
    public String[] getPackagesForUid(int uid) {
        if (PackageManagerHook.isCachesDisabled()) {
            return super.getPackagesForUid(uid);
        }

        try {
            return PackageManagerMethods.getPackagesForUid.call(pmService, uid);
        } catch (Throwable e) {
            if (e.getCause() != null) {
                throw e;
            }
        }
        return null;
    }
}
