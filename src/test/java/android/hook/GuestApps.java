package android.hook;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;

import com.jalsatix.demo.DemoConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.models.InstalledAppInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: guest apps as the sandbox's package service would answer them (the activity
 * manager asks it for application and activity info), registered in the service manager.
 */
public class GuestApps {
    /** A guest activity whose class is on the class path. */
    public static class GuestActivity extends Activity {
    }

    private static final Map<String, ActivityInfo> activities = new HashMap<>();

    /** Installs activity class cls of packageName under the sandbox uid. */
    public static ActivityInfo install(String packageName, int uid, Class<?> cls) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.processName = packageName;
        app.uid = uid;
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = cls.getName();
        info.processName = packageName;
        info.applicationInfo = app;
        activities.put(packageName, info);
        SandboxServiceManager.get().addService(IPackageService.class.getName(), SERVICE);
        // The client lets go of a package service it already holds.
        VPackageManager.get().setRemoveAuthority(null);
        return info;
    }

    /**
     * Makes this process the stub process :p0 running the installed guest packageName under uid,
     * as bindApplication leaves it, without creating the guest's Application.
     */
    public static void runAsGuest(String packageName, int uid) {
        ShadowApplication.setProcessName("com.jalsatix.demo:p0");
        SandboxEngine.get().startup(RuntimeEnvironment.getApplication(), new DemoConfig(RuntimeEnvironment.getApplication()));
        ReflectionHelpers.setField(HostEnvironment.get(), "packageName", packageName);
        ReflectionHelpers.setField(HostEnvironment.get(), "uid", uid);
    }

    /** Leaves the guest process again. */
    public static void leaveGuest() {
        ReflectionHelpers.setField(HostEnvironment.get(), "packageName", null);
        ReflectionHelpers.setField(HostEnvironment.get(), "uid", -1);
    }

    private static final IBinder SERVICE = new Binder();

    static {
        Object service = Proxy.newProxyInstance(IPackageService.class.getClassLoader(), new Class[]{IPackageService.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return SERVICE;
                        case "getInstalledAppInfo":
                            return activities.containsKey(args[0]) ? new InstalledAppInfo((String) args[0], null) : null;
                        case "getApplicationInfo": {
                            ActivityInfo info = activities.get(args[0]);
                            return info != null ? info.applicationInfo : null;
                        }
                        case "resolveIntent": {
                            ComponentName component = ((Intent) args[0]).getComponent();
                            ActivityInfo info = component != null ? activities.get(component.getPackageName()) : null;
                            if (info == null || !info.name.equals(component.getClassName())) {
                                return null;
                            }
                            ResolveInfo resolveInfo = new ResolveInfo();
                            resolveInfo.activityInfo = info;
                            return resolveInfo;
                        }
                        default:
                            return null;
                    }
                });
        ((Binder) SERVICE).attachInterface((IPackageService) service, "com.jalsatix.virtual.interfaces.IPackageService");
    }
}
