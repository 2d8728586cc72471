package android.hook;

import android.content.Context;

/**
 * Proxies the "usb" binder service (USB): the caller's package, uid and user id in its calls become
 * the host's.
 */
public class UsbHook extends BinderInterfaceProxy {

    public UsbHook() {
        super("android.hardware.usb.IUsbManager", Context.USB_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("openDevice", proxyIndex0);
        add("setDevicePackage", defaultCallProxy);
        add("setAccessoryPackage", defaultCallProxy);
        add("setDevicePersistentPermission", proxyArg1);
        add("setAccessoryPersistentPermission", proxyArg1);
        add("hasDevicePermission", proxyIndex0);
        add("hasAccessoryPermissionWithIdentity", proxyArg2);
        add("requestDevicePermission", proxyIndex0);
        add("requestAccessoryPermission", proxyIndex0);
        add("grantDevicePermission", proxyArg1);
        add("grantAccessoryPermission", proxyArg1);
        add("hasDefaults", defaultCallProxy);
        add("clearDefaults", defaultCallProxy);
    }
}
