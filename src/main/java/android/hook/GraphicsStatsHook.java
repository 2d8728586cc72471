/*
 * Binds requestBufferForProcess on the IGraphicsStats service "graphicsstats" to proxyIndex0.
 */
package android.hook;

public class GraphicsStatsHook extends BinderInterfaceProxy {


    public GraphicsStatsHook() {
        super("android.view.IGraphicsStats", "graphicsstats");
    }

    @Override
    protected void registerHooks() {
        add("requestBufferForProcess", proxyIndex0);
    }
}
