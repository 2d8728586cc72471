package com.jalsatix.virtual.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

/**
 * The host app's policy for the engine. The host subclasses it and hands it to
 * SandboxEngine.startup; every answer here is the plain default: nothing hidden, outside apps
 * visible, no intent or result rewritten.
 */
public abstract class SandboxConfig {
    /** The host app's package, whose processes and components the engine runs in. */
    public abstract String getHostPackageName();

    /** True for the host's own package (the engine and its stub components live there). */
    public static boolean isHostOrPluginPackageName(String packageName) {
        return packageName != null && (packageName.equals(SandboxEngine.getConfig().getHostPackageName())
                || packageName.equals(SandboxEngine.get().getCurrentPackage()));
    }

    public boolean isSystemApp(String packageName) {
        return Constants.isSystemApp(packageName);
    }

    public boolean isPluginApp() {
        return false;
    }

    public String getDialerPackage() {
        return Constants.DIALER_PACKAGE;
    }

    public String getSmsPackage() {
        return Constants.SMS_PACKAGE;
    }

    /** The installer to report for a guest package; null reports the package installer. */
    public String getInstallerPackageName(String packageName) {
        return null;
    }

    /** False: guest windows show the sandbox's own wallpaper. */
    public boolean isUseOutsideWallpaper() {
        return false;
    }

    /** False: a guest's system managers keep the host's op package. */
    public boolean isUseRealOpPackage(String packageName) {
        return false;
    }

    public boolean isLauncherHidden(ApplicationInfo info) {
        return false;
    }

    public boolean isAllowFindOutsideApplications(String packageName) {
        return true;
    }

    public boolean isVisiblePackage(ApplicationInfo info) {
        return true;
    }

    public boolean isVisiblePackage(String packageName) {
        return true;
    }

    /** Whether system apps may answer an intent that the sandbox would otherwise keep inside. */
    public boolean isFoundOutsideApp(Intent intent) {
        return true;
    }

    /** An intent the host wants for itself besides those naming its package. */
    public boolean isHostIntent(Intent intent) {
        return false;
    }

    /** True for the authorities of the engine itself (its service manager and stub providers). */
    public boolean isSandboxProvider(String authority) {
        return authority != null && authority.startsWith(getHostPackageName() + ".virtual");
    }

    /** Whether a guest's content observers on this authority are kept in the sandbox (kind 1 = observer). */
    public boolean isProviderConfigEnable(String authority, String packageName, int userId, int kind) {
        return true;
    }

    public boolean isDisableReceiveScreenOnOff(String packageName, int userId) {
        return false;
    }

    public boolean isDisableDrawOverlays(String packageName) {
        return false;
    }

    public boolean canRequestPackageInstalls(String packageName) {
        return true;
    }

    /** A replacement for the intent a guest starts, or null to start it as it is. */
    public Intent onExecStartActivity(Intent intent, String packageName, int userId) {
        return null;
    }

    /** A replacement for the result a guest activity receives, or null to deliver it as it is. */
    public Intent onHandleActivityResult(int requestCode, int resultCode, Intent data, String packageName, int userId) {
        return null;
    }

    /** Told when a duplicate launch of a guest activity is dropped. */
    public void onLaunchActivityCrash(boolean relaunch) {
    }

    /** Whether the mirrors of this guest need the hidden-API exemption re-applied. */
    public boolean needReloadHook(String packageName) {
        return false;
    }

    /** Exempts this process from the hidden-API checks that the mirrors run into. */
    public void enableHideAPI(Context context) {
        try {
            dalvik.system.VMRuntime.getRuntime().setHiddenApiExemptions(new String[]{"L"});
        } catch (Throwable ignored) {
            // Before Android 9 there is nothing to exempt.
        }
    }
}
