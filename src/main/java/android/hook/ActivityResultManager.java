/*
 * Holds pending activity results keyed by activity token. With finished false, setActivityResult
 * registers a fresh record under a token. With finished true, it marks the record of the
 * activity's resultTo as finished and registers a record chained to it. addResult appends to the
 * record reached via resultTo, or to its source record, and takeResults returns a record's list,
 * removing the entry when finished is set. Map access is guarded by locking resultsByToken.
 */
package android.hook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ActivityResultManager {

    private static final boolean DEBUG = false;
    private static final String TAG = "ActivityResultManager";

    private final Map<IBinder, ActivityResultRecord> resultsByToken = new HashMap<>();
    private final ActivityRecordProvider activityRecords;

    public ActivityResultManager(ActivityRecordProvider activityRecords) {
        this.activityRecords = activityRecords;
    }

    /**
     * With finished the entry is removed; otherwise it stays and later calls get the same list.
     * The caller receives the record's own list. An empty list gets one default result (code 0, no
     * data), which then stays in that list.
     */
    public List<ActivityResult> takeResults(IBinder resultToken, boolean finished) {
        ActivityResultRecord r = null;
        synchronized (resultsByToken) {
            if (finished) {
                r = resultsByToken.remove(resultToken);
            } else {
                r = resultsByToken.get(resultToken);
            }
        }
        if (r == null) {
            return null;
        }

        List<ActivityResult> results = r.results;
        if (results.size() == 0) {
            results.add(new ActivityResult(r.resultWho, r.requestCode, 0 /* Not RESULT_OK */, null));
        }

        return results;
    }

    /**
     * The requestCode argument fills the third ActivityResult slot, the one takeResults fills with
     * 0. When the target record has a sourceRecord, the result goes into the source's list, tagged
     * with the source's resultWho and request code.
     */
    public void addResult(int userId, IBinder token, int requestCode, Intent data) {
        ActivityRef r = activityRecords.findActivityByToken(userId, token);
        if (r == null) {
            return;
        }

        if (r.resultTo == null) {
            return;
        }

        ActivityResultRecord results;
        synchronized (resultsByToken) {
            results = resultsByToken.get(r.resultTo);
        }

        if (results == null) {
            return;
        }

        if (results.finished) {
            return;
        }

        List<ActivityResult> resultList;
        ActivityResult result;
        if (results.sourceRecord != null) {
            resultList = results.sourceRecord.results;
            result = new ActivityResult(results.sourceRecord.resultWho,
                    results.sourceRecord.requestCode, requestCode, data);
        } else {
            resultList = results.results;
            result = new ActivityResult(results.resultWho,
                    results.requestCode, requestCode, data);
        }
        resultList.add(result);

    }

    public void setActivityResult(int userId, IBinder token, final String resultWho,
                                  final int requestCode, final boolean finished, ActivityInfo info) {
        // requestCode -1 without finished registers nothing.
        if ((requestCode == -1) && !finished) {
            return;
        }

        if (token == null) {
            return;
        }

        if (finished) {

            ActivityRef r = activityRecords.findActivityByToken(userId, token);

            if (r == null) {
                return;
            }

            if (r.resultTo == null) {
                return;
            }

            ActivityResultRecord sourceRecord;
            synchronized (resultsByToken) {
                sourceRecord = resultsByToken.get(r.resultTo);
            }

            if (sourceRecord == null) {
                return;
            }

            synchronized (resultsByToken) {
                // Marking the record finished makes later addResult calls aimed at it return
                // without adding.
                sourceRecord.finished = true;

                // The new record points at the root of the chain, never at an intermediate one. If
                // the resultTo record already has a sourceRecord, that source is used, so chains
                // stay one level deep.
                if (sourceRecord.sourceRecord == null) {
                    resultsByToken.put(token, new ActivityResultRecord(info, sourceRecord));
                } else {
                    resultsByToken.put(token, new ActivityResultRecord(info, sourceRecord.sourceRecord));
                }
            }

        } else {
            ActivityResultRecord resultRecord =
                    new ActivityResultRecord(info, resultWho, requestCode);

            resultRecord.token = token;
            synchronized (resultsByToken) {
                resultsByToken.put(token, resultRecord);
            }
        }
    }

}
