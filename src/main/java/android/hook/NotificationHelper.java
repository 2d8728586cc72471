/*
 * Records notifications per package so they can be cancelled on the host NotificationManager, and
 * keeps a per-package, per-user mute list. cancelNotificationWithTag only stores an id, tag,
 * package and user. postNotification and cancelAllNotifications take matching records out under
 * the lock, then cancel each one on the host outside it. areNotificationsEnabled and
 * setNotificationsEnabledForPackage work only on the mute list.
 */
package android.hook;

import android.app.NotificationManager;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.jalsatix.virtual.core.SandboxEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps notification records per package so they can be cancelled through the host
 * NotificationManager. recordsByTag is keyed by package name; every access to it, and to
 * mutedKeys, holds that collection's own monitor.
 */
public class NotificationHelper extends INotificationManagerService.Stub {
    private static final Lazy<NotificationHelper> holder = new Lazy<>(NotificationHelper::new);
    /**
     * Fetched once from the engine context when the singleton is first built.
     */
    private final NotificationManager notificationManager;
    /**
     * Keys are the package, a colon, then the user id, e.g. com.a:0. At most one copy of each key
     * is kept.
     */
    private final List<String> mutedKeys = new ArrayList<>();
    private final HashMap<String, List<NotificationRecord>> recordsByTag = new HashMap<>();

    private NotificationHelper() {
        this.notificationManager = (NotificationManager) SandboxEngine.get().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance() {
        return holder.get();
    }

    @Override
    public void cancelNotificationWithTag(int id, String tag, String pkg, int userId) throws RemoteException {
        // Duplicates are found through NotificationRecord.equals, which compares id, tag, package
        // and user, so a record that differs only in tag is added as a second entry.
        NotificationRecord notificationRecord = new NotificationRecord(id, tag, pkg, userId);
        synchronized (recordsByTag) {
            List<NotificationRecord> records = recordsByTag.get(pkg);
            if (records == null) {
                records = new ArrayList<>();
                recordsByTag.put(pkg, records);
            }
            if (!records.contains(notificationRecord)) {
                records.add(notificationRecord);
            }
        }
    }

    /**
     * Removes every record of package pkg whose id is id and whose user is userId. Each removed record
     * is then cancelled with its own stored tag.
     */
    @Override
    public void postNotification(String pkg, String tag, int id, int userId) throws RemoteException {
        ArrayList<NotificationRecord> arrayList = new ArrayList<>();
        synchronized (recordsByTag) {
            List<NotificationRecord> records = recordsByTag.get(pkg);
            if (records != null) {
                // Walks from the end so that removing the element at size leaves the indexes still
                // to be visited unchanged.
                for (int size = records.size() - 1; size >= 0; size--) {
                    NotificationRecord notificationRecord = records.get(size);
                    // The tag argument plays no part in matching: every record with this id and
                    // user is taken, whatever its tag.
                    if (notificationRecord.userId == userId && notificationRecord.id == id) {
                        arrayList.add(notificationRecord);
                        records.remove(size);
                    }
                }
            }
        }
        Iterator<NotificationRecord> it = arrayList.iterator();
        while (it.hasNext()) {
            NotificationRecord notificationRecord2 = it.next();
            // The host cancel gets only the stored tag and id, not the package or user, and it
            // runs after the lock is released.
            notificationManager.cancel(notificationRecord2.tag, notificationRecord2.id);
        }
    }

    private static class NotificationRecord {
        int id;
        String pkg;
        String tag;
        int userId;

        NotificationRecord(int id, String tag, String pkg, int userId) {
            this.id = id;
            this.tag = tag;
            this.pkg = pkg;
            this.userId = userId;
        }

        @Override // java.lang.Object
        public boolean equals(Object obj) {
            if (!(obj instanceof NotificationRecord)) {
                // For an object that is not a NotificationRecord this falls back to identity,
                // which is always false here.
                return super.equals(obj);
            }
            NotificationRecord notificationRecord = (NotificationRecord) obj;
            if (notificationRecord.id == this.id && TextUtils.equals(notificationRecord.tag, this.tag) && TextUtils.equals(this.pkg, notificationRecord.pkg) && notificationRecord.userId == this.userId) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setNotificationsEnabledForPackage(String pkg, boolean enabled, int userId) throws RemoteException {
        String key = pkg + ":" + userId;
        synchronized (mutedKeys) {
            // Enabling removes the key, and disabling adds it only when absent, so one enable
            // undoes any number of disables.
            if (enabled) {
                this.mutedKeys.remove(key);
            } else if (!this.mutedKeys.contains(key)) {
                this.mutedKeys.add(key);
            }
        }
    }

    @Override
    public boolean areNotificationsEnabled(String pkg, int userId) throws RemoteException {
        synchronized (mutedKeys) {
            // A package counts as enabled unless its key is muted, so a package that was never set
            // reports true.
            return !this.mutedKeys.contains(pkg + ":" + userId);
        }
    }

    @Override
    public void cancelAllNotifications(String pkg, int userId) throws RemoteException {
        ArrayList<NotificationRecord> arrayList = new ArrayList<>();
        synchronized (recordsByTag) {
            List<NotificationRecord> records = recordsByTag.get(pkg);
            if (records != null) {
                for (int size = records.size() - 1; size >= 0; size--) {
                    NotificationRecord notificationRecord = records.get(size);
                    // A negative userId, e.g. -1, matches records of every user; otherwise only
                    // that user's records are taken.
                    if (userId < 0 || notificationRecord.userId == userId) {
                        arrayList.add(notificationRecord);
                        records.remove(size);
                    }
                }
            }
        }
        Iterator<NotificationRecord> it = arrayList.iterator();
        while (it.hasNext()) {
            NotificationRecord notificationRecord2 = it.next();
            notificationManager.cancel(notificationRecord2.tag, notificationRecord2.id);
        }
    }
}
