/*
 * Reflective handle on the platform's LTE cell info class, looked up by name, with a constructor
 * reference.
 */
package android.hook;

import android.telephony.CellInfoLte;

/**
 * Mirror of android.telephony.CellInfoLte.
 */
public class CellInfoLteMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellInfoLteMirror.class, "android.telephony.CellInfoLte");
    public static RefConstructor<CellInfoLte> ctor;
}
