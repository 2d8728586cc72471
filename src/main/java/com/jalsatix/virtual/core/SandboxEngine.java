package com.jalsatix.virtual.core;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hook.ComponentRegistry;
import android.hook.BridgeProvider;
import android.hook.HostEnvironment;
import android.hook.ReflectPackageManager;
import android.hook.SandboxServiceManager;
import android.os.Process;
import android.os.UserHandle;

import com.jalsatix.virtual.proxy.BridgeManager;
import com.jalsatix.virtual.tool.utils.SLog;

/**
 * The engine in this process. The host app starts it from Application.attachBaseContext
 * (startup) and runs the per-process start from Application.onCreate (initProcess). The kind of
 * process comes from its name: the host package is the main process, ":x" the server,
 * ":installer" the installer and ":p<N>" a guest app process in stub slot N.
 */
public final class SandboxEngine {
    private static final String TAG = "SandboxEngine";
    private static final SandboxEngine sInstance = new SandboxEngine();
    private static SandboxConfig sConfig;

    private Context context;
    private String processName;
    private ProcessKind processKind = ProcessKind.OTHER;
    private boolean startup;
    private PackageManager unHookPackageManager;

    private enum ProcessKind {MAIN, SERVER, INSTALLER, APP, OTHER}

    private SandboxEngine() {
    }

    public static SandboxEngine get() {
        return sInstance;
    }

    public static SandboxConfig getConfig() {
        return sConfig;
    }

    /** The framework's ActivityThread of this process. */
    public static ActivityThread mainThread() {
        return ActivityThread.currentActivityThread();
    }

    public static PackageManager getPM() {
        return get().getContext().getPackageManager();
    }

    /**
     * The host's package manager as it was before this process's hooks: it asks the system
     * directly, past the guest's package hook. Made in initProcess, before the hooks go in.
     */
    public PackageManager getUnHookPackageManager() {
        return unHookPackageManager;
    }

    /**
     * Takes the host context and policy and works out the kind of this process. Run from
     * attachBaseContext, before any other engine call.
     */
    public void startup(Context context, SandboxConfig config) {
        this.context = context;
        sConfig = config;
        String name = ActivityThread.currentProcessName();
        processName = name != null ? name : context.getApplicationInfo().processName;
        String packageName = getCurrentPackage();
        BridgeManager.get().init(packageName, config.getHostPackageName());
        BridgeManager.get().setProvider(new BridgeProvider());
        if (processName.equals(packageName)) {
            processKind = ProcessKind.MAIN;
        } else if (processName.equals(packageName + Constants.SERVER_PROCESS_NAME)) {
            processKind = ProcessKind.SERVER;
        } else if (processName.equals(packageName + Constants.INSTALLER_PROCESS_NAME)) {
            processKind = ProcessKind.INSTALLER;
        } else if (BridgeManager.get().isBridgeProcess(processName)) {
            processKind = ProcessKind.APP;
        } else {
            processKind = ProcessKind.OTHER;
        }
        startup = true;
        SLog.i(TAG, "started in %s (%s process)", processName, processKind);
    }

    /**
     * The per-process start, run from Application.onCreate: the server publishes the sandbox
     * services, a guest process attaches to it, and every process injects the hooks the registry
     * holds for its kind.
     */
    public void initProcess() {
        unHookPackageManager = new ReflectPackageManager(context.getPackageManager());
        if (isSystemProcess()) {
            SandboxServiceManager.get();
        }
        if (isAppProcess()) {
            HostEnvironment.get().attach();
        }
        injectHooks();
    }

    private void injectHooks() {
        ComponentRegistry.getInstance().startInjection();
        ComponentRegistry.getInstance().injectAll();
    }

    public Context getContext() {
        return context;
    }

    /** The package this process runs as: the host's. */
    public String getCurrentPackage() {
        return context.getPackageName();
    }

    public String getProcessName() {
        return processName;
    }

    public int myUid() {
        return Process.myUid();
    }

    public int myUserId() {
        return UserHandle.getUserId(myUid());
    }

    public int getTargetSdkVersion() {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** The host package's group ids, or null when the system does not report them. */
    public int[] getGids() {
        try {
            return getPM().getPackageGids(getCurrentPackage());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isStartup() {
        return startup;
    }

    public boolean isMainProcess() {
        return processKind == ProcessKind.MAIN;
    }

    /** The server process (":x"). */
    public boolean isSystemProcess() {
        return processKind == ProcessKind.SERVER;
    }

    public boolean isInstallerProcess() {
        return processKind == ProcessKind.INSTALLER;
    }

    /** A guest app process in a stub slot (":p<N>"). */
    public boolean isAppProcess() {
        return processKind == ProcessKind.APP;
    }

    /** Shows the launcher, as a failed guest launch does before this process ends. */
    public void gotoBackHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }
}
