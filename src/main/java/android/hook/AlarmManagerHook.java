/*
 * Proxies the alarm service's binder interface so that calls from the guest carry the host
 * process's package. registerHooks maps method names to handlers: set goes through onSet, other
 * methods go to invokers shared from the base class, and some are added only on S or U. inject
 * runs the base injection and then writes the proxy interface into the AlarmManager's mService
 * field. attach optionally injects the manager's mContext.
 */
package android.hook;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class AlarmManagerHook extends BinderInterfaceProxy {
    protected final MethodInvoker proxyHandler = (receiver, method, args) ->
            onSet(receiver, method, args);

    public AlarmManagerHook() {
        super("android.app.IAlarmManager", "alarm");
    }

    /**
     * On N and later, a String first argument is replaced with the current package before the
     * shared package sanitizing runs. Any exception from the real call, including one thrown by
     * the service, is turned into a return of 0.
     */
    private static Object onSet(Object receiver, Method method, Object[] args) throws Throwable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args[0] instanceof String) {
            args[0] = getCurrentPackage();
        }
        ArgFixer.sanitizePackageArgs(args);
        try {
            return method.invoke(receiver, args);
        } catch (Throwable th) {
            return 0;
        }
    }

    @Override
    protected void registerHooks() {
        add("set", this.proxyHandler);
        add("setTime", returnFalse);
        add("setTimeZone", returnNull);
        add("getNextAlarmClock", sanitizeLastUserId);
        if (BuildCompat.isS()) {
            add("canScheduleExactAlarms", proxyIndex0);
            add("hasScheduleExactAlarm", proxyIndex0);
        }
        if (BuildCompat.isU()) {
            add("removeAll", proxyIndex0);
        }
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        AlarmManager am = (AlarmManager) SandboxEngine.get().getContext().getSystemService("alarm");
        // The field may be unresolved on some releases. A failure while setting it is printed, not
        // rethrown, so injection still completes.
        if (AlarmManagerRefs.mService != null) {
            try {
                AlarmManagerRefs.mService.set(am, getProxyInterface());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void attach(Context hostContext) throws Throwable {
        // Runs only when the config asks for the real op package for this host package.
        if (SandboxEngine.getConfig().isUseRealOpPackage(hostContext.getPackageName())) {
            AlarmManager alarmManager = (AlarmManager) SandboxEngine.get().getContext().getSystemService("alarm");
            FieldInjector.inject(alarmManager, AlarmManagerRefs.mContext, "mContext", false);
        }
    }
}
