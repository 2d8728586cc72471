/*
 * Gives reflective access to CellIdentityNr's integer fields mPci, mTac, mMcc and mMnc, its long
 * mNci, and its updateGlobalCellId method.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellIdentityNr.
 */
public class CellIdentityNrMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellIdentityNrMirror.class, "android.telephony.CellIdentityNr");
    public static RefField<Integer> mPci;
    public static RefField<Integer> mTac;
    public static RefField<Long> mNci;
    public static RefField<Integer> mMcc;
    public static RefField<Integer> mMnc;
    public static RefMethod<Void> updateGlobalCellId;
}
