/*
 * Reflective handle on the platform's WCDMA cell info class, looked up by name, with a constructor
 * reference.
 */
package android.hook;

import android.telephony.CellInfoWcdma;

/**
 * Mirror of android.telephony.CellInfoWcdma.
 */
public class CellInfoWcdmaMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellInfoWcdmaMirror.class, "android.telephony.CellInfoWcdma");
    public static RefConstructor<CellInfoWcdma> ctor;
}
