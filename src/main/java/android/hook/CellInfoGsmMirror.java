/*
 * Reflective handle on the platform's GSM cell info class, looked up by name, with a constructor
 * reference.
 */
package android.hook;

import android.telephony.CellInfoGsm;

/**
 * Mirror of android.telephony.CellInfoGsm.
 */
public class CellInfoGsmMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellInfoGsmMirror.class, "android.telephony.CellInfoGsm");
    public static RefConstructor<CellInfoGsm> ctor;
}
