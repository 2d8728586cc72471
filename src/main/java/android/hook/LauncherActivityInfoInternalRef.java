package android.hook;

import android.content.pm.ActivityInfo;

/**
 * Mirror of android.content.pm.LauncherActivityInfoInternal; cotr is its (ActivityInfo,
 * IncrementalStatesInfo) form of S and T.
 */
public class LauncherActivityInfoInternalRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(LauncherActivityInfoInternalRef.class, "android.content.pm.LauncherActivityInfoInternal");
    public static RefField<ActivityInfo> mActivityInfo;
    @ParamClassNames(a = {"android.content.pm.ActivityInfo", "android.content.pm.IncrementalStatesInfo"})
    public static RefConstructor<Object> cotr;
    /** The (ActivityInfo, IncrementalStatesInfo, UserHandle) form from U. */
    @ParamClassNames(a = {"android.content.pm.ActivityInfo", "android.content.pm.IncrementalStatesInfo", "android.os.UserHandle"})
    public static RefConstructor<Object> cotrU;
}
