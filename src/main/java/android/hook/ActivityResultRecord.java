package android.hook;

import android.content.pm.ActivityInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The results pending for one activity that started another for a result (resultWho,
 * requestCode), or, chained to sourceRecord, for an activity that passes its results on.
 */
class ActivityResultRecord {
    final ActivityInfo info;
    final String resultWho;
    final int requestCode;
    final ActivityResultRecord sourceRecord;
    final List<ActivityResult> results = new ArrayList<>();
    IBinder token;
    boolean finished;

    ActivityResultRecord(ActivityInfo info, String resultWho, int requestCode) {
        this.info = info;
        this.resultWho = resultWho;
        this.requestCode = requestCode;
        this.sourceRecord = null;
    }

    ActivityResultRecord(ActivityInfo info, ActivityResultRecord sourceRecord) {
        this.info = info;
        this.resultWho = sourceRecord.resultWho;
        this.requestCode = sourceRecord.requestCode;
        this.sourceRecord = sourceRecord;
    }
}
