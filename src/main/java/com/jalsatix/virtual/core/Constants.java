/*
 * Shared string keys, action names, package names and flag values used across the sandbox, plus
 * two lookups that classify a package name. Intent actions carry a virtual prefix, and many
 * internal extra keys share the _INNER_| prefix. Nested types group ABI names, shell helper names,
 * native hook and setup bit flags, and notification channel and group ids.
 */
package com.jalsatix.virtual.core;

public class Constants implements IStorageComponent {
    /**
     * Each action starts with virtual., so none equals the platform action that shares its suffix.
     */
    public static final String ACTION_APP_CRASH = "virtual.intent.action.app_crash";
    public static final String ACTION_APP_LAUNCH = "virtual.intent.action.app_launch";
    public static final String ACTION_BOOT_COMPLETED = "virtual.android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_MEDIA_SCANNER_SCAN_FILE = "virtual.android.intent.action.MEDIA_SCANNER_SCAN_FILE";
    public static final String ACTION_NEW_TASK_CREATED = "virtual.intent.action.APP_LAUNCHED";
    public static final String ACTION_PACKAGE_ADDED = "virtual.android.intent.action.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_CHANGED = "virtual.android.intent.action.PACKAGE_CHANGED";
    public static final String ACTION_PACKAGE_REMOVED = "virtual.android.intent.action.PACKAGE_REMOVED";
    public static final String ACTION_PACKAGE_REPLACED = "virtual.android.intent.action.PACKAGE_REPLACED";
    public static final String ACTION_USER_ADDED = "virtual.android.intent.action.USER_ADDED";
    public static final String ACTION_USER_INFO_CHANGED = "virtual.android.intent.action.USER_CHANGED";
    public static final String ACTION_USER_REMOVED = "virtual.android.intent.action.USER_REMOVED";
    public static final String ACTION_USER_STARTED = "virtual.android.intent.action.USER_STARTED";
    public static final String CALL_METHOD = "get_server_manager";
    public static final String CALL_METHOD_INIT = "attachThread";
    public static final String CALL_STARTUP = "init";
    public static final String CAMERA_PACKAGE = "com.android.camera2";
    public static final String CAMERA_PACKAGE2 = "com.android.camera2.ex";
    public static final String CATEGORY_INNER = "sandbox.intent.category.INNER";
    /**
     * Keys beginning with _INNER_| form one family, used here for component info, categories,
     * activity, ABI, intent, privilege package, start id, token and user id.
     */
    public static final String COMPONENT_INFO_DATA = "_INNER_|_info_";
    public static final String CONTACTS_PACKAGE = "com.android.contacts2";
    public static final String DEFAULT_SMS_APP_SETTING = "sms_default_application";
    public static final String DIALER_PACKAGE = "com.android.dialer.plus";
    public static final String EXTRA_ARGS = "extras.args";
    public static final String EXTRA_BADGER_COUNT = "badgerCount";
    public static final String EXTRA_BINDER = "extras.binder";
    public static final String EXTRA_BINDER2 = "extras.binder2";
    public static final String EXTRA_CATEGORIES = "_INNER_|categories";
    public static final String EXTRA_CLASS_NAME = "className";
    public static final String EXTRA_COMPONENT_NAME = "_INNER_|activity";
    public static final String EXTRA_CONFIG = "extras.config";
    public static final String EXTRA_DATA = "extras.data";
    public static final String EXTRA_INSTALL_LOCATION = "installLocation";
    public static final String EXTRA_INSTALL_OUTSIDE = "outside";
    public static final String EXTRA_INTENT = "extras.target.intent";
    public static final String EXTRA_INTENT2 = "extras.target.intent2";
    public static final String EXTRA_PACKAGE_NAME = "android.intent.extra.package_name";
    /**
     * Holds the same string as PID_DATA, so either name reads and writes one extra.
     */
    public static final String EXTRA_PID = "extras.target.pid";
    public static final String EXTRA_PROCESS_NAME = "extras.process_name";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_SEASON = "extras.season";
    public static final String EXTRA_SET_MODE = "set_mode";
    public static final String EXTRA_TARGET_ABI = "_INNER_|cpu_abi";
    public static final String EXTRA_TOP_ACTIVITY = "origin_topActivity";
    /**
     * Same string as UID_DATA, so both names refer to one extra.
     */
    public static final String EXTRA_UID = "android.intent.extra.uid";
    /**
     * Kept alongside EXTRA_USER_ID, but the two strings differ, so an extra written under one is
     * not found under the other.
     */
    @Deprecated
    public static final String EXTRA_USER_HANDLE = "android.intent.extra.user_handle";
    public static final String EXTRA_USER_ID = "android.intent.extra.user_id";
    public static final String GALLERY_PACKAGE = "com.android.gallery3d";
    public static final String GALLERY_PACKAGE2 = "com.android.gallery3d.ex";
    public static final String INSTALLER_PACKAGE = "com.android.packageinstaller";
    /**
     * By Android manifest rules a process name starting with a colon is appended to the app's
     * package name to form a private process; SERVER_PROCESS_NAME below uses the same form.
     */
    public static final String INSTALLER_PROCESS_NAME = ":installer";
    public static final String INTENT_DATA = "_INNER_|_intent_";
    /**
     * Not final, so any code can change it at runtime; it starts as true.
     */
    public static boolean MULTI_USER_APPLICATION_UID = true;
    /**
     * PERMISSION_GRANTED 0 and PERMISSION_DENIED -1 match the PackageManager values;
     * PERMISSION_DEFAULT -999 equals neither.
     */
    public static final int PERMISSION_DEFAULT = -999;
    public static final int PERMISSION_DENIED = -1;
    public static final int PERMISSION_GRANTED = 0;
    public static final String PID_DATA = "extras.target.pid";
    public static final String PRIVILEGE_PKG_DATA = "_INNER_|_privilege_pkg_";
    public static final String PROVIDER_CONTACTS_PKG = "com.android.providers.contacts";
    public static final String PROVIDER_DOWNLOAD_PKG = "com.android.providers.download";
    public static final String PROVIDER_MEDIA_PKG = "com.android.providers.media";
    /**
     * PROVIDER_TELEPHONY_PKG is declared below, so this initializer names it through the class.
     * The array also lists the download provider, which isSystemProvider does not match.
     */
    public static final String[] PROVIDER_PKG = {Constants.PROVIDER_TELEPHONY_PKG, PROVIDER_CONTACTS_PKG, PROVIDER_MEDIA_PKG, PROVIDER_DOWNLOAD_PKG};
    public static final String PROVIDER_TELEPHONY_PKG = "com.android.providers.telephony";
    public static final String READ_MEDIA_PERMISSION = "android.permission.READ_MEDIA";
    public static final String REAL_PERMISSION_PREFIX = "_virtual_real_";
    public static final String SERVER_PROCESS_NAME = ":x";
    public static final String SMS_PACKAGE = "com.android.messaging";
    public static final String START_ID_DATA = "_INNER_|_startid_";
    public static final String TOKEN_DATA = "_INNER_|_token_";
    public static final String UID_DATA = "android.intent.extra.uid";
    public static final String USER_ID_DATA = "_INNER_|_userId_";
    public static final String VENDING_PKG = "com.android.vending";
    public static final String WRITE_MEDIA_PERMISSION = "android.permission.WRITE_MEDIA";

    /**
     * A null pkg makes each fixed comparison false, and the comparisons short-circuit, so
     * SandboxEngine.getConfig() is reached only when none of the six fixed names matches; the
     * dialer is matched through the configured dialer package rather than DIALER_PACKAGE, and the
     * SMS and vending names are not checked.
     */
    public static boolean isSystemApp(String pkg) {
        return CAMERA_PACKAGE.equals(pkg) || CONTACTS_PACKAGE.equals(pkg) || GALLERY_PACKAGE.equals(pkg) || GALLERY_PACKAGE2.equals(pkg) || INSTALLER_PACKAGE.equals(pkg) || CAMERA_PACKAGE2.equals(pkg) || SandboxEngine.getConfig().getDialerPackage().equals(pkg);
    }

    /**
     * Matches only the telephony, contacts and media providers; a null pkg gives false.
     */
    public static boolean isSystemProvider(String pkg) {
        return PROVIDER_TELEPHONY_PKG.equals(pkg) || PROVIDER_CONTACTS_PKG.equals(pkg) || PROVIDER_MEDIA_PKG.equals(pkg);
    }

    /**
     * AppProcess.getCurrentAbi returns four of these names as literals; plain ARM is never
     * returned there.
     */
    public interface ABI extends IStorageComponent {
        public static final String ARM = "armeabi";
        public static final String ARM64_V8A = "arm64-v8a";
        public static final String ARM_V7A = "armeabi-v7a";
        public static final String Intel_X86 = "x86";
        public static final String Intel_X86_64 = "x86_64";
    }

    public static class Bin implements IStorageComponent {
        public static final String CAT = "cat";
        public static final String CMD = "cmd";
        public static final String LIB_NAME = "libvshell.so";
        public static final String PS = "ps";
        public static final String SHELL = "shell";
        public static final int VERSION = 5;
        /**
         * Lists the four command names in the order shell, ps, cat, cmd; LIB_NAME and VERSION are
         * not part of it.
         */
        public static final String[] VALUES = {SHELL, PS, CAT, CMD};
    }

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one mask; for example
     * FLAG_HOOK_MAP | FLAG_HOOK_SYSCALL is 2 + 8 = 10, and mask & FLAG_HOOK_SYSCALL then gives 8,
     * meaning that flag is set.
     */
    public interface JniHookFlags extends IStorageComponent {
        int FLAG_DISABLE_DLOPEN = 1;
        int FLAG_HOOK_MAP = 2;
        int FLAG_HOOK_OTHER_PROCESS = 16;
        int FLAG_HOOK_POPEN = 64;
        int FLAG_HOOK_PROCESS = 4;
        int FLAG_HOOK_REAL_PATH = 32;
        int FLAG_HOOK_SKIP_JSB = 128;
        @Deprecated
        int FLAG_HOOK_SVC = 1024;
        int FLAG_HOOK_SYSCALL = 8;
    }

    /**
     * These are single bits as well: OR-ing all three gives 1 + 2 + 4 = 7.
     */
    public interface JniSetupFlags extends IStorageComponent {
        public static final int FLAG_HOOK_REPLACE_CALLING_UID = 2;
        public static final int FLAG_HOOK_REPLACE_SETUP = 1;
        public static final int FLAG_HOOK_REPLACE_SETUP_ALL = 4;
    }

    /**
     * Four channel ids and four group ids, all beginning with virtual_; the fields are non-final,
     * so code can replace them at runtime.
     */
    public static class Notifications implements IStorageComponent {
        public static String NOTIFICATION_CHANNEL = "virtual_default";
        public static String NOTIFICATION_LIGHT_CHANNEL = "virtual_light";
        public static String NOTIFICATION_DAEMON_CHANNEL = "virtual_daemon";
        public static String NOTIFICATION_SYSTEM_CHANNEL = "virtual_system";
        public static String NOTIFICATION_GROUP_APP = "virtual_group_app";
        public static String NOTIFICATION_GROUP_PHONE = "virtual_group_phone";
        public static String NOTIFICATION_GROUP_DAEMON = "virtual_group_daemon";
        public static String NOTIFICATION_GROUP_SYSTEM = "virtual_group_system";
    }
}
