/*
 * Gives reflective access to CellIdentityGsm's integer fields mLac, mCid, mMcc and mMnc and to its
 * updateGlobalCellId method.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellIdentityGsm.
 */
public class CellIdentityGsmMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellIdentityGsmMirror.class, "android.telephony.CellIdentityGsm");
    public static RefField<Integer> mLac;
    public static RefField<Integer> mCid;
    public static RefField<Integer> mMcc;
    public static RefField<Integer> mMnc;
    public static RefMethod<Void> updateGlobalCellId;
}
