package android.hook;

import android.app.Activity;
import android.app.ActivityManager;

/** What the activity hooks answer in the system's place. */
public class ResultCodes {
    /** The result of a start the sandbox makes or drops itself. */
    public static final int START_RESULT = ActivityManager.START_SUCCESS;

    /** Asks the system for the orientation the guest activity declares (its stub declares none). */
    public static void applyOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }
}
