package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.app.ActivityManagerNative, the activity manager's stub up to API 25.
 */
public class ActivityManagerStub {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityManagerStub.class, "android.app.ActivityManagerNative");
    public static RefStaticMethod<IInterface> asInterface;
    public static RefStaticMethod<IInterface> getDefault;
}
