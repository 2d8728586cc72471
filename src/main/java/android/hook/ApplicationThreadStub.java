package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.app.ApplicationThreadNative, the stub of BinderStub's interface up to API 25.
 */
public class ApplicationThreadStub {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ApplicationThreadStub.class, "android.app.ApplicationThreadNative");
    public static RefStaticMethod<IInterface> asInterface;
}
