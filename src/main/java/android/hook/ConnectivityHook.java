/*
 * Registers a handler by method name for each listed call of the connectivity interface handed to
 * the base proxy; the handler chosen depends on where the call carries its uid or package.
 */
package android.hook;

import android.content.Context;

/**
 * Proxies the "connectivity" binder service (connectivity): the caller's package, uid and user id
 * in its calls become the host's.
 */
public class ConnectivityHook extends BinderInterfaceProxy {

    public ConnectivityHook() {
        // The first argument names the binder interface, the second is the "connectivity" service
        // name.
        super("android.net.IConnectivityManager", Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void registerHooks() {
        // Chosen by argument position: proxyArg0 for these two uid lookups, proxyArg1 for
        // getNetworkInfoForUid and the firewall rule calls below.
        add("getActiveNetworkForUid", proxyArg0);
        add("getActiveNetworkInfoForUid", proxyArg0);
        add("getNetworkInfoForUid", proxyArg1);
        add("getDefaultNetworkCapabilitiesForUser", defaultCallProxy);
        // Calls that take a package name along with a uid share sanitizePackageAndUid,
        // requestNetwork among them.
        add("getRedactedLinkPropertiesForPackage", sanitizePackageAndUid);
        add("getNetworkCapabilities", proxyIndex0);
        add("getRedactedNetworkCapabilitiesForPackage", sanitizePackageAndUid);
        add("requestRouteToHostAddress", proxyIndex0);
        add("requestNetwork", sanitizePackageAndUid);
        add("pendingRequestForNetwork", proxyIndex0);
        add("listenForNetwork", proxyIndex0);
        add("pendingListenForNetwork", proxyIndex0);
        add("registerConnectivityDiagnosticsCallback", proxyIndex0);
        // The firewall rule pair reuses proxyArg1, as getNetworkInfoForUid does.
        add("setUidFirewallRule", proxyArg1);
        add("getUidFirewallRule", proxyArg1);
    }
}
