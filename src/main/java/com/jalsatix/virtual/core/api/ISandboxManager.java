package com.jalsatix.virtual.core.api;

import android.hook.ISandboxServiceManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.core.SandboxEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the V* clients: fetches the client's sandbox service from the service manager by the
 * service interface's name, and keeps it until its binder dies. The service manager comes from
 * the host's server provider, or from another install's (setRemoteAuthority).
 */
public abstract class ISandboxManager {
    /** Service managers by provider authority, shared by all clients of this process. */
    private static final Map<String, ISandboxServiceManager> serviceManagers = new ConcurrentHashMap<>();
    private final Class<? extends IInterface> serviceClass;
    private String authority;
    private IInterface service;

    protected ISandboxManager(Class<? extends IInterface> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /** Points this client at the server provider with this authority ("<pkg>.virtual.service_mgr"). */
    public void setRemoteAuthority(String authority) {
        this.authority = authority;
        this.service = null;
    }

    protected abstract IInterface toServiceInterface(IBinder service);

    protected IInterface getRemoteService() throws RemoteException {
        IInterface current = service;
        if (current == null || !current.asBinder().isBinderAlive()) {
            String name = serviceClass.getName();
            IBinder binder = getServiceManager().getService(name);
            if (binder == null) {
                throw new RemoteException("sandbox service not found: " + name);
            }
            current = toServiceInterface(binder);
            service = current;
        }
        return current;
    }

    private ISandboxServiceManager getServiceManager() throws RemoteException {
        String target = authority != null ? authority
                : SandboxEngine.getConfig().getHostPackageName() + ".virtual.service_mgr";
        ISandboxServiceManager manager = serviceManagers.get(target);
        if (manager != null && manager.asBinder().isBinderAlive()) {
            return manager;
        }
        Bundle result = SandboxEngine.get().getContext().getContentResolver()
                .call(Uri.parse("content://" + target), Constants.CALL_METHOD, null, null);
        IBinder binder = result == null ? null : result.getBinder(Constants.EXTRA_BINDER);
        if (binder == null) {
            throw new RemoteException("no service manager at " + target);
        }
        manager = ISandboxServiceManager.Stub.asInterface(binder);
        serviceManagers.put(target, manager);
        return manager;
    }
}
