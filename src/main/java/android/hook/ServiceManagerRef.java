package android.hook;

/**
 * The service manager's interface descriptor, and its generated stub (an AIDL stub from API 30).
 */
public class ServiceManagerRef {
    public static final String NAME = "android.os.IServiceManager";

    public static class Stub {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(Stub.class, "android.os.IServiceManager$Stub");
    }
}
