/*
 * Keeps per-app, per-user fake location data on the sandbox's ILocationService: a mode switch, a
 * Location, CellData and a list of Wi-Fi ScanResults, each with a getter and a setter keyed by
 * userId and packageName. Every call fetches the remote interface through getRemoteService, either
 * via service() or, in getMode, by the same cast inline. Reads swallow RemoteException and return
 * a default, while writes turn it into an unchecked exception, so a setter that returns normally
 * has reached the service.
 */
package com.jalsatix.virtual.core.api;

import android.hook.ILocationService;
import android.hook.Lazy;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.models.CellData;

import java.util.List;

/**
 * Client of the sandbox's location service: the fake location, cell and Wi-Fi scan results of an
 * app and user, shown to the guest while its mode is on. The getters answer null (mode 0) when
 * the service cannot be reached; the setters throw.
 */
public class VLocationManager extends ISandboxManager {
    /**
     * Built once on the first get(); the private constructor leaves get() as the only way to an
     * instance.
     */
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

    public void setMode(int userId, String packageName, int mode) {
        try {
            service().setMode(userId, packageName, mode);
        } catch (RemoteException e) {
            // rethrowAsRuntimeException itself throws a RuntimeException wrapping e; the throw
            // keyword only lets the compiler see that the catch never falls through.
            throw e.rethrowAsRuntimeException();
        }
    }

    public Location getLocation(int userId, String packageName) {
        try {
            return service().getLocation(userId, packageName);
        } catch (RemoteException e) {
            // A null here cannot be told apart from a null the service itself returns.
            return null;
        }
    }

    public void setLocation(int userId, String packageName, Location location) {
        try {
            service().setLocation(userId, packageName, location);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    public CellData getCell(int userId, String packageName) {
        try {
            return service().getCell(userId, packageName);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void setCell(int userId, String packageName, CellData cell) {
        try {
            service().setCell(userId, packageName, cell);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    public List<ScanResult> getScanResults(int userId, String packageName) {
        try {
            return service().getScanResults(userId, packageName);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void setScanResults(int userId, String packageName, List<ScanResult> results) {
        try {
            service().setScanResults(userId, packageName, results);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        }
    }

    /**
     * Casts the remote interface that toServiceInterface built from the service binder.
     */
    private ILocationService service() throws RemoteException {
        return (ILocationService) getRemoteService();
    }
}
