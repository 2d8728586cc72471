/*
 * Assigns app ids to packages and remembers them by name; packages with a shared user id share one
 * app id with that shared name. initAppId restores ids saved in package settings, reserving them
 * in the pool and correcting out-of-range values, and allocateAppId hands out ids to new packages.
 * Both map the package name, and the shared name if there is one, to the id. Lookups by name and
 * by uid read the same map under its lock.
 */
package android.hook;

import android.text.TextUtils;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.HashMap;
import java.util.Map;

class UidAllocator {
    private static final String TAG = "UidSystem";
    private final HashMap<String, Integer> appIdByName = new HashMap<>();
    private final IdAllocator appIdPool = new IdAllocator(0, 9999);

    public int allocateAppId(PackageRecord packageRecord) {
        // When a shared user id is set it is the lookup key, so every package naming it gets the
        // same id.
        String key = packageRecord.sharedUserId;
        if (key == null) {
            key = packageRecord.packageName;
        }
        Integer num;
        synchronized (this.appIdByName) {
            num = this.appIdByName.get(key);
        }
        if (num != null) {
            // A package joining an existing shared id is also recorded under its own name.
            if (!TextUtils.equals(key, packageRecord.packageName)) {
                synchronized (this.appIdByName) {
                    this.appIdByName.put(packageRecord.packageName, num);
                }
            }
            return num;
        }
        int newAppId = this.appIdPool.allocate();
        // A failed allocation, or any result of 9999 or more, gives -1 and records nothing.
        if (newAppId < 0 || newAppId >= 9999) {
            return -1;
        }
        synchronized (this.appIdByName) {
            this.appIdByName.put(key, newAppId);
            if (!TextUtils.equals(key, packageRecord.packageName)) {
                this.appIdByName.put(packageRecord.packageName, newAppId);
            }
        }
        return newAppId;
    }

    public int getAppIdByName(String appName) {
        synchronized (this.appIdByName) {
            Integer num = this.appIdByName.get(appName);
            if (num != null) {
                return num;
            }
            return -1;
        }
    }

    /**
     * Reduces uid to its app id and returns the first name with that id. A shared id maps several
     * names and HashMap order is unspecified, so which of them comes back is not fixed.
     */
    public String getNameForAppId(int uid) {
        int appId = UserHandleCompat.getAppId(uid);
        synchronized (this.appIdByName) {
            for (Map.Entry<String, Integer> entry : this.appIdByName.entrySet()) {
                if (entry.getValue() == appId) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    public boolean initAppId(PackageRecord packageRecord, PackageSettings packageSettings) {
        int appId = UserHandleCompat.getAppId(packageSettings.appId);
        if (packageSettings.appId != appId) {
            SLog.w("UidSystem", "fix appid:%d->%d", packageSettings.appId, appId);
            packageSettings.appId = appId;
            packageSettings.changed = true;
        } else {
            appId = packageSettings.appId;
        }
        if (appId > 9999) {
            // For example, 12345 becomes 2345. The changed flag marks the settings for writing
            // back.
            appId %= 10000;
            packageSettings.appId = appId;
            packageSettings.changed = true;
        }
        // When the stored id cannot be reserved, a newly allocated id replaces it.
        if (!this.appIdPool.reserve(appId)) {
            appId = this.appIdPool.allocate();
            packageSettings.appId = appId;
            packageSettings.changed = true;
        }
        synchronized (this.appIdByName) {
            this.appIdByName.put(packageRecord.packageName, appId);
        }
        int uid = UserHandleCompat.getUid(0, appId);
        SLog.d("UidSystem", packageRecord.packageName + "init appId=" + appId + ", AppUid=" + uid);
        if (!TextUtils.isEmpty(packageRecord.sharedUserId)) {
            SLog.d("UidSystem", packageRecord.sharedUserId + "init appId=" + appId + ", SharedUid=" + uid);
            synchronized (this.appIdByName) {
                this.appIdByName.put(packageRecord.sharedUserId, appId);
            }
        }
        // Only the id 9999 calls extend, with 1.
        if (appId == 9999) {
            this.appIdPool.extend(1);
        }
        // Always returns false, whatever was corrected.
        return false;
    }
}
