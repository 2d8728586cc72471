/*
 * Proxies the battery stats binder and rewrites uid and package arguments before forwarding each
 * call to the real service. inject also points the SystemHealthManager's battery stats field at
 * the proxy, so calls made through that manager reach the same handlers.
 */
package android.hook;

import android.os.health.SystemHealthManager;

import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class BatteryStatsHook extends BinderInterfaceProxy {

    private static final String BATTERY_SERVICE = "batterystats";

    protected final MethodInvoker uidSnapshotsHook = new MethodInvoker() {

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // The array is edited in place and the same array is forwarded. For example,
            // {guestUid, otherUid} becomes {getRealUid(), otherUid} when only guestUid passes
            // isAppInstalledUid; any uid that fails the check is left as is.
            int[] uids = (int[]) args[0];
            for (int i = 0; i < uids.length; i++) {
                if (isAppInstalledUid(uids[i])) {
                    uids[i] = getRealUid();
                }
            }
            return method.invoke(who, args);
        }
    };


    protected final MethodInvoker defaultHook = new MethodInvoker() {

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Uids are fixed before package names, and both helpers work on the same args array
            // that is then forwarded.
            ArgFixer.sanitizeUidArgs(args);
            ArgFixer.sanitizePackageArgs(args);
            return method.invoke(who, args);
        }
    };

    public BatteryStatsHook() {
        super("com.android.internal.app.IBatteryStats", BATTERY_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("noteWakeUp", sanitizeUid);
        add("takeUidSnapshot", sanitizeUid);
        add("takeUidSnapshots", uidSnapshotsHook);
        if (BuildCompat.isT()) {
            add("noteBluetoothOff", defaultHook);
            add("noteBluetoothOn", defaultHook);
        }
        add("noteVibratorOff", sanitizeUid);
        add("noteVibratorOn", sanitizeUid);
        add("noteWifiScanStarted", sanitizeUid);
        add("noteWifiScanStopped", sanitizeUid);

        if (BuildCompat.isU()) {
            add("noteWakeupSensorEvent", proxyArg1);
        }
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        // Runs after super.inject(). When the field reference could not be resolved, the manager
        // is left untouched.
        if (SystemHealthManagerRef.mBatteryStats != null) {
            SystemHealthManager mgr = (SystemHealthManager) getContext().getSystemService("systemhealth");
            SystemHealthManagerRef.mBatteryStats.set(mgr, getProxyInterface());
        }
    }
}
