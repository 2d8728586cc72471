/*
 * Reflective handle on the LTE signal strength class, looked up by name, with Integer field
 * references for its seven readings, from signal strength, RSRP and RSRQ to CQI and timing
 * advance.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellSignalStrengthLte.
 */
public class CellSignalStrengthLteMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellSignalStrengthLteMirror.class, "android.telephony.CellSignalStrengthLte");
    public static RefField<Integer> mSignalStrength;
    public static RefField<Integer> mRsrp;
    public static RefField<Integer> mRsrq;
    public static RefField<Integer> mRssi;
    public static RefField<Integer> mRssnr;
    public static RefField<Integer> mCqi;
    public static RefField<Integer> mTimingAdvance;
}
