package android.hook;

import android.os.IBinder;

/** Finds the sandbox's record of a running guest activity by its system token. */
interface ActivityRecordProvider {
    ActivityRef findActivityByToken(int userId, IBinder token);
}
