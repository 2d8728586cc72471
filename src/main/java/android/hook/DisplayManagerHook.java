package android.hook;

import android.content.Context;

/**
 * Proxies the "display" binder service (display manager): the caller's package, uid and user id in
 * its calls become the host's.
 */
public class DisplayManagerHook extends BinderInterfaceProxy {

    public DisplayManagerHook() {
        super("android.hardware.display.IDisplayManager", Context.DISPLAY_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("isUidPresentOnDisplay", proxyArg0);
        add("createVirtualDisplay", proxyIndex0);
        add("getBrightnessEvents", proxyIndex0);
        add("setBrightnessConfigurationForUser", defaultCallProxy);
        add("setBrightnessConfigurationForDisplay", defaultCallProxy);
        add("getBrightnessConfigurationForDisplay", sanitizeUserId);
        add("getBrightnessConfigurationForUser", sanitizeUserId);
    }
}
