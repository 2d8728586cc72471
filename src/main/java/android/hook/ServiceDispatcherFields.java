/*
 * Reflection handles into LoadedApk's service-binding machinery. They cover the methods that
 * obtain and forget the per-connection ServiceDispatcher, the dispatcher's connection, context,
 * handler and flags fields, and the InnerConnection's link back to its dispatcher. Code that uses
 * them has to pick the int or the long flag variant to match the running platform.
 */
package android.hook;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IInterface;

import java.lang.ref.WeakReference;

/**
 * Mirror of android.app.LoadedApk's service dispatchers, LoadedApk$ServiceDispatcher and its
 * InnerConnection. The flags are an int before U and a long from U; the L members are the long
 * forms.
 */
public class ServiceDispatcherFields {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ServiceDispatcherFields.class, "android.app.LoadedApk");
    @ParamClassNames(a = {"android.content.ServiceConnection", "android.content.Context", "android.os.Handler", "int"})
    public static RefMethod<IInterface> getServiceDispatcher;
    @Name(a = "getServiceDispatcher")
    @ParamClassNames(a = {"android.content.ServiceConnection", "android.content.Context", "android.os.Handler", "long"})
    public static RefMethod<IInterface> getServiceDispatcherL;
    public static RefMethod<IInterface> forgetServiceDispatcher;

    public static class ServiceDispatcher {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ServiceDispatcher.class, "android.app.LoadedApk$ServiceDispatcher");
        public static RefField<ServiceConnection> mConnection;
        public static RefField<Context> mContext;
        public static RefField<Handler> mActivityThread;
        /**
         * mFlags and mFlagsL bind one field at two types; only the one matching the platform's
         * declared type fits.
         */
        public static RefField<Integer> mFlags;
        @Name(a = "mFlags")
        public static RefField<Long> mFlagsL;

        public static class InnerConnection {
            public static Class<?> TYPE = ReflectionHelper.bindClassByName(InnerConnection.class, "android.app.LoadedApk$ServiceDispatcher$InnerConnection");
            /**
             * InnerConnection holds its dispatcher only weakly, so the referent can be cleared
             * once the dispatcher is collected.
             */
            public static RefField<WeakReference> mDispatcher;
        }
    }
}
