/*
 * Holds reflective handles for five integer fields of NeighboringCellInfo.
 */
package android.hook;

/**
 * Mirror of android.telephony.NeighboringCellInfo.
 */
public class NeighboringCellInfoMirror {
    /**
     * The class is found by its name string, so there is no compile-time reference to it.
     */
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(NeighboringCellInfoMirror.class, "android.telephony.NeighboringCellInfo");
    public static RefField<Integer> mLac;
    public static RefField<Integer> mCid;
    public static RefField<Integer> mRssi;
    public static RefField<Integer> mPsc;
    public static RefField<Integer> mNetworkType;
}
