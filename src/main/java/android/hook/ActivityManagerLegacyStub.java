package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.app.ApplicationThreadNative, the stub of BinderStub's interface up to API 25.
 */
public class ActivityManagerLegacyStub {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityManagerLegacyStub.class, "android.app.ApplicationThreadNative");
    public static RefStaticMethod<IInterface> asInterface;
}
