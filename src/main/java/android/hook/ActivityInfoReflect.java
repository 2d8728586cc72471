/*
 * Reflective handle on Activity, bound through ReflectionHelper.bindClass, with mActivityInfo
 * declared as a RefField of ActivityInfo.
 */
package android.hook;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Mirror of android.app.Activity's ActivityInfo.
 */
public class ActivityInfoReflect {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ActivityInfoReflect.class, Activity.class);
    public static RefField<ActivityInfo> mActivityInfo;
}
