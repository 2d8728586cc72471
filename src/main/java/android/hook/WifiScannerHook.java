/*
 * Intercepts an app's calls to the wifi scanner binder service, choosing a handler by method name
 * in registerHooks. Some calls get local answers, such as a messenger on a main-thread handler or
 * an empty channel list. Others have their package and work-source arguments rewritten before
 * being forwarded to the real service. Scan results come from WifiHook's fake list when one is
 * set, otherwise from the real service if the app holds a location permission, otherwise as an
 * empty list.
 */
package android.hook;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class WifiScannerHook extends BinderInterfaceProxy {

    private static final String WIFI_SCANNER_SERVICE = "wifiscanner";

    public WifiScannerHook() {
        super("android.net.wifi.IWifiScanner", WIFI_SCANNER_SERVICE, true);
    }

    /**
     * Backs the Messenger returned for getMessenger, so the app is given a local messenger on the
     * main looper instead of the service's own.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final MethodInvoker messengerInterceptor = (receiver, method, arguments) -> {
        return new Messenger(mHandler);
    };

    // Reports no available channels.
    private static Object getAvailableChannels(Object receiver, Method method, Object[] arguments) throws Throwable {
        Bundle scanData = new Bundle();
        // The key comes from WifiScannerRef at run time, and a zero-capacity list is stored so the
        // caller finds the key present with no channels in it.
        scanData.putIntegerArrayList(WifiScannerRef.GET_AVAILABLE_CHANNELS_EXTRA.get(), new ArrayList<>(0));
        return scanData;
    }


    protected final MethodInvoker channelsInterceptor = (receiver, method, arguments) -> {
        return getAvailableChannels(receiver, method, arguments);
    };

    private final MethodInvoker passThroughInterceptor = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Rewrites the work source and the package argument at index 3, then forwards the call
            // unchanged otherwise.
            ArgFixer.sanitizeWorkSourceArg(args);
            ArgFixer.sanitizePackageAt(args, 3);
            return method.invoke(who, args);
        }
    };

    protected final MethodInvoker scanResultsInterceptor = new MethodInvoker() {
        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizePackageArgs(args);
            ArrayList<ScanResult> fakeScans;
            // A fake result list takes precedence, so the permission check below runs only when
            // WifiHook has none.
            if ((fakeScans = WifiHook.getFakeScanResults()) != null) {
                // If the declared return type is a list type that ParcelListHelper recognises, the
                // results are wrapped in that type; otherwise the plain ArrayList is returned.
                if (ParcelListHelper.returnsListType(method)) {
                    return ParcelListHelper.newListInstance(method.getReturnType(), fakeScans);
                }
                return fakeScans;
            }
            // Without a location permission the app sees an empty result.
            boolean canAccessLocation = VPackageManager.get().handlePermission(
                    Manifest.permission.ACCESS_FINE_LOCATION, method.getName(), getAppPackage(), getAppUserId()
            ) || VPackageManager.get().handlePermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION, method.getName(), getAppPackage(), getAppUserId()
            );
            // Either fine or coarse location is enough to reach the real service.
            if (canAccessLocation) {
                return method.invoke(who, args);
            }
            // The empty result follows the same return-type rule as the fake results.
            ArrayList emptyList = new ArrayList<>();
            return ParcelListHelper.returnsListType(method)
                    ? ParcelListHelper.newListInstance(method.getReturnType(), emptyList)
                    : emptyList;
        }
    };

    /** setScanningEnabled(boolean, int, String packageName). */
    protected final MethodInvoker scanningInterceptor = (receiver, method, arguments) -> {
        // Index 2 is the packageName argument named in the signature above.
        ArgFixer.sanitizePackageAt(arguments, 2);
        return method.invoke(receiver, arguments);
    };

    @Override
    public void attach(Context base) throws Throwable {
        String app = base.getPackageName();
        // The injection happens only for apps the sandbox config marks with isUseRealOpPackage.
        if (SandboxEngine.getConfig().isUseRealOpPackage(app))
        {
            Object wifiScannerService = getContext().getSystemService(WIFI_SCANNER_SERVICE);
            FieldInjector.inject(wifiScannerService, "mContext", false);
        }

    }


    @Override
    protected void registerHooks() {
        add("getMessenger", messengerInterceptor);
        add("getAvailableChannels", channelsInterceptor);
        // getMessenger and getAvailableChannels are always hooked, while the methods below are
        // registered only when BuildCompat.isU() holds.
        if (BuildCompat.isU()) {
            add("getScanResults", this.defaultCallProxy);
            add("getSingleScanResults", scanResultsInterceptor);
            add("setScanningEnabled", this.scanningInterceptor);
            add("startBackgroundScan", this.passThroughInterceptor);
            add("stopBackgroundScan", this.defaultCallProxy);
            add("startPnoScan", this.defaultCallProxy);
            add("stopPnoScan", this.defaultCallProxy);
            add("startScan", this.defaultCallProxy);
            add("stopScan", this.defaultCallProxy);
            add("registerScanListener", this.defaultCallProxy);
            add("unregisterScanListener", this.defaultCallProxy);
        }
    }
}
