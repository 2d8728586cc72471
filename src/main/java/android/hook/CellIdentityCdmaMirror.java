/*
 * Gives reflective access to CellIdentityCdma's integer network, system and base station ids, its
 * integer longitude and latitude, and its updateGlobalCellId method.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellIdentityCdma.
 */
public class CellIdentityCdmaMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellIdentityCdmaMirror.class, "android.telephony.CellIdentityCdma");
    public static RefField<Integer> mNetworkId;
    public static RefField<Integer> mSystemId;
    public static RefField<Integer> mBasestationId;
    public static RefField<Integer> mLongitude;
    public static RefField<Integer> mLatitude;
    public static RefMethod<Void> updateGlobalCellId;
}
