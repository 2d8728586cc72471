/*
 * Builds and parses string keys that tie a name to a process name and a user id. The prefix
 * methods put processName@userId directly in front of a name unless it is already there. The
 * removal methods drop that many leading characters. makeProcessKey builds keys of the form
 * package[:process]@userId, which isPackageUserTag and extractProcessName read back. Host or
 * plugin names, checked with SandboxConfig, pass through unchanged, and the Checked variants also
 * exempt "miscellaneous" and plugin names.
 */
package android.hook;

import com.jalsatix.virtual.core.SandboxConfig;

public class PackageUserKeys {

    /**
     * For example, ("chan", "com.a", 0) gives com.a@0chan, with no separator after the prefix. An
     * already prefixed name is returned as it is, so repeated calls never stack prefixes, and a
     * null name gives null.
     */
    public static String prefixWithPackageUser(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)) {
            return packageName;
        }
        String packageUserPrefix = processName + "@" + userId;
        if (packageName == null) {
            return null;
        }
        if (!packageName.startsWith(packageUserPrefix)) {
            return packageUserPrefix + packageName;
        }
        return packageName;
    }

    /**
     * Same as prefixWithPackageUser except for the extra exemptions and a null name giving the
     * bare prefix. removePackageUserPrefixChecked undoes it.
     */
    public static String prefixWithPackageUserChecked(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)
            || "miscellaneous".equals(packageName)
            || PluginNameUtils.isPluginName(packageName)) {
            return packageName;
        }
        String packageUserPrefix = processName + "@" + userId;
        if (packageName == null) {
            return packageUserPrefix;
        }
        if (!packageName.startsWith(packageUserPrefix)) {
            return packageUserPrefix + packageName;
        }
        return packageName;
    }

    public static boolean isPackageUserGroupId(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)) {
            return false;
        }
        if (packageName == null) {
            return false;
        }
        // This is a plain prefix test, so with userId 1 a name prefixed for user 10, such as
        // com.a@10x, also matches.
        return packageName.startsWith(processName + "@" + userId);
    }

    /**
     * @return true if the key ends with "@userId" and starts with "packageName@" or "packageName:"
     */
    public static boolean isPackageUserTag(String processKey, String packageName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(packageName)) {
            return false;
        }
        if (processKey == null) {
            return false;
        }
        // The user suffix is checked first, then either key form that makeProcessKey produces.
        if (!processKey.endsWith("@" + userId)) {
            return false;
        }
        return processKey.startsWith(packageName + "@") || processKey.startsWith(packageName + ":");
    }

    /**
     * Drops the first prefix-length characters without checking that they match, so callers should
     * pass prefixed names; for example, com.a@0chan gives chan.
     */
    public static String removePackageUserPrefix(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)) {
            return packageName;
        }
        if (packageName == null) {
            return null;
        }
        String packageUserPrefix = processName + "@" + userId;
        int prefixLen = packageUserPrefix.length();
        // A name no longer than the prefix is returned whole, so a bare prefix is never reduced to
        // an empty string.
        return prefixLen < packageName.length() ? packageName.substring(prefixLen) : packageName;
    }

    public static boolean isPackageUserChannelId(String packageName, String processName, int userId) {
        // Same prefix test as isPackageUserGroupId, except that "miscellaneous" always gives
        // false.
        if (SandboxConfig.isHostOrPluginPackageName(processName) || "miscellaneous".equals(packageName)) {
            return false;
        }
        if (packageName == null) {
            return false;
        }
        return packageName.startsWith(processName + "@" + userId);
    }

    /**
     * Inverse of prefixWithPackageUserChecked, with the same exemptions, so exempt names
     * round-trip unchanged.
     */
    public static String removePackageUserPrefixChecked(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)
            || "miscellaneous".equals(packageName)
            || PluginNameUtils.isPluginName(packageName)) {
            return packageName;
        }

        if (packageName == null) {
            return null;
        }
        String packageUserPrefix = processName + "@" + userId;
        int prefixLen = packageUserPrefix.length();
        return prefixLen < packageName.length() ? packageName.substring(prefixLen) : packageName;
    }

    public static String extractProcessName(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)) {
            return packageName;
        }
        if (packageName == null) {
            return null;
        }
        // An exact processName@userId key names no sub-process, so it gives null.
        if (packageName.equals(processName + "@" + userId)) {
            return null;
        }
        // The part between "processName:" and "@userId" is what makeProcessKey was given. For
        // example, com.a:svc@0 with processName com.a and userId 0 gives svc.
        int processTagIndex = packageName.indexOf(processName + ":");
        int packageUserIndex = packageName.lastIndexOf("@" + userId);
        int start = processTagIndex + processName.length() + 1;
        if (processTagIndex >= 0 && packageUserIndex >= start) {
            return packageName.substring(start, packageUserIndex);
        }
        // A key with the process tag but no user suffix, such as com.a:svc, still gives svc.
        if (processTagIndex >= 0) {
            return packageName.substring(start);
        }
        // The check is > 0 rather than >= 0, so a name that starts with the suffix is not cut to
        // an empty string. For example, x@0 gives x.
        if (packageUserIndex > 0) {
            return packageName.substring(0, packageUserIndex);
        }
        return packageName;
    }

    /**
     * Behaves like prefixWithPackageUser except that a null name gives the bare prefix.
     */
    public static String withPackageUserPrefix(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)) {
            return packageName;
        }
        String packageUserPrefix = processName + "@" + userId;
        if (packageName == null) {
            return packageUserPrefix;
        }
        if (!packageName.startsWith(packageUserPrefix)) {
            return packageUserPrefix + packageName;
        }
        return packageName;
    }

    /**
     * Behaves the same as removePackageUserPrefix.
     */
    public static String stripPackageUserPrefix(String packageName, String processName, int userId) {
        if (SandboxConfig.isHostOrPluginPackageName(processName)) {
            return packageName;
        }
        if (packageName == null) {
            return null;
        }
        String packageUserPrefix = processName + "@" + userId;
        int prefixLen = packageUserPrefix.length();
        return prefixLen < packageName.length() ? packageName.substring(prefixLen) : packageName;
    }

    public static String makeProcessKey(String packageName, String processName, int userId) {
        // A host or plugin package gets processName back, with no user suffix and possibly null.
        if (SandboxConfig.isHostOrPluginPackageName(packageName)) {
            return processName;
        }
        // For example, (com.a, svc, 0) gives com.a:svc@0, and a null processName gives com.a@0.
        // isPackageUserTag accepts both forms.
        String processKey = processName == null ? packageName : packageName + ":" + processName;
        return processKey + "@" + userId;
    }
}
