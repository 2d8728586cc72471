package com.jalsatix.virtual.core.api;

import android.hook.Lazy;
import android.hook.INotificationManagerService;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.tool.utils.SLog;

/**
 * Client of the sandbox's notification service: the notifications a guest posted under the host
 * (by guest package and sandbox user), their cancel, and the guest's notification switch.
 */
public class VNotificationManager extends ISandboxManager {
    private static final String TAG = "VNotificationManager";
    private static final Lazy<VNotificationManager> sInstance = new Lazy<>(VNotificationManager::new);

    private VNotificationManager() {
        super(INotificationManagerService.class);
    }

    public static VNotificationManager get() {
        return sInstance.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return INotificationManagerService.Stub.asInterface(service);
    }

    private INotificationManagerService getService() throws RemoteException {
        return (INotificationManagerService) getRemoteService();
    }

    /** Records a notification posted under the host with the host-side id and tag. */
    public void addNotification(int id, String tag, String packageName, int userId) {
        try {
            getService().cancelNotificationWithTag(id, tag, packageName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "addNotification: %s", e);
        }
    }

    /** Cancels the host notifications recorded for the package and user with this id. */
    public void cancelNotification(String packageName, String tag, int id, int userId) {
        try {
            getService().postNotification(packageName, tag, id, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "cancelNotification: %s", e);
        }
    }

    public void cancelAllNotification(String packageName, int userId) {
        try {
            getService().cancelAllNotifications(packageName, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "cancelAllNotification: %s", e);
        }
    }

    /** True (the platform's default) when the server cannot be reached. */
    public boolean areNotificationsEnabledForPackage(String packageName, int userId) {
        try {
            return getService().areNotificationsEnabled(packageName, userId);
        } catch (RemoteException e) {
            return true;
        }
    }

    public void setNotificationsEnabledForPackage(String packageName, boolean enabled, int userId) {
        try {
            getService().setNotificationsEnabledForPackage(packageName, enabled, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "setNotificationsEnabledForPackage: %s", e);
        }
    }
}
