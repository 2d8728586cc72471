/*
 * Reflective handle on the platform's CDMA cell info class, looked up by name, with a constructor
 * reference.
 */
package android.hook;

import android.telephony.CellInfoCdma;

/**
 * Mirror of android.telephony.CellInfoCdma.
 */
public class CellInfoCdmaMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellInfoCdmaMirror.class, "android.telephony.CellInfoCdma");
    public static RefConstructor<CellInfoCdma> ctor;
}
