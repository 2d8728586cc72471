/*
 * Forwards a guest's content-observer registrations, removals and change notifications to the
 * server's ContentService. get() hands out one lazily built instance, getRemoteService supplies
 * the remote interface that toServiceInterface made from the server binder, and getService casts
 * it back before each call. Every method catches RemoteException and logs it, so a failed call
 * still returns normally to the guest.
 */
package com.jalsatix.virtual.core.api;

import android.database.IContentObserver;
import android.hook.ContentService;
import android.hook.Lazy;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.tool.utils.SLog;

/**
 * Client of the server's content observers (ContentService): a guest's observers of the sandbox's
 * providers, and the changes it notifies on them. A call that cannot reach the server is dropped.
 */
public class VContentService extends ISandboxManager {
    private static final String TAG = "VContentService";
    private static final Lazy<VContentService> INSTANCE = new Lazy<>(VContentService::new);

    public VContentService() {
        super(ContentService.class);
    }

    public static VContentService get() {
        return INSTANCE.get();
    }

    /**
     * Wraps the server's binder in the ContentService stub's proxy; getService relies on this to
     * cast what getRemoteService returns.
     */
    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return ContentService.ContentServiceStub.asInterface(service);
    }

    private ContentService getService() throws RemoteException {
        return (ContentService) getRemoteService();
    }

    public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer, int userId) {
        try {
            getService().registerContentObserver(uri, notifyForDescendants, observer, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "registerContentObserver:%s", e);
        }
    }

    public boolean unregisterContentObserver(IContentObserver observer) {
        try {
            return getService().unregisterContentObserver(observer);
        } catch (RemoteException e) {
            SLog.w(TAG, "unregisterContentObserver:%s", e);
            // An unreachable server also answers false, so false alone does not show whether the
            // server was ever asked.
            return false;
        }
    }

    /**
     * observer is the one making the change; observerWantsSelfNotifications decides whether it is
     * told of its own change as well.
     */
    public void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork, int userId) {
        try {
            getService().notifyChange(uri, observer, observerWantsSelfNotifications, syncToNetwork, userId);
        } catch (RemoteException e) {
            SLog.w(TAG, "notifyChange:%s", e);
        }
    }
}
