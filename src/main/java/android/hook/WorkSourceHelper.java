/*
 * Calls the reflected WorkSource set with the given uid and name, only on a non-null source
 * already holding entries.
 */
package android.hook;

import android.os.WorkSource;

public class WorkSourceHelper {
    public static void attributeWorkSource(WorkSource workSource, int uid, String name) {
        if (workSource != null && AidlUtils.getFieldSafely(WorkSourceReflect.mNum, workSource, 0).intValue() > 0 && WorkSourceReflect.set != null) {
            WorkSourceReflect.set.call(workSource, Integer.valueOf(uid), name);
        }
    }
}
