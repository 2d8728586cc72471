/*
 * Gives reflective access to two string fields of the CellIdentity base class, mMccStr and
 * mMncStr.
 */
package android.hook;

/**
 * Mirror of android.telephony.CellIdentity.
 */
public class CellIdentityMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(CellIdentityMirror.class, "android.telephony.CellIdentity");
    public static RefField<String> mMccStr;
    public static RefField<String> mMncStr;
}
