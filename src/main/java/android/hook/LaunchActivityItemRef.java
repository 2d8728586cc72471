/*
 * Binds reflective handles to fields of the LaunchActivityItem a server transaction carries,
 * giving access to the launched activity's intent, ActivityInfo, client controller and options.
 */
package android.hook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IInterface;

/**
 * Mirror of android.app.servertransaction.LaunchActivityItem.
 */
public class LaunchActivityItemRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(LaunchActivityItemRef.class, "android.app.servertransaction.LaunchActivityItem");
    public static RefField<Intent> mIntent;
    public static RefField<ActivityInfo> mInfo;
    public static RefField<IInterface> mActivityClientController;
    public static RefField<Object> mActivityOptions;
}
