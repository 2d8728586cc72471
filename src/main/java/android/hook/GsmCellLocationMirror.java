/*
 * Binds, by name, the GsmCellLocation class and a handle to its hidden mPsc integer field.
 */
package android.hook;

/**
 * Mirror of android.telephony.gsm.GsmCellLocation.
 */
public class GsmCellLocationMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(GsmCellLocationMirror.class, "android.telephony.gsm.GsmCellLocation");
    public static RefField<Integer> mPsc;
}
