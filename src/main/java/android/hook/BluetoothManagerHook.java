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
        add("enable", sanitizeArgsTypes);
        add("enableNoAutoConnect", sanitizeArgsTypes);
        add("disable", sanitizeArgsTypes);
        add("getAddress", sanitizeArgsTypes);
        add("getName", sanitizeArgsTypes);
        add("onFactoryReset", sanitizeArgsTypes);
        add("enableBle", sanitizeArgsTypes);
        add("disableBle", sanitizeArgsTypes);
    }
}
