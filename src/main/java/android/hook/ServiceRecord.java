package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A guest service as the server's ActiveServices keeps it. The record is itself the token the
 * guest process knows the service by: AppThread calls carry it, and the guest hands it back.
 */
public class ServiceRecord extends Binder {
    public final ComponentName name;
    public final Intent.FilterComparison filter;
    public final ServiceInfo serviceInfo;
    public final int userId;
    public ProcessRecord process;
    /** The bindings of each intent the service was bound with. */
    public final Map<Intent.FilterComparison, IntentBindRecord> intentBindings = new HashMap<>();
    /** The connections of each client, by the client's IServiceConnection binder. */
    public final ArrayMap<IBinder, ArrayList<ConnectionRecord>> connections = new ArrayMap<>();
    /** The last start id handed out; 0 while the service was only bound. */
    public int startCount;
    public final long createTime = SystemClock.elapsedRealtime();
    public long lastActivityTime;
    public boolean foreground;
    public int foregroundId;
    public String foregroundTag;

    public ServiceRecord(ComponentName name, Intent.FilterComparison filter, ServiceInfo serviceInfo, int userId,
                         ProcessRecord process) {
        this.name = name;
        this.filter = filter;
        this.serviceInfo = serviceInfo;
        this.userId = userId;
        this.process = process;
    }

    public int makeNextStartId() {
        return ++startCount;
    }

    /** The clients bound to the service. */
    public int getClientCount() {
        return connections.size();
    }
}
