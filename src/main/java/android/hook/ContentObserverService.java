package android.hook;

import android.database.IContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalsatix.virtual.tool.utils.SLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The server of ContentService (client: VContentService): the content observers that guests
 * register on their own providers' Uris, per sandbox user, told of the changes guests notify. As
 * the system does it, a change of a Uri reaches the observers of that Uri, of its descendants,
 * and of its ancestors that asked for descendants; the observer that notifies is skipped unless it
 * wants its own changes.
 */
public class ContentObserverService extends ContentService.ContentServiceStub {
    private static final String TAG = "ContentObserverService";
    private static final Lazy<ContentObserverService> sInstance = new Lazy<>(ContentObserverService::new);
    private final List<ObserverEntry> observers = new ArrayList<>();

    private static class ObserverEntry {
        final Uri uri;
        final boolean notifyForDescendants;
        final IContentObserver observer;
        final int userId;

        ObserverEntry(Uri uri, boolean notifyForDescendants, IContentObserver observer, int userId) {
            this.uri = uri;
            this.notifyForDescendants = notifyForDescendants;
            this.observer = observer;
            this.userId = userId;
        }
    }

    public static ContentObserverService get() {
        return sInstance.get();
    }

    /** Whether Uri b is a or lies under a: same authority, and a's path segments begin b's. */
    private static boolean isUnder(Uri a, Uri b) {
        if (!a.getAuthority().equals(b.getAuthority())) {
            return false;
        }
        List<String> parent = a.getPathSegments();
        List<String> child = b.getPathSegments();
        return parent.size() <= child.size() && parent.equals(child.subList(0, parent.size()));
    }

    @Override
    public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer, int userId) throws RemoteException {
        IBinder binder = observer.asBinder();
        binder.linkToDeath(() -> unregisterContentObserver(observer), 0);
        synchronized (observers) {
            observers.add(new ObserverEntry(uri, notifyForDescendants, observer, userId));
        }
    }

    @Override
    public boolean unregisterContentObserver(IContentObserver observer) {
        boolean removed = false;
        synchronized (observers) {
            Iterator<ObserverEntry> it = observers.iterator();
            while (it.hasNext()) {
                if (it.next().observer.asBinder() == observer.asBinder()) {
                    it.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    @Override
    public void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork, int userId) {
        IBinder self = observer != null ? observer.asBinder() : null;
        List<ObserverEntry> targets = new ArrayList<>();
        synchronized (observers) {
            for (ObserverEntry entry : observers) {
                if (entry.userId == userId && (isUnder(uri, entry.uri) || entry.notifyForDescendants && isUnder(entry.uri, uri))
                        && (entry.observer.asBinder() != self || observerWantsSelfNotifications)) {
                    targets.add(entry);
                }
            }
        }
        for (ObserverEntry entry : targets) {
            try {
                entry.observer.onChange(entry.observer.asBinder() == self, uri, userId);
            } catch (RemoteException e) {
                SLog.w(TAG, "onChange %s: %s", uri, e);
            }
        }
    }
}
