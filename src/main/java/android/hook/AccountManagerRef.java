/*
 * Reflective handles on AccountManager: TYPE comes from ReflectionHelper.bindClass, beside the
 * typed field handles mContext (Context) and mService (IInterface).
 */
package android.hook;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.IInterface;

/**
 * Mirror of android.accounts.AccountManager.
 */
public class AccountManagerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(AccountManagerRef.class, AccountManager.class);
    public static RefField<Context> mContext;
    public static RefField<IInterface> mService;
}
