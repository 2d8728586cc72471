/*
 * Forwards each installer-session call unchanged to the package service that VPackageManager
 * connects to, so sessions and installer callbacks are all handled on the server side. The manager
 * is the only state held here. Each call asks it for the service again rather than keeping a
 * reference. Unlike VPackageManager's own methods, these let RemoteException reach the caller, so
 * failures are the caller's to handle.
 */
package com.jalsatix.virtual.core.api;

import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.jalsatix.virtual.models.SessionInfo;
import com.jalsatix.virtual.models.SessionParams;

import java.util.List;

/**
 * The installer sessions of the sandbox's package service, for the guest's PackageInstaller. A
 * session's APKs are installed into the sandbox on commit.
 */
public class VPackageInstaller {
    /**
     * The manager that owns the binder connection. Because nothing else is held, building an
     * instance costs little, and VPackageManager.getPackageInstaller makes a new one on every
     * call.
     */
    private final VPackageManager packageManager;

    /**
     * Package-private, so only code in this package, such as VPackageManager.getPackageInstaller,
     * can create one.
     */
    VPackageInstaller(VPackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * Returns the id the server assigns to the new session. installerPackageName and installerUid
     * are passed through exactly as given, not taken from the calling process here.
     */
    public int createSession(SessionParams params, String installerPackageName, int userId, int installerUid) throws RemoteException {
        return packageManager.getService().createSession(params, installerPackageName, userId, installerUid);
    }

    /**
     * The returned IPackageInstallerSession is the server's binder object, handed back without a
     * wrapper.
     */
    public IPackageInstallerSession openSession(int sessionId) throws RemoteException {
        return packageManager.getService().openSession(sessionId);
    }

    public SessionInfo getSessionInfo(int sessionId) throws RemoteException {
        return packageManager.getService().getSessionInfo(sessionId);
    }

    public List<SessionInfo> getAllSessions(int userId) throws RemoteException {
        return packageManager.getService().getAllSessions(userId);
    }

    public List<SessionInfo> getMySessions(String installerPackageName, int userId) throws RemoteException {
        return packageManager.getService().getMySessions(installerPackageName, userId);
    }

    public void updateSessionAppIcon(int sessionId, Bitmap appIcon) throws RemoteException {
        packageManager.getService().updateSessionAppIcon(sessionId, appIcon);
    }

    public void updateSessionAppLabel(int sessionId, String appLabel) throws RemoteException {
        packageManager.getService().updateSessionAppLabel(sessionId, appLabel);
    }

    public void abandonSession(int sessionId) throws RemoteException {
        packageManager.getService().abandonSession(sessionId);
    }

    /**
     * Registration is per user id, while unregisterCallback takes only the callback, so the same
     * callback object must be passed to undo it.
     */
    public void registerCallback(IPackageInstallerCallback callback, int userId) throws RemoteException {
        packageManager.getService().registerCallback(callback, userId);
    }

    public void unregisterCallback(IPackageInstallerCallback callback) throws RemoteException {
        packageManager.getService().unregisterCallback(callback);
    }

    public void setPermissionsResult(int sessionId, boolean accepted) throws RemoteException {
        packageManager.getService().setPermissionsResult(sessionId, accepted);
    }
}
