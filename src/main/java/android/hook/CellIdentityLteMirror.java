/*
 * Gives reflective access to CellIdentityLte's integer fields mCi, mPci, mTac, mMcc and mMnc and
 * to its updateGlobalCellId method.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellIdentityLte.
 */
public class CellIdentityLteMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellIdentityLteMirror.class, "android.telephony.CellIdentityLte");
    public static RefField<Integer> mCi;
    public static RefField<Integer> mPci;
    public static RefField<Integer> mTac;
    public static RefField<Integer> mMcc;
    public static RefField<Integer> mMnc;
    public static RefMethod<Void> updateGlobalCellId;
}
