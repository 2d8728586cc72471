package android.hook;

/**
 * Proxies the "media.camera" binder service (camera): the caller's package and uid in its calls
 * become the host's.
 */
public class CameraServiceHook extends BinderInterfaceProxy {

    public CameraServiceHook() {
        super("android.hardware.ICameraService", "media.camera");
    }

    @Override
    protected void registerHooks() {
        add("connect", sanitizePackageThenUid);
        add("connectDevice", sanitizePackageThenUid);
        add("injectCamera", proxyIndex0);
    }
}
