/*
 * Loosens StrictMode checks through reflection. Each bit mask is read once at class load from a
 * StrictModeReflect constant, with -1 marking an absent one. The VM-policy disable methods clear
 * bits from the VM policy mask, held in a static int before Pie and inside the current VmPolicy
 * object from Pie on. disableThreadExplicitGc clears its bit from the calling thread's policy
 * mask, and flags make some methods act only once per process. The remaining methods wrap
 * thread-policy calls, returning null or doing nothing when the reflected method is missing or
 * fails.
 */
package android.hook;

import android.os.StrictMode;

import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.utils.SLog;

public class StrictModeHelper {
    private static final String TAG = "dc";
    private static final int vmFileUriExposureMask = StrictModeReflect.DETECT_VM_FILE_URI_EXPOSURE == null ? -1 : StrictModeReflect.DETECT_VM_FILE_URI_EXPOSURE.get().intValue();
    private static final int deathOnFileUriExposureMask = StrictModeReflect.PENALTY_DEATH_ON_FILE_URI_EXPOSURE == null ? -1 : StrictModeReflect.PENALTY_DEATH_ON_FILE_URI_EXPOSURE.get().intValue();
    private static final int implicitDirectBootMask = StrictModeReflect.DETECT_VM_IMPLICIT_DIRECT_BOOT == null ? -1 : StrictModeReflect.DETECT_VM_IMPLICIT_DIRECT_BOOT.get().intValue();
    /**
     * These two fall back to fixed bits instead of -1, so their disable methods still clear a bit
     * when the constant is not found.
     */
    private static final int incorrectContextUseMask = StrictModeReflect.DETECT_VM_INCORRECT_CONTEXT_USE == null ? 4096 : StrictModeReflect.DETECT_VM_INCORRECT_CONTEXT_USE.get().intValue();
    private static final int unsafeIntentLaunchMask = StrictModeReflect.DETECT_VM_UNSAFE_INTENT_LAUNCH == null ? 8192 : StrictModeReflect.DETECT_VM_UNSAFE_INTENT_LAUNCH.get().intValue();
    private static final int explicitGcMask = StrictModeReflect.DETECT_THREAD_EXPLICIT_GC == null ? -1 : StrictModeReflect.DETECT_THREAD_EXPLICIT_GC.get().intValue();
    private static boolean contextUseDisabled = false;
    private static boolean deathOnFileUriExposureDisabled = false;
    private static boolean intentLaunchDisabled = false;

    public static void disableDeathOnFileUriExposure() {
        // The flag is set before trying, so later calls do nothing even if both the call and the
        // fallback failed.
        if (!deathOnFileUriExposureDisabled) {
            deathOnFileUriExposureDisabled = true;
            try {
                StrictModeReflect.disableDeathOnFileUriExposure.call();
            } catch (Throwable e) {
                // fall back to clearing the flags from the VM policy mask directly
                removeVmPolicyMask((vmFileUriExposureMask == -1 ? 0 : vmFileUriExposureMask)
                        | (deathOnFileUriExposureMask == -1 ? 0 : deathOnFileUriExposureMask));
            }
        }
    }

    public static void setThreadPolicy(StrictMode.ThreadPolicy threadPolicy) {
        // A null policy or missing method is logged and skipped; a failure during the call is
        // silently ignored.
        if (threadPolicy == null || StrictModeReflect.setThreadPolicy == null) {
            SLog.w(TAG, "setThreadPolicy:null");
            return;
        }
        try {
            StrictModeReflect.setThreadPolicy.call(threadPolicy);
        } catch (Throwable e) {
        }
    }

    private static boolean removeVmPolicyMask(int mask) {
        // Before Pie the bits are cleared from the static mask; e.g. mask 0b1100 with bits 0b0100
        // becomes 0b1000.
        if (!BuildCompat.isPie()) {
            try {
                StrictModeReflect.sVmPolicyMask.set(Integer.valueOf(StrictModeReflect.sVmPolicyMask.get().intValue() & (~mask)));
                return true;
            } catch (Throwable e) {
                return false;
            }
        } else {
            // from Pie on the mask is kept inside the current VmPolicy object
            StrictMode.VmPolicy vmPolicy = AidlUtils.supplyOrDefault(StrictModeReflect.sVmPolicy, null);
            if (vmPolicy != null) {
                int intValue = AidlUtils.getFieldSafely(StrictModeReflect.VmPolicy.mask, vmPolicy, 0).intValue();
                // A mask read as 0, which is also the result when the field cannot be read,
                // returns false without writing anything back.
                if (intValue != 0) {
                    AidlUtils.trySetField(StrictModeReflect.VmPolicy.mask, vmPolicy, Integer.valueOf((~mask) & intValue));
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean disableThreadExplicitGc() {
        // -1 means the constant was not found on this platform. The bit is a thread policy bit, so
        // it is cleared from the calling thread's policy mask.
        if (explicitGcMask != -1 && StrictModeReflect.getThreadPolicyMask != null && StrictModeReflect.setThreadPolicyMask != null) {
            // Thread policy is per thread, so only the calling thread's explicit-GC check is
            // cleared.
            StrictModeReflect.setThreadPolicyMask.call(StrictModeReflect.getThreadPolicyMask.call() & (~explicitGcMask));
            return true;
        }
        return false;
    }

    public static boolean disableImplicitDirectBoot() {
        if (implicitDirectBootMask != -1) {
            return removeVmPolicyMask(implicitDirectBootMask);
        }
        return false;
    }

    public static boolean disableIncorrectContextUse() {
        // Once set, later calls return true without clearing again, even if the first removal
        // returned false.
        if (contextUseDisabled) {
            return true;
        }
        if (incorrectContextUseMask != -1) {
            contextUseDisabled = true;
            return removeVmPolicyMask(incorrectContextUseMask);
        }
        return false;
    }

    public static boolean disableUnsafeIntentLaunch() {
        if (intentLaunchDisabled) {
            return true;
        }
        if (unsafeIntentLaunchMask != -1) {
            intentLaunchDisabled = true;
            return removeVmPolicyMask(unsafeIntentLaunchMask);
        }
        return false;
    }

    public static StrictMode.ThreadPolicy allowThreadDiskReads() {
        if (StrictModeReflect.allowThreadDiskReads == null) {
            return null;
        }
        try {
            // The returned policy is the previous one, which callers can pass back to
            // setThreadPolicy to restore it.
            return StrictModeReflect.allowThreadDiskReads.call(new Object[0]);
        } catch (Throwable e) {
            SLog.w(TAG, "allowThreadDiskReads:%s", SLog.getStackTraceString(e));
            return null;
        }
    }

    public static StrictMode.ThreadPolicy allowThreadDiskWrites() {
        if (StrictModeReflect.allowThreadDiskWrites == null) {
            return null;
        }
        try {
            return StrictModeReflect.allowThreadDiskWrites.call(new Object[0]);
        } catch (Throwable e) {
            SLog.w(TAG, "allowThreadDiskWrites:%s", SLog.getStackTraceString(e));
            return null;
        }
    }
}
