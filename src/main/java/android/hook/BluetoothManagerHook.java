package android.hook;

/**
 * Proxies the "bluetooth_manager" binder service (Bluetooth manager): the caller's attribution
 * source in its calls becomes the host's.
 */
public class BluetoothManagerHook extends BinderInterfaceProxy {

    public BluetoothManagerHook() {
        super("android.bluetooth.IBluetoothManager", "bluetooth_manager");
    }

    @Override
    protected void registerHooks() {
        add("enable", sanitizeAttribution);
        add("enableNoAutoConnect", sanitizeAttribution);
        add("disable", sanitizeAttribution);
        add("getAddress", sanitizeAttribution);
        add("getName", sanitizeAttribution);
        add("onFactoryReset", sanitizeAttribution);
        add("enableBle", sanitizeAttribution);
        add("disableBle", sanitizeAttribution);
    }
}
