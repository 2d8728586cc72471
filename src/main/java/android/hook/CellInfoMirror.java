/*
 * Reflective handle on the platform's base cell info class, with a reference to its registered
 * flag.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellInfo.
 */
public class CellInfoMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellInfoMirror.class, "android.telephony.CellInfo");
    public static RefField<Boolean> mRegistered;
}
