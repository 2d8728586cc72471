package com.jalsatix.virtual.core.api;

import android.hook.IPackageService;
import android.hook.Lazy;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Client of the sandbox's package service. A call that cannot reach the service answers as for
 * a package the sandbox does not hold.
 */
public class VPackageManager extends ISandboxManager {
    private static final Lazy<VPackageManager> sInstance = new Lazy<>(VPackageManager::new);

    public VPackageManager() {
        super(IPackageService.class);
    }

    public static VPackageManager get() {
        return sInstance.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return IPackageService.Stub.asInterface(service);
    }

    private IPackageService getService() throws RemoteException {
        return (IPackageService) getRemoteService();
    }

    public boolean isAppInstalled(String packageName) {
        try {
            return getService().isAppInstalled(packageName);
        } catch (RemoteException e) {
            return false;
        }
    }

    /** True when the uid belongs to a package the sandbox holds. */
    public boolean isAppInstalled(int uid) {
        return getNameForUid(uid) != null;
    }

    public String getNameForUid(int uid) {
        try {
            return getService().getNameForUid(uid);
        } catch (RemoteException e) {
            return null;
        }
    }
}
