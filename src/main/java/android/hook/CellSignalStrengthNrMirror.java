/*
 * Reflective handle on the NR signal strength class, with Integer field references for the SS and
 * CSI forms of RSRP, RSRQ and SINR, six in all.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellSignalStrengthNr.
 */
public class CellSignalStrengthNrMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellSignalStrengthNrMirror.class, "android.telephony.CellSignalStrengthNr");
    public static RefField<Integer> mSsRsrp;
    public static RefField<Integer> mSsRsrq;
    public static RefField<Integer> mSsSinr;
    public static RefField<Integer> mCsiRsrp;
    public static RefField<Integer> mCsiRsrq;
    public static RefField<Integer> mCsiSinr;
}
