/*
 * Reflective handle on the GSM signal strength class, with Integer field references for signal
 * strength, RSSI and bit error rate.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellSignalStrengthGsm.
 */
public class CellSignalStrengthGsmMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellSignalStrengthGsmMirror.class, "android.telephony.CellSignalStrengthGsm");
    public static RefField<Integer> mSignalStrength;
    public static RefField<Integer> mRssi;
    public static RefField<Integer> mBitErrorRate;
}
