package android.hook;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;

/**
 * The guest's look on its activity in a stub slot: its application's theme where the activity
 * declares none, and its own title in recents instead of the host's.
 */
public class ActivityThemeHelper {
    public static void onActivityPreCreate(Activity activity) {
        ActivityInfo info = ActivityInfoReflect.mActivityInfo.get(activity);
        if (info != null && info.theme == 0 && info.applicationInfo != null && info.applicationInfo.theme != 0) {
            activity.setTheme(info.applicationInfo.theme);
        }
    }

    public static void onActivityPostCreate(Activity activity) {
        CharSequence title = activity.getTitle();
        if (title != null) {
            activity.setTaskDescription(new ActivityManager.TaskDescription(title.toString()));
        }
    }
}
