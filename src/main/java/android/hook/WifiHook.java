package android.hook;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.jalsatix.virtual.core.api.VLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxies the "wifi" binder service: the caller's package is rewritten, and while fake location
 * is on the scan results are the sandbox's for the app.
 */
public class WifiHook extends BinderInterfaceProxy {

    public WifiHook() {
        super("android.net.wifi.IWifiManager", Context.WIFI_SERVICE);
    }

    /**
     * The app's scan results while fake location is on, an empty list when none are set (the
     * real networks would tell the place); null while it is off.
     */
    public static ArrayList<ScanResult> getFakeScanResults() {
        if (!isFakeLocationEnable()) {
            return null;
        }
        List<ScanResult> results = VLocationManager.get().getScanResults(getAppUserId(), getAppPackage());
        return results != null ? new ArrayList<>(results) : new ArrayList<>();
    }

    protected final MethodInvoker scanResultsInvoker = (who, method, args) -> {
        ArrayList<ScanResult> fakeScans = getFakeScanResults();
        if (fakeScans != null) {
            // a list, or a list slice built from it
            Class<?> type = method.getReturnType();
            return type.isInstance(fakeScans) ? fakeScans : type.getConstructor(List.class).newInstance(fakeScans);
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    protected final MethodInvoker wifiLockInvoker = (who, method, args) -> {
        ArgFixer.sanitizeWorkSourceArg(args);
        ArgFixer.sanitizePackageArgsReversed(args);
        return method.invoke(who, args);
    };

    @Override
    protected void registerHooks() {
        add("getScanResults", scanResultsInvoker);
        add("startScan", proxyIndex0);
        add("getConnectionInfo", proxyIndex0);
        add("getConfiguredNetworks", proxyIndex0);
        add("getPrivilegedConfiguredNetworks", proxyIndex0);
        add("addOrUpdateNetwork", proxyIndex0);
        add("removeNetwork", proxyIndex0);
        add("enableNetwork", proxyIndex0);
        add("disableNetwork", proxyIndex0);
        add("setWifiEnabled", proxyIndex0);
        add("disconnect", proxyIndex0);
        add("reconnect", proxyIndex0);
        add("reassociate", proxyIndex0);
        add("getDhcpInfo", proxyIndex0);
        add("getCountryCode", proxyIndex0);
        add("connect", proxyIndex0);
        add("save", proxyIndex0);
        add("startLocalOnlyHotspot", proxyIndex0);
        add("addNetworkSuggestions", proxyIndex0);
        add("removeNetworkSuggestions", proxyIndex0);
        add("getNetworkSuggestions", proxyIndex0);
        add("registerSuggestionConnectionStatusListener", proxyIndex0);
        add("acquireWifiLock", wifiLockInvoker);
        add("updateWifiLockWorkSource", wifiLockInvoker);
    }
}
