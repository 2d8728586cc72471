package com.jalsatix.virtual.core.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.hook.IAccountService;
import android.hook.Lazy;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the sandbox's account store, for the sandbox user of this process. The store answers
 * what it holds; calls that only an account authenticator can answer (adding an account
 * interactively, fresh auth tokens, credentials, features, sessions) get
 * ERROR_CODE_UNSUPPORTED_OPERATION through their response, since no guest authenticator is bound
 * in the sandbox. A store that cannot be reached answers as an empty one.
 */
public class VAccountManager extends ISandboxManager {
    private static final String TAG = "VAccountManager";
    private static final Lazy<VAccountManager> sInstance = new Lazy<>(VAccountManager::new);

    private VAccountManager() {
        super(IAccountService.class);
    }

    public static VAccountManager get() {
        return sInstance.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        return IAccountService.Stub.asInterface(service);
    }

    private IAccountService getService() throws RemoteException {
        return (IAccountService) getRemoteService();
    }

    private static int userId() {
        return UserHandleCompat.myUserId();
    }

    private static void unsupported(IAccountManagerResponse response) {
        try {
            response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no account authenticator in the sandbox");
        } catch (RemoteException e) {
            SLog.w(TAG, "response gone: %s", e);
        }
    }

    private static void answer(IAccountManagerResponse response, Bundle result) {
        try {
            response.onResult(result);
        } catch (RemoteException e) {
            SLog.w(TAG, "response gone: %s", e);
        }
    }

    private static Bundle accountBundle(Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() {
        return new AuthenticatorDescription[0];
    }

    /** The user's accounts of the type, all of them for a null type. */
    public Account[] getAccounts(String type) {
        try {
            return getService().getAccounts(userId(), type);
        } catch (RemoteException e) {
            return new Account[0];
        }
    }

    public String getPassword(Account account) {
        try {
            return getService().getPassword(userId(), account);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void setPassword(Account account, String password) {
        try {
            getService().setPassword(userId(), account, password);
        } catch (RemoteException e) {
            SLog.w(TAG, "setPassword: %s", e);
        }
    }

    public void clearPassword(Account account) {
        setPassword(account, null);
    }

    public String getUserData(Account account, String key) {
        try {
            return getService().getUserData(userId(), account, key);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void setUserData(Account account, String key, String value) {
        try {
            getService().setUserData(userId(), account, key, value);
        } catch (RemoteException e) {
            SLog.w(TAG, "setUserData: %s", e);
        }
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        return addAccountExplicitlyWithVisibility(account, password, extras, null);
    }

    public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle extras, Map visibility) {
        try {
            return getService().addAccountExplicitly(userId(), account, password, extras, visibility);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean removeAccountExplicitly(Account account) {
        try {
            return getService().removeAccount(userId(), account);
        } catch (RemoteException e) {
            return false;
        }
    }

    public void removeAccount(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removeAccountExplicitly(account));
        answer(response, result);
    }

    public String peekAuthToken(Account account, String authTokenType) {
        try {
            return getService().peekAuthToken(userId(), account, authTokenType);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        try {
            getService().setAuthToken(userId(), account, authTokenType, authToken);
        } catch (RemoteException e) {
            SLog.w(TAG, "setAuthToken: %s", e);
        }
    }

    public void invalidateAuthToken(String accountType, String authToken) {
        try {
            getService().invalidateAuthToken(userId(), accountType, authToken);
        } catch (RemoteException e) {
            SLog.w(TAG, "invalidateAuthToken: %s", e);
        }
    }

    /** A stored token is answered; a new one needs the authenticator. */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle loginOptions) {
        String token = peekAuthToken(account, authTokenType);
        if (token == null) {
            unsupported(response);
            return;
        }
        Bundle result = accountBundle(account);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        answer(response, result);
    }

    public boolean accountAuthenticated(Account account) {
        try {
            return getService().accountAuthenticated(userId(), account);
        } catch (RemoteException e) {
            return false;
        }
    }

    public void renameAccount(IAccountManagerResponse response, Account accountToRename, String newName) {
        Account renamed = null;
        try {
            renamed = getService().renameAccount(userId(), accountToRename, newName);
        } catch (RemoteException e) {
            SLog.w(TAG, "renameAccount: %s", e);
        }
        if (renamed == null) {
            try {
                response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "cannot rename " + accountToRename);
            } catch (RemoteException e) {
                SLog.w(TAG, "response gone: %s", e);
            }
            return;
        }
        answer(response, accountBundle(renamed));
    }

    public String getPreviousName(Account account) {
        try {
            return getService().getPreviousName(userId(), account);
        } catch (RemoteException e) {
            return null;
        }
    }

    /** Without features the accounts of the type are the answer; features need the authenticator. */
    public void getAccountsByFeatures(IAccountManagerResponse response, String type, String[] features) {
        if (features != null && features.length > 0) {
            unsupported(response);
            return;
        }
        Bundle result = new Bundle();
        result.putParcelableArray(AccountManager.KEY_ACCOUNTS, getAccounts(type));
        answer(response, result);
    }

    /** The one account of the type answers; with none or several the answer names none. */
    public void getAccountByTypeAndFeatures(IAccountManagerResponse response, String type, String[] features) {
        if (features != null && features.length > 0) {
            unsupported(response);
            return;
        }
        Account[] accounts = getAccounts(type);
        answer(response, accounts.length == 1 ? accountBundle(accounts[0]) : new Bundle());
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        unsupported(response);
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType,
                           String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        unsupported(response);
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType,
                                  boolean expectActivityLaunch, Bundle loginOptions) {
        unsupported(response);
    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) {
        unsupported(response);
    }

    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        unsupported(response);
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) {
        unsupported(response);
    }

    public void isCredentialsUpdateSuggested(IAccountManagerResponse response, Account account, String statusToken) {
        unsupported(response);
    }

    public void startAddAccountSession(IAccountManagerResponse response, String accountType, String authTokenType,
                                       String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        unsupported(response);
    }

    public void startUpdateCredentialsSession(IAccountManagerResponse response, Account account, String authTokenType,
                                              boolean expectActivityLaunch, Bundle loginOptions) {
        unsupported(response);
    }

    public void finishSessionAsUser(IAccountManagerResponse response, Bundle sessionBundle, boolean expectActivityLaunch,
                                    Bundle appInfo, int userId) {
        unsupported(response);
    }

    public int getAccountVisibility(Account account, String packageName) {
        try {
            return getService().getAccountVisibility(userId(), account, packageName);
        } catch (RemoteException e) {
            return AccountManager.VISIBILITY_UNDEFINED;
        }
    }

    public boolean setAccountVisibility(Account account, String packageName, int visibility) {
        try {
            return getService().setAccountVisibility(userId(), account, packageName, visibility);
        } catch (RemoteException e) {
            return false;
        }
    }

    public Map<String, Integer> getPackagesAndVisibilityForAccount(Account account) {
        try {
            return getService().getPackagesAndVisibilityForAccount(userId(), account);
        } catch (RemoteException e) {
            return new HashMap<>();
        }
    }

    /** Each account of the type (all types for null) with its visibility for the package. */
    public Map<Account, Integer> getAccountsAndVisibilityForPackage(String packageName, String accountType) {
        Map<Account, Integer> result = new HashMap<>();
        for (Account account : getAccounts(accountType)) {
            result.put(account, getAccountVisibility(account, packageName));
        }
        return result;
    }

    public void registerAccountListener(String[] accountTypes, String opPackageName) {
        try {
            getService().registerAccountListener(userId(), accountTypes, opPackageName);
        } catch (RemoteException e) {
            SLog.w(TAG, "registerAccountListener: %s", e);
        }
    }

    public void unregisterAccountListener(String[] accountTypes, String opPackageName) {
        try {
            getService().unregisterAccountListener(userId(), accountTypes, opPackageName);
        } catch (RemoteException e) {
            SLog.w(TAG, "unregisterAccountListener: %s", e);
        }
    }
}
