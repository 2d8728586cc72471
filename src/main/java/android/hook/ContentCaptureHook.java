/*
 * Registers proxyIndex0 for two IContentCaptureManager methods on the "content_capture" service,
 * built with the three-argument BinderInterfaceProxy constructor.
 */
package android.hook;

public class ContentCaptureHook extends BinderInterfaceProxy {

    private static final String SERVICE_NAME = "content_capture";

    public ContentCaptureHook() {
        super("android.view.contentcapture.IContentCaptureManager", SERVICE_NAME, true);
    }

    @Override
    protected void registerHooks() {
        add("registerContentCaptureOptionsCallback", proxyIndex0);
        add("getContentCaptureConditions", proxyIndex0);
    }
}
