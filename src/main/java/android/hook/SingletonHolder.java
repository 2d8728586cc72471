/*
 * Reflection handles for ActivityClient's controller singleton: the static INTERFACE_SINGLETON,
 * the controller setter, and the singleton class's cached mKnownInstance.
 */
package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.app.ActivityClient and its controller singleton.
 */
public class SingletonHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(SingletonHolder.class, "android.app.ActivityClient");
    public static RefStaticField<Object> INTERFACE_SINGLETON;
    public static RefStaticMethod<IInterface> setActivityClientController;

    /**
     * The nested class is bound by its binary name, with $ separating it from ActivityClient.
     */
    public static class Known {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(Known.class, "android.app.ActivityClient$ActivityClientControllerSingleton");
        public static RefField<IInterface> mKnownInstance;
    }
}
