/*
 * Gives reflective access to the IAppTask interface class and to its Stub's static asInterface,
 * which wraps a binder as an IAppTask.
 */
package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.app.IAppTask and its stub.
 */
public class AppTaskStub {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(AppTaskStub.class, "android.app.IAppTask");

    public static class Stub {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(Stub.class, "android.app.IAppTask$Stub");
        public static RefStaticMethod<IInterface> asInterface;
    }
}
