/*
 * Holds in Stub.TYPE the platform IArtManager stub class, looked up by name through
 * ReflectionHelper, beside a static-method field named asInterface.
 */
package android.hook;

import android.os.IInterface;

/**
 * Mirror of android.content.pm.dex.IArtManager's stub.
 */
public class IArtManagerRef {

    public static class Stub {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(Stub.class, "android.content.pm.dex.IArtManager$Stub");
        public static RefStaticMethod<IInterface> asInterface;
    }
}
