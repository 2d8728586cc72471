/*
 * Static accessors that report the identity of the sandboxed app in the current process. Most ask
 * SandboxEngine whether this is an app process and, if so, read HostEnvironment; otherwise they
 * return a fixed fallback such as null, Process.SYSTEM_UID, user 0 or false. Deprecated members
 * forward to their current names, and the two instance methods report the engine's real package
 * and process.
 */
package com.jalsatix.virtual.core;

import android.hook.ProcessHelper;
import android.hook.InstrumentationProxy;
import android.hook.NativeLibUtils;
import android.hook.HostEnvironment;
import android.app.Application;
import android.os.Process;

import com.jalsatix.virtual.jni.SandboxNative;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

public class AppProcess implements IStorageComponent {
    /**
     * Built on getAppUid, so outside an app process this yields the app id of SYSTEM_UID.
     */
    public static int getAppId() {
        return UserHandleCompat.getAppId(getAppUid());
    }

    @Deprecated
    public static Class<?> getAppInstrumentationClass() {
        return InstrumentationProxy.class;
    }

    public static String getAppPackage() {
        if (SandboxEngine.get().isAppProcess()) {
            return HostEnvironment.get().getPackageName();
        }
        return null;
    }

    @Deprecated
    public static String getAppProcess() {
        return getAppProcessName();
    }

    public static String getAppProcessName() {
        if (SandboxEngine.get().isAppProcess()) {
            return HostEnvironment.get().getProcessName();
        }
        return null;
    }

    /**
     * Unlike most getters here, this one and isAppForeground read HostEnvironment without checking
     * isAppProcess.
     */
    public static int getAppTargetSdkVersion() {
        return HostEnvironment.get().getTargetSdkVersion();
    }

    public static int getAppUid() {
        if (SandboxEngine.get().isAppProcess()) {
            return HostEnvironment.get().getUid();
        }
        return Process.SYSTEM_UID;
    }

    /**
     * The user id is split out of the host uid, not read from the engine; outside an app process
     * user 0 is assumed.
     */
    public static int getAppUserId() {
        if (SandboxEngine.get().isAppProcess()) {
            return getUserId(HostEnvironment.get().getUid());
        }
        return 0;
    }

    public static Application getApplication() {
        if (SandboxEngine.get().isAppProcess()) {
            return HostEnvironment.get().getApplication();
        }
        return null;
    }

    @Deprecated
    public static int getBaseVUid() {
        return getAppId();
    }

    /**
     * Picks one of four ABI names from bitness and arm: a 64-bit arm process gives arm64-v8a,
     * while a 32-bit non-arm one gives x86.
     */
    public static String getCurrentAbi() {
        if (is64bit()) {
            if (isArm()) {
                return "arm64-v8a";
            }
            return "x86_64";
        }
        if (isArm()) {
            return "armeabi-v7a";
        }
        return "x86";
    }

    /**
     * Real ids come from the engine itself and are returned in any process, unlike the app ids
     * above.
     */
    public static int getRealUid() {
        return SandboxEngine.get().myUid();
    }

    public static int getRealUserId() {
        return SandboxEngine.get().myUserId();
    }

    public static int getUserId(int uid) {
        return UserHandleCompat.getUserId(uid);
    }

    @Deprecated
    public static int getVUid() {
        return getAppUid();
    }

    public static boolean is64bit() {
        return ProcessHelper.is64Bit();
    }

    public static boolean isAppForeground() {
        return HostEnvironment.get().isForeground();
    }

    public static boolean isAppRunning() {
        if (SandboxEngine.get().isAppProcess()) {
            return HostEnvironment.get().isRunning();
        }
        return false;
    }

    public static boolean isArm() {
        return NativeLibUtils.isArmDevice();
    }

    /**
     * Plugin status is a config flag and only counts inside an app process.
     */
    public static boolean isPluginProcess() {
        if (SandboxEngine.get().isAppProcess()) {
            return SandboxEngine.getConfig().isPluginApp();
        }
        return false;
    }

    public static boolean isSandboxIOWork() {
        return SandboxNative.isIOWorking();
    }

    public String getRealPackageName() {
        return SandboxEngine.get().getCurrentPackage();
    }

    public String getRealProcessName() {
        return SandboxEngine.get().getProcessName();
    }
}
