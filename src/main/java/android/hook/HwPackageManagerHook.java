/*
 * Hooks a vendor package manager interface, recognised by its binder descriptor, and places the
 * hook's proxy in the framework's package manager singleton. registerHooks maps each named call to
 * passThrough or returnDefault. inject reads the singleton's current instance and, unless it is
 * already a java.lang.reflect.Proxy, stores getProxyInterface() in the singleton's mInstance
 * field. isActive lets callers check first whether the installed instance speaks this interface.
 */
package android.hook;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

class HwPackageManagerHook
        extends BinderInterfaceProxy {

    /**
     * Set by the constructor that wraps an interface a call returned. While true, inject leaves
     * the package manager singleton untouched.
     */
    private boolean wrapped = false;

    public HwPackageManagerHook(IBinder binder) {
        super(INTERFACE_NAME, binder, null);
    }

    public HwPackageManagerHook(IInterface base) {
        super(base, null);
        wrapped = true;
    }

    /**
     * Compares the binder's descriptor with INTERFACE_NAME; any throw, including one from a null
     * argument or a failed descriptor call, yields false.
     */
    public static boolean isHwInterface(IInterface iInterface) {
        try {
            String token = iInterface.asBinder().getInterfaceDescriptor();
            if (INTERFACE_NAME.equals(token)) {
                return true;
            }
        } catch (Throwable e) {
            // ignore
        }
        return false;
    }

    public static boolean isActive() {
        // getPackageManagerInterface may return null, which isHwInterface reports as false.
        IInterface pm = getPackageManagerInterface();
        return isHwInterface(pm);
    }

    private static IInterface getPackageManagerInterface() {
        // A null reference means no singleton can be read, so there is nothing to return or hook.
        if (HwPackageManagerRef.PACKAGE_MANAGER_SINGLETON == null) {
            return null;
        }
        Object singleton = AidlUtils.supplyOrDefault(HwPackageManagerRef.PACKAGE_MANAGER_SINGLETON, null);
        if (singleton != null) {
            return (IInterface) SingletonRef.get.call(singleton);
        }
        return null;
    }

    public static final String INTERFACE_NAME = "com.huawei.android.content.pm.IHwPackageManager";

    @Override
    protected void registerHooks() {
        add("getAppUseNotchMode", passThrough);
        add("setAppUseNotchMode", passThrough);
        add("getAppUseSideMode", passThrough);
        add("setAppCanUninstall", passThrough);
        add("setApplicationAspectRatio", passThrough);
        add("getApplicationAspectRatio", passThrough);
        add("getResourcePackageNameByIcon", passThrough);
        add("getPrivilegeAppType", passThrough);
        add("getForceDarkSetting", passThrough);
        add("getPresetPackage", passThrough);
        // Of the mapped calls, only getDisplayChangeAppRestartConfig is answered by returnDefault;
        // all the others reach the real service.
        add("getDisplayChangeAppRestartConfig", returnDefault);
        add("getApplicationEnabledSetting", passThrough);
        add("isHwDeformationEnabled", passThrough);
        add("recordAppCrashStatus", passThrough);
        add("isResponsiveUiEnabled", passThrough);
        add("inheritPermissionFromMixHap", passThrough);
    }

    @Override
    public void inject() throws Throwable {
        if (wrapped) {
            return;
        }
        IInterface pm = getPackageManagerInterface();
        if (pm != null) {
            // Skipping an instance that is already a dynamic proxy keeps repeated inject calls
            // from wrapping one proxy inside another.
            if (!Proxy.isProxyClass(pm.getClass())) {
                IInterface proxyInterface = getProxyInterface();
                // trySetField writes the proxy into the singleton's mInstance, so later reads of
                // the singleton return the hook.
                Object singleton = AidlUtils.supplyOrDefault(HwPackageManagerRef.PACKAGE_MANAGER_SINGLETON, null);
                AidlUtils.trySetField(SingletonRef.mInstance, singleton, proxyInterface);
            }
        }
    }

}
