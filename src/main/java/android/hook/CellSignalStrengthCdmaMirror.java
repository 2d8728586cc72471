/*
 * Reflective handle on the platform's CDMA signal strength class, looked up by name, with Integer
 * field references for its CDMA and EVDO readings.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellSignalStrengthCdma.
 */
public class CellSignalStrengthCdmaMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellSignalStrengthCdmaMirror.class, "android.telephony.CellSignalStrengthCdma");
    public static RefField<Integer> mCdmaDbm;
    public static RefField<Integer> mCdmaEcio;
    public static RefField<Integer> mEvdoDbm;
    public static RefField<Integer> mEvdoEcio;
    public static RefField<Integer> mEvdoSnr;
}
