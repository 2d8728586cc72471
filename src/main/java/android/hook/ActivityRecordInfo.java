package android.hook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.jalsatix.virtual.core.Constants;

/**
 * What a stub slot's launch intent carries (see ActivityManagerService.getStartIntent): the
 * guest's real intent and activity, the server's record token, and the uid and pid of the guest
 * process the server chose.
 */
public class ActivityRecordInfo {
    public final Intent intent;
    public final ActivityInfo activityInfo;
    public final IBinder token;
    public final int uid;
    public final int pid;

    public ActivityRecordInfo(Intent stubIntent) {
        Bundle extras = stubIntent != null ? stubIntent.getBundleExtra(Constants.EXTRA_DATA) : null;
        if (extras != null) {
            extras.setClassLoader(ActivityRecordInfo.class.getClassLoader());
        }
        intent = extras != null ? extras.getParcelable(Constants.INTENT_DATA) : null;
        activityInfo = extras != null ? extras.getParcelable(Constants.COMPONENT_INFO_DATA) : null;
        token = extras != null ? extras.getBinder(Constants.TOKEN_DATA) : null;
        uid = extras != null ? extras.getInt(Constants.UID_DATA) : 0;
        pid = extras != null ? extras.getInt(Constants.PID_DATA) : 0;
    }

    /** A launch that did not come through a stub slot: nothing to restore. */
    public boolean shouldSkip() {
        return intent == null || activityInfo == null;
    }
}
