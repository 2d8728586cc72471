package android.hook;

import android.app.Activity;
import android.app.Application;
import android.app.LoadedApk;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.CompatibilityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VActivityManager;
import com.jalsatix.virtual.models.PhoneInfo;

/**
 * The guest app of this process (a stub slot process ":p<N>"): which app it runs, under which
 * sandbox uid, and its LoadedApk, class loader and Application once bindApplication has run.
 */
public class HostEnvironment {
    private static final HostEnvironment sInstance = new HostEnvironment();

    private String packageName;
    private String processName;
    private int uid = -1;
    private int targetSdkVersion;
    private boolean bound;
    private LoadedApk loadedApk;
    private Application application;
    private PhoneInfo phoneInfo;
    /** This process's binder at the server, set once the server knows it. */
    private IBinder clientThread;
    /** Started and not yet stopped activities of the guest app. */
    private int startedActivities;

    public static HostEnvironment get() {
        return sInstance;
    }

    /** A context of the app that info describes, with its code loaded. */
    public static Context contextFor(ApplicationInfo info) {
        try {
            return SandboxEngine.get().getContext().createApplicationContext(info,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes this process run the guest app packageName: its ApplicationInfo (the package manager
     * answers it from the sandbox in a hooked guest process), LoadedApk and Application, to which
     * the registered hooks attach before its onCreate runs last, through the instrumentation hook
     * that the first bind puts in place. reason names what asked for the bind.
     */
    public void bindApplication(String packageName, String processName, String reason) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = SandboxEngine.getPM().getApplicationInfo(packageName, 0);
        this.packageName = packageName;
        this.processName = processName != null ? processName : info.processName;
        this.uid = info.uid;
        this.targetSdkVersion = info.targetSdkVersion;
        this.bound = true;
        loadedApk = SandboxEngine.mainThread().getPackageInfoNoCheck(info, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO);
        Application app = loadedApk.makeApplication(false, null);
        app.registerActivityLifecycleCallbacks(new ForegroundTracker());
        application = app;
        ComponentRegistry.getInstance().attachAll(app);
        ActivityThreadHook.getInstance().getInstrumentation().callApplicationOnCreate(app);
    }

    /** Makes this guest process known to the server, which then keeps its stub slot while it lives. */
    public void attach() {
        IBinder client = ClientThread.get();
        if (VActivityManager.get().attachClient(SandboxEngine.get().getProcessName(), client)) {
            clientThread = client;
        }
    }

    /** Null until attach reached the server. */
    public IBinder getClientThread() {
        return clientThread;
    }

    /**
     * A launch for the guest uid came to this process: when it already runs another guest, this
     * process ends (its slot is freed at the server).
     */
    public void stopUid(int uid) {
        if (bound && this.uid != uid) {
            Process.killProcess(Process.myPid());
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProcessName() {
        return processName;
    }

    /** The guest's sandbox uid, -1 before the bind. */
    public int getUid() {
        return uid;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public Application getApplication() {
        return application;
    }

    public boolean isBound() {
        return bound;
    }

    /** True once the guest's Application exists. */
    public boolean isRunning() {
        return application != null;
    }

    /** True while one of the guest's activities is started. */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    public LoadedApk getLoadedApk() {
        return loadedApk;
    }

    /** The guest app's class loader, or the host's before the bind. */
    public ClassLoader getClassLoader() {
        return loadedApk != null ? loadedApk.getClassLoader() : SandboxEngine.get().getContext().getClassLoader();
    }

    public ClassLoader getClassLoader(ApplicationInfo info) {
        return contextFor(info).getClassLoader();
    }

    public PhoneInfo getPhoneInfo() {
        if (phoneInfo == null) {
            phoneInfo = new PhoneInfo();
        }
        return phoneInfo;
    }

    private class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
