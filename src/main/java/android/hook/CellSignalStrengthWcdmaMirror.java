/*
 * Reflective handle on the WCDMA signal strength class, with one Integer field reference for its
 * RSSI.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellSignalStrengthWcdma.
 */
public class CellSignalStrengthWcdmaMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellSignalStrengthWcdmaMirror.class, "android.telephony.CellSignalStrengthWcdma");
    public static RefField<Integer> mRssi;
}
