package android.hook;

/**
 * Mirror of android.net.wifi.WifiScanner: the Bundle key under which getAvailableChannels answers
 * its channel list.
 */
public class WifiScannerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(WifiScannerRef.class, "android.net.wifi.WifiScanner");
    public static RefStaticField<String> GET_AVAILABLE_CHANNELS_EXTRA;
}
