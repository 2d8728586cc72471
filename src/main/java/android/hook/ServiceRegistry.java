package android.hook;

import android.os.IBinder;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * Process-wide table from service name to binder. ArrayMap is not synchronized, so callers that
 * touch it from several threads need their own locking.
 */
public class ServiceRegistry {

    private static final Lazy<ServiceRegistry> sInstance = new Lazy<>(() -> new ServiceRegistry());
    private final Map<String, IBinder> services = new ArrayMap<>(10);

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return sInstance.get();
    }

    public IBinder removeService(String str) {
        return this.services.remove(str);
    }

    public void addService(String str, IBinder iBinder) {
        this.services.put(str, iBinder);
    }

    public IBinder getService(String str) {
        return this.services.get(str);
    }

    public boolean hasService(String str) {
        return this.services.containsKey(str);
    }
}
