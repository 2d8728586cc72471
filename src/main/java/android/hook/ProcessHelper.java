/*
 * Static process-level helpers: a main-looper Handler, a one-time record of the process name and
 * package, process exit, and VM and ABI checks. When the name is recorded, it is also written to
 * argv0 and the app-name slot through reflection.
 */
package android.hook;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.utils.SLog;

public class ProcessHelper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String mPackageName;
    private static String processName;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Never returns; the generic return type lets callers write return rethrowAsRuntime(e) in any
     * method.
     */
    public static <T> T rethrowAsRuntime(Throwable e) throws RuntimeException {
        e.printStackTrace();
        throw new RuntimeException("transact remote server failed", e);
    }

    public static void initProcessName(String name, ApplicationInfo info) {
        // The first call wins; later calls are ignored even with a different name, and the package
        // name is recorded only with it.
        if (processName != null) {
            return;
        }
        mPackageName = info.packageName;
        processName = name;
        // Renames the process via argv0 and the app name, with user id 0 passed to setAppName.
        Argv0Reflect.setArgV0.call(name);
        ProcessNameReflect.setAppName.call(name, 0);
    }

    public static String getProcessName() {
        return processName;
    }

    public static void exitProcess() {
        SLog.d(ProcessHelper.class.getSimpleName(), "Exit process : %s (%s).", getProcessName(), SandboxEngine.get().getProcessName());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isVmVersion2() {
        // True when the VM version string starts with "2", as ART's does.
        return System.getProperty("java.vm.version").startsWith("2");
    }

    public static boolean is64Bit() {
        // Process.is64Bit exists from API 23; earlier releases ask VMRuntime through reflection.
        if (Build.VERSION.SDK_INT >= 23) {
            return android.os.Process.is64Bit();
        }
        return VMRuntimeRef.is64Bit.call(VMRuntimeRef.getRuntime.call()).booleanValue();
    }
}
