/*
 * Reflective handle on the platform's NR cell info class, looked up by name, with a constructor
 * reference.
 */
package android.hook;

import android.telephony.CellInfoNr;

/**
 * Mirror of android.telephony.CellInfoNr.
 */
public class CellInfoNrMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellInfoNrMirror.class, "android.telephony.CellInfoNr");
    public static RefConstructor<CellInfoNr> ctor;
}
