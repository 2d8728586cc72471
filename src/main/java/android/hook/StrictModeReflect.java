package android.hook;

import android.os.StrictMode;

/**
 * Mirror of android.os.StrictMode and StrictMode$VmPolicy. sVmPolicyMask is the static mask of
 * releases before P.
 */
public class StrictModeReflect {
    public static Class<?> TYPE = ReflectionHelper.bindClass(StrictModeReflect.class, StrictMode.class);
    public static IntStaticField DETECT_VM_FILE_URI_EXPOSURE;
    public static IntStaticField PENALTY_DEATH_ON_FILE_URI_EXPOSURE;
    public static IntStaticField DETECT_VM_IMPLICIT_DIRECT_BOOT;
    public static IntStaticField DETECT_VM_INCORRECT_CONTEXT_USE;
    public static IntStaticField DETECT_VM_UNSAFE_INTENT_LAUNCH;
    public static IntStaticField DETECT_THREAD_EXPLICIT_GC;
    public static RefStaticField<Integer> sVmPolicyMask;
    public static RefStaticField<StrictMode.VmPolicy> sVmPolicy;
    public static RefStaticMethod<Void> disableDeathOnFileUriExposure;
    public static RefStaticMethod<Void> setThreadPolicy;
    public static RefStaticMethod<Integer> getThreadPolicyMask;
    public static RefStaticMethod<Void> setThreadPolicyMask;
    public static RefStaticMethod<StrictMode.ThreadPolicy> allowThreadDiskReads;
    public static RefStaticMethod<StrictMode.ThreadPolicy> allowThreadDiskWrites;

    public static class VmPolicy {
        public static Class<?> TYPE = ReflectionHelper.bindClass(VmPolicy.class, StrictMode.VmPolicy.class);
        public static RefField<Integer> mask;
    }
}
