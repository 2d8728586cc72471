/*
 * Reflective handle on the platform's WCDMA cell identity class, looked up by name into TYPE; the
 * Ref fields, named after its members, get no initializer here.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellIdentityWcdma.
 */
public class CellIdentityWcdmaMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellIdentityWcdmaMirror.class, "android.telephony.CellIdentityWcdma");
    public static RefField<Integer> mLac;
    public static RefField<Integer> mCid;
    public static RefField<Integer> mPsc;
    public static RefField<Integer> mMcc;
    public static RefField<Integer> mMnc;
    public static RefMethod<Void> updateGlobalCellId;
}
