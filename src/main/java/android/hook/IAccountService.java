/*
 * Defines the binder contract for the sandbox account store, together with a Stub and a Proxy that
 * pass calls in a generic form. Each call's arguments go out as a count followed by one Parcel
 * value per argument. Each reply holds an exception marker followed by one value. Stub.asInterface
 * gives a caller either the local object or a Proxy, which sends every method through
 * AidlUtils.callWithValues with the descriptor and a transaction code. The Stub's onTransact reads
 * the values back, casts them by position and dispatches by code, so both sides must agree on each
 * value's place and boxed type.
 */
package android.hook;

import android.accounts.Account;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The sandbox's account store as VAccountManager reaches it, per sandbox user; the account server
 * (AccountManagerService) implements the Stub and is registered in the service manager under this
 * interface's name.
 */
public interface IAccountService extends IInterface {
    Account[] getAccounts(int userId, String type) throws RemoteException;

    /**
     * visibility is a raw Map so it can cross as one generic Parcel value. The Stub casts whatever
     * readValue returns to Map.
     */
    boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras, Map visibility) throws RemoteException;

    boolean removeAccount(int userId, Account account) throws RemoteException;

    Account renameAccount(int userId, Account account, String newName) throws RemoteException;

    String getPreviousName(int userId, Account account) throws RemoteException;

    String getPassword(int userId, Account account) throws RemoteException;

    void setPassword(int userId, Account account, String password) throws RemoteException;

    String getUserData(int userId, Account account, String key) throws RemoteException;

    void setUserData(int userId, Account account, String key, String value) throws RemoteException;

    String peekAuthToken(int userId, Account account, String authTokenType) throws RemoteException;

    void setAuthToken(int userId, Account account, String authTokenType, String authToken) throws RemoteException;

    void invalidateAuthToken(int userId, String accountType, String authToken) throws RemoteException;

    boolean accountAuthenticated(int userId, Account account) throws RemoteException;

    int getAccountVisibility(int userId, Account account, String packageName) throws RemoteException;

    boolean setAccountVisibility(int userId, Account account, String packageName, int visibility) throws RemoteException;

    /**
     * Raw Map because the Stub sends the result through Parcel.writeValue and the Proxy only casts
     * what comes back. The key and value types are whatever the server put in.
     */
    Map getPackagesAndVisibilityForAccount(int userId, Account account) throws RemoteException;

    /**
     * accountTypes crosses as a single String[] value and is cast back to String[] on the Stub
     * side.
     */
    void registerAccountListener(int userId, String[] accountTypes, String packageName) throws RemoteException;

    void unregisterAccountListener(int userId, String[] accountTypes, String packageName) throws RemoteException;

    /**
     * Server-side base class. A subclass supplies the interface methods, and this class turns
     * incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements IAccountService {
        /**
         * Callers send this as the interface token, and enforceInterface checks it.
         * attachInterface also uses it as the key for the local object.
         */
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IAccountService";
        /**
         * Code 1 equals Binder.FIRST_CALL_TRANSACTION, the lowest code for interface calls. The
         * codes must stay consecutive because onTransact accepts only the span from this one to
         * the last.
         */
        static final int TRANSACTION_getAccounts = 1;
        static final int TRANSACTION_addAccountExplicitly = 2;
        static final int TRANSACTION_removeAccount = 3;
        static final int TRANSACTION_renameAccount = 4;
        static final int TRANSACTION_getPreviousName = 5;
        static final int TRANSACTION_getPassword = 6;
        static final int TRANSACTION_setPassword = 7;
        static final int TRANSACTION_getUserData = 8;
        static final int TRANSACTION_setUserData = 9;
        static final int TRANSACTION_peekAuthToken = 10;
        static final int TRANSACTION_setAuthToken = 11;
        static final int TRANSACTION_invalidateAuthToken = 12;
        static final int TRANSACTION_accountAuthenticated = 13;
        static final int TRANSACTION_getAccountVisibility = 14;
        static final int TRANSACTION_setAccountVisibility = 15;
        static final int TRANSACTION_getPackagesAndVisibilityForAccount = 16;
        static final int TRANSACTION_registerAccountListener = 17;
        /**
         * The last code is also handled by onTransact's default branch. A new method therefore
         * needs a new code, its own case and a raised upper bound; without the case, its calls
         * would run unregisterAccountListener.
         */
        static final int TRANSACTION_unregisterAccountListener = 18;

        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface on this object return it.
            // asInterface then hands same-process callers the object itself, and no parcels are
            // built.
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static IAccountService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IAccountService) {
                return (IAccountService) localInterface;
            }
            // A binder from another process, or one whose local interface is not an
            // IAccountService, is wrapped so that every call goes through transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Arguments arrive as their count and then one value each, in parameter order. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the token check, because this transaction
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 18 go to Binder's default handling, which deals with its own
            // system codes and returns false for any it does not know.
            if (code < TRANSACTION_getAccounts || code > TRANSACTION_unregisterAccountListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose interface token differs from DESCRIPTOR is rejected here, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            // For example, getAccounts(0, "work") arrives as the count 2, then Integer 0, then the
            // String. That fills a = {0, "work"}.
            Object[] a = new Object[data.readInt()];
            for (int i = 0; i < a.length; i++) {
                // Values are read with this class's loader so Parcelable arguments such as Account
                // and Bundle can be rebuilt. int arguments come back as Integer, and the casts
                // below unbox them.
                a[i] = data.readValue(getClass().getClassLoader());
            }
            Object result = null;
            // Each case casts by position. A value of the wrong type throws ClassCastException,
            // and a null where an int parameter sits throws NullPointerException on unboxing.
            // Either happens before anything is written to reply.
            switch (code) {
                case TRANSACTION_getAccounts:
                    result = getAccounts((Integer) a[0], (String) a[1]);
                    break;
                case TRANSACTION_addAccountExplicitly:
                    result = addAccountExplicitly((Integer) a[0], (Account) a[1], (String) a[2], (Bundle) a[3], (Map) a[4]);
                    break;
                case TRANSACTION_removeAccount:
                    result = removeAccount((Integer) a[0], (Account) a[1]);
                    break;
                case TRANSACTION_renameAccount:
                    result = renameAccount((Integer) a[0], (Account) a[1], (String) a[2]);
                    break;
                case TRANSACTION_getPreviousName:
                    result = getPreviousName((Integer) a[0], (Account) a[1]);
                    break;
                case TRANSACTION_getPassword:
                    result = getPassword((Integer) a[0], (Account) a[1]);
                    break;
                case TRANSACTION_setPassword:
                    setPassword((Integer) a[0], (Account) a[1], (String) a[2]);
                    break;
                case TRANSACTION_getUserData:
                    result = getUserData((Integer) a[0], (Account) a[1], (String) a[2]);
                    break;
                case TRANSACTION_setUserData:
                    setUserData((Integer) a[0], (Account) a[1], (String) a[2], (String) a[3]);
                    break;
                case TRANSACTION_peekAuthToken:
                    result = peekAuthToken((Integer) a[0], (Account) a[1], (String) a[2]);
                    break;
                case TRANSACTION_setAuthToken:
                    setAuthToken((Integer) a[0], (Account) a[1], (String) a[2], (String) a[3]);
                    break;
                case TRANSACTION_invalidateAuthToken:
                    invalidateAuthToken((Integer) a[0], (String) a[1], (String) a[2]);
                    break;
                case TRANSACTION_accountAuthenticated:
                    result = accountAuthenticated((Integer) a[0], (Account) a[1]);
                    break;
                case TRANSACTION_getAccountVisibility:
                    result = getAccountVisibility((Integer) a[0], (Account) a[1], (String) a[2]);
                    break;
                case TRANSACTION_setAccountVisibility:
                    result = setAccountVisibility((Integer) a[0], (Account) a[1], (String) a[2], (Integer) a[3]);
                    break;
                case TRANSACTION_getPackagesAndVisibilityForAccount:
                    result = getPackagesAndVisibilityForAccount((Integer) a[0], (Account) a[1]);
                    break;
                case TRANSACTION_registerAccountListener:
                    registerAccountListener((Integer) a[0], (String[]) a[1], (String) a[2]);
                    break;
                // Only TRANSACTION_unregisterAccountListener reaches this branch, since the range
                // check has already excluded every code above 18 and below 1.
                default:
                    unregisterAccountListener((Integer) a[0], (String[]) a[1], (String) a[2]);
                    break;
            }
            // The exception marker comes first and the value second. Void methods leave result
            // null, so a null value is written for them.
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }

        /**
         * Client side. It holds the remote binder and forwards each method with its arguments
         * boxed in declaration order.
         */
        private static class Proxy implements IAccountService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Object call(int code, Object... args) throws RemoteException {
                // Whatever callWithValues sends must match what onTransact reads: the token, the
                // argument count, then one value per argument in parameter order.
                return AidlUtils.callWithValues(remote, DESCRIPTOR, code, args);
            }

            @Override
            public Account[] getAccounts(int userId, String type) throws RemoteException {
                // The call returns a plain object array rather than an Account[], so the elements
                // are copied into a new typed array. arraycopy throws ArrayStoreException if any
                // element is not an Account.
                Object[] accounts = (Object[]) call(TRANSACTION_getAccounts, userId, type);
                Account[] result = new Account[accounts.length];
                System.arraycopy(accounts, 0, result, 0, accounts.length);
                return result;
            }

            @Override
            public boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras, Map visibility) throws RemoteException {
                // Boolean results come back boxed, and the cast unboxes them. A null value in the
                // reply would throw NullPointerException here.
                return (Boolean) call(TRANSACTION_addAccountExplicitly, userId, account, password, extras, visibility);
            }

            @Override
            public boolean removeAccount(int userId, Account account) throws RemoteException {
                return (Boolean) call(TRANSACTION_removeAccount, userId, account);
            }

            @Override
            public Account renameAccount(int userId, Account account, String newName) throws RemoteException {
                // A renamed Account crosses as one Parcelable value. Its new name is whatever the
                // server returned, not necessarily newName.
                return (Account) call(TRANSACTION_renameAccount, userId, account, newName);
            }

            @Override
            public String getPreviousName(int userId, Account account) throws RemoteException {
                return (String) call(TRANSACTION_getPreviousName, userId, account);
            }

            @Override
            public String getPassword(int userId, Account account) throws RemoteException {
                return (String) call(TRANSACTION_getPassword, userId, account);
            }

            @Override
            public void setPassword(int userId, Account account, String password) throws RemoteException {
                // Void calls ignore the reply value, which the Stub always writes as null for
                // them.
                call(TRANSACTION_setPassword, userId, account, password);
            }

            @Override
            public String getUserData(int userId, Account account, String key) throws RemoteException {
                return (String) call(TRANSACTION_getUserData, userId, account, key);
            }

            @Override
            public void setUserData(int userId, Account account, String key, String value) throws RemoteException {
                call(TRANSACTION_setUserData, userId, account, key, value);
            }

            @Override
            public String peekAuthToken(int userId, Account account, String authTokenType) throws RemoteException {
                return (String) call(TRANSACTION_peekAuthToken, userId, account, authTokenType);
            }

            @Override
            public void setAuthToken(int userId, Account account, String authTokenType, String authToken) throws RemoteException {
                call(TRANSACTION_setAuthToken, userId, account, authTokenType, authToken);
            }

            @Override
            public void invalidateAuthToken(int userId, String accountType, String authToken) throws RemoteException {
                call(TRANSACTION_invalidateAuthToken, userId, accountType, authToken);
            }

            @Override
            public boolean accountAuthenticated(int userId, Account account) throws RemoteException {
                return (Boolean) call(TRANSACTION_accountAuthenticated, userId, account);
            }

            @Override
            public int getAccountVisibility(int userId, Account account, String packageName) throws RemoteException {
                // The visibility comes back as an Integer and is unboxed on return.
                return (Integer) call(TRANSACTION_getAccountVisibility, userId, account, packageName);
            }

            @Override
            public boolean setAccountVisibility(int userId, Account account, String packageName, int visibility) throws RemoteException {
                // The int visibility is boxed to Integer by the varargs call. The Stub's fourth
                // (Integer) cast matches that position.
                return (Boolean) call(TRANSACTION_setAccountVisibility, userId, account, packageName, visibility);
            }

            @Override
            public Map getPackagesAndVisibilityForAccount(int userId, Account account) throws RemoteException {
                return (Map) call(TRANSACTION_getPackagesAndVisibilityForAccount, userId, account);
            }

            @Override
            public void registerAccountListener(int userId, String[] accountTypes, String packageName) throws RemoteException {
                call(TRANSACTION_registerAccountListener, userId, accountTypes, packageName);
            }

            @Override
            public void unregisterAccountListener(int userId, String[] accountTypes, String packageName) throws RemoteException {
                // Same argument layout as registerAccountListener. Only the code differs, and on
                // the Stub side it reaches the default branch.
                call(TRANSACTION_unregisterAccountListener, userId, accountTypes, packageName);
            }
        }
    }
}
