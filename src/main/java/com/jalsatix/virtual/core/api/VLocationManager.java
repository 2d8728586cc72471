package com.jalsatix.virtual.core.api;

import android.hook.ILocationService;
import android.hook.Lazy;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Client of the sandbox's location service.
 */
public class VLocationManager extends ISandboxManager {
    private static final Lazy<VLocationManager> sInstance = new Lazy<>(VLocationManager::new);

    private VLocationManager() {
        super(ILocationService.class);
    }

    public static VLocationManager get() {
        return sInstance.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return ILocationService.Stub.asInterface(service);
    }

    /**
     * The fake-location mode of the app for the user; 0 (off) when the service cannot be reached.
     */
    public int getMode(int userId, String packageName) {
        try {
            return ((ILocationService) getRemoteService()).getMode(userId, packageName);
        } catch (RemoteException e) {
            return 0;
        }
    }
}
