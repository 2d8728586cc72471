/*
 * Redirects calls on the platform account-manager binder interface to VAccountManager, so account
 * data, tokens and visibility are read from and written to the sandbox's own store instead of the
 * system service. Each handler is a MethodInvoker field that casts the positional arguments of one
 * interface method and forwards them. registerHooks binds interface method names to these fields,
 * with some bound only from Android O on. Callback-style methods hand the IAccountManagerResponse
 * through and return 0, while synchronous ones return VAccountManager's result. inject runs the
 * base injection first and then writes the proxy into the AccountManager's mService field; attach
 * may also swap that manager's mContext.
 */
package android.hook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VAccountManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.util.Map;

/**
 * @see AccountManager
 */
public class AccountManagerHook extends BinderInterfaceProxy {

    /**
     * The descriptor string names the AIDL interface whose method names registerHooks uses, and
     * Context.ACCOUNT_SERVICE is the service name the base proxy is bound to.
     */
    public AccountManagerHook() {
        super("android.accounts.IAccountManager", Context.ACCOUNT_SERVICE);
    }


    /**
     * Slot 0 must hold an Account. The original method is never invoked, so the password comes
     * only from VAccountManager.
     */
    protected final MethodInvoker passwordHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        return VAccountManager.get().getPassword(account);
    };

    /**
     * Slot 0 is the Account and slot 1 the user-data key. Both are forwarded unchanged and the
     * stored value is returned.
     */
    protected final MethodInvoker userDataHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String key = (String) args[1];
        return VAccountManager.get().getUserData(account, key);
    };

    /**
     * All arguments are ignored. The authenticator list comes from VAccountManager and not from
     * the system.
     */
    protected final MethodInvoker authenticatorTypesHandler = (who, method, args) -> VAccountManager.get().getAuthenticatorTypes();

    /**
     * Slot 0 is taken as the account-type filter and passed through as is, whether it is a type
     * string or null.
     */
    protected final MethodInvoker accountsHandler = (who, method, args) -> {
        String type = (String) args[0];
        return VAccountManager.get().getAccounts(type);
    };

    /**
     * Whatever package argument the caller sends is ignored and a null type is passed, so the
     * result matches getAccounts called with a null type.
     */
    protected final MethodInvoker accountsForPackageHandler = (who, method, args) -> {
        return VAccountManager.get().getAccounts(null);
    };

    /**
     * Registered for getAccountsByTypeForPackage. Only the type in slot 0 is read and the package
     * argument after it is dropped, so this gives the same result as accountsHandler for the same
     * type.
     */
    protected final MethodInvoker accountsByTypeHandler = (who, method, args) -> {
        String type = (String) args[0];
        return VAccountManager.get().getAccounts(type);
    };

    /**
     * The matching account is delivered asynchronously through the response in slot 0. The
     * returned 0 only fills the binder call's return value.
     */
    protected final MethodInvoker accountByTypeAndFeaturesHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String type = (String) args[1];
        String[] features = (String[]) args[2];
        VAccountManager.get().getAccountByTypeAndFeatures(response, type, features);
        return 0;
    };

    /**
     * Only slot 0 is read, so any user-id argument after the type has no effect on which accounts
     * are returned.
     */
    protected final MethodInvoker accountsAsUserHandler = (who, method, args) -> {
        return VAccountManager.get().getAccounts((String) args[0]);
    };

    /**
     * Slots are response, account, feature array. The answer goes back through the response object
     * and the return value is a placeholder 0.
     */
    protected final MethodInvoker hasFeaturesHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        String[] features = (String[]) args[2];
        VAccountManager.get().hasFeatures(response, account, features);
        return 0;
    };

    /**
     * Accounts of the type in slot 1 that have the features in slot 2 are reported through the
     * response in slot 0.
     */
    protected final MethodInvoker accountsByFeaturesHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String type = (String) args[1];
        String[] features = (String[]) args[2];
        VAccountManager.get().getAccountsByFeatures(response, type, features);
        return 0;
    };

    /**
     * Account, password and user-data bundle are read from slots 0 to 2 before anything else
     * happens. On S and later, when at least four arguments are present, the array is passed to
     * ArgFixer.sanitizePackageArgs, and only the three values already read are forwarded.
     */
    protected final MethodInvoker addAccountExplicitlyHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String passwd = (String) args[1];
        Bundle userdata = (Bundle) args[2];
        if (BuildCompat.isS()) {
            if (args.length >= 4) {
                ArgFixer.sanitizePackageArgs(args);
            }
        }
        return VAccountManager.get().addAccountExplicitly(account, passwd, userdata);
    };

    /**
     * Slot 2 is unboxed straight from a Boolean, so a null there throws NullPointerException
     * before VAccountManager is reached.
     */
    protected final MethodInvoker removeAccountHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        boolean expectActivityLaunch = (Boolean) args[2];
        VAccountManager.get().removeAccount(response, account, expectActivityLaunch);
        return 0;
    };

    /**
     * Reads the same three slots as removeAccountHandler and calls the same VAccountManager
     * method. The user-id argument of the AsUser variant is not read.
     */
    protected final MethodInvoker removeAccountAsUserHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        boolean expectActivityLaunch = (Boolean) args[2];
        VAccountManager.get().removeAccount(response, account, expectActivityLaunch);
        return 0;
    };

    /**
     * The removal result from VAccountManager is returned to the caller directly, with no response
     * callback.
     */
    protected final MethodInvoker removeAccountExplicitlyHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        return VAccountManager.get().removeAccountExplicitly(account);
    };

    /**
     * Copying an account to another user shares the inherited returnNull invoker, and
     * VAccountManager is not consulted.
     */
    protected final MethodInvoker copyAccountHandler = returnNull;

    /**
     * Slot 0 is the account type and slot 1 the token to invalidate. The return is 0 because the
     * interface method has no result.
     */
    protected final MethodInvoker invalidateAuthTokenHandler = (who, method, args) -> {
        String accountType = (String) args[0];
        String authToken = (String) args[1];
        VAccountManager.get().invalidateAuthToken(accountType, authToken);
        return 0;
    };

    /**
     * The token stored for the account and token type is returned directly, with no authenticator
     * round trip.
     */
    protected final MethodInvoker peekAuthTokenHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String authTokenType = (String) args[1];
        return VAccountManager.get().peekAuthToken(account, authTokenType);
    };

    /**
     * Account, token type and token are read from slots 0 to 2 and stored through VAccountManager.
     */
    protected final MethodInvoker setAuthTokenHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String authTokenType = (String) args[1];
        String authToken = (String) args[2];
        VAccountManager.get().setAuthToken(account, authTokenType, authToken);
        return 0;
    };

    /**
     * Slot 0 is the Account and slot 1 the new password. The return is 0 because the interface
     * method has no result.
     */
    protected final MethodInvoker setPasswordHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String password = (String) args[1];
        VAccountManager.get().setPassword(account, password);
        return 0;
    };

    /**
     * Only slot 0 is read. Clearing is delegated entirely to VAccountManager.
     */
    protected final MethodInvoker clearPasswordHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        VAccountManager.get().clearPassword(account);
        return 0;
    };

    /**
     * Stores the key and value from slots 1 and 2 against the Account in slot 0.
     */
    protected final MethodInvoker setUserDataHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String key = (String) args[1];
        String value = (String) args[2];
        VAccountManager.get().setUserData(account, key, value);
        return 0;
    };

    /**
     * Permission updates share the inherited returnNull invoker and are not recorded in
     * VAccountManager.
     */
    protected final MethodInvoker updateAppPermissionHandler = returnNull;

    /**
     * The six slots in order are response, account, token type, notify flag, activity flag and
     * login-options bundle. Both booleans are unboxed, so neither slot may be null.
     */
    protected final MethodInvoker getAuthTokenHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        String authTokenType = (String) args[2];
        boolean notifyOnAuthFailure = (Boolean) args[3];
        boolean expectActivityLaunch = (Boolean) args[4];
        Bundle loginOptions = (Bundle) args[5];
        VAccountManager.get().getAuthToken(response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, loginOptions);
        return 0;
    };

    /**
     * Response, account type, token type, required features, activity flag and options are read
     * from slots 0 to 5. The authenticator's result arrives through the response.
     */
    protected final MethodInvoker addAccountHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String accountType = (String) args[1];
        String authTokenType = (String) args[2];
        String[] requiredFeatures = (String[]) args[3];
        boolean expectActivityLaunch = (Boolean) args[4];
        Bundle loginOptions = (Bundle) args[5];
        VAccountManager.get().addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, loginOptions);
        return 0;
    };

    /**
     * Identical to addAccountHandler. Any user-id argument beyond slot 5 is not read.
     */
    protected final MethodInvoker addAccountAsUserHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String accountType = (String) args[1];
        String authTokenType = (String) args[2];
        String[] requiredFeatures = (String[]) args[3];
        boolean expectActivityLaunch = (Boolean) args[4];
        Bundle loginOptions = (Bundle) args[5];
        VAccountManager.get().addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, loginOptions);
        return 0;
    };

    /**
     * The order here is account, token type, boolean, bundle in slots 1 to 4, with the activity
     * flag before the options bundle.
     */
    protected final MethodInvoker updateCredentialsHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        String authTokenType = (String) args[2];
        boolean expectActivityLaunch = (Boolean) args[3];
        Bundle loginOptions = (Bundle) args[4];
        VAccountManager.get().updateCredentials(response, account, authTokenType, expectActivityLaunch, loginOptions);
        return 0;
    };

    /**
     * Slot 1 is the account type whose authenticator properties are edited, and slot 2 is unboxed
     * as the activity flag.
     */
    protected final MethodInvoker editPropertiesHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String accountType = (String) args[1];
        boolean expectActivityLaunch = (Boolean) args[2];
        VAccountManager.get().editProperties(response, accountType, expectActivityLaunch);
        return 0;
    };

    /**
     * Registered for confirmCredentialsAsUser. The options bundle sits in slot 2 and the boolean
     * in slot 3, the reverse of the order in updateCredentialsHandler, so the two cannot share a
     * handler.
     */
    protected final MethodInvoker confirmCredentialsHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        Bundle loginOptions = (Bundle) args[2];
        boolean expectActivityLaunch = (Boolean) args[3];
        VAccountManager.get().confirmCredentials(response, account, loginOptions, expectActivityLaunch);
        return 0;
    };

    /**
     * The result of VAccountManager.accountAuthenticated for the Account in slot 0 is returned
     * directly.
     */
    protected final MethodInvoker accountAuthenticatedHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        return VAccountManager.get().accountAuthenticated(account);
    };

    /**
     * The label for the token type in slot 2, under the account type in slot 1, is sent back
     * through the response.
     */
    protected final MethodInvoker getAuthTokenLabelHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String accountType = (String) args[1];
        String authTokenType = (String) args[2];
        VAccountManager.get().getAuthTokenLabel(response, accountType, authTokenType);
        return 0;
    };

    /**
     * Shared-account add, remove and rename all use the inherited returnFalse invoker, so no
     * shared account is ever created in the sandbox.
     */
    protected final MethodInvoker addSharedAccountHandler = returnFalse;

    /**
     * A new empty array is returned instead of null, so callers can iterate over the result.
     */
    protected final MethodInvoker getSharedAccountsHandler = (who, method, args) -> {
        return new Account[]{};
    };

    protected final MethodInvoker removeSharedAccountHandler = returnFalse;

    /**
     * Slot 1 is the account to rename and slot 2 the new name. The renamed account is reported
     * through the response.
     */
    protected final MethodInvoker renameAccountHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account accountToRename = (Account) args[1];
        String newName = (String) args[2];
        VAccountManager.get().renameAccount(response, accountToRename, newName);
        return 0;
    };

    /**
     * The Account in slot 0 is looked up and its previous name returned directly.
     */
    protected final MethodInvoker getPreviousNameHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        return VAccountManager.get().getPreviousName(account);
    };

    protected final MethodInvoker renameSharedAccountHandler = returnFalse;

    /**
     * Bound only from O on. The status token in slot 2 is forwarded and the answer goes back
     * through the response.
     */
    protected final MethodInvoker isCredentialsUpdateSuggestedHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        String statusToken = (String) args[2];
        VAccountManager.get().isCredentialsUpdateSuggested(response, account, statusToken);
        return 0;
    };

    /**
     * Unlike the other AsUser-style handlers, this one reads the user id from slot 4 and passes it
     * on to finishSessionAsUser.
     */
    protected final MethodInvoker finishSessionHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Bundle sessionBundle = (Bundle) args[1];
        boolean expectActivityLaunch = (Boolean) args[2];
        Bundle appInfo = (Bundle) args[3];
        int userId = (Integer) args[4];
        VAccountManager.get().finishSessionAsUser(response, sessionBundle, expectActivityLaunch, appInfo, userId);
        return 0;
    };

    /**
     * Visibility of the Account in slot 0 for the package in slot 1 is answered by
     * VAccountManager.
     */
    protected final MethodInvoker getAccountVisibilityHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String packageName = (String) args[1];
        return VAccountManager.get().getAccountVisibility(account, packageName);
    };

    protected final MethodInvoker addAccountExplicitlyWithVisibilityHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String password = (String) args[1];
        Bundle extras = (Bundle) args[2];
        // The visibility map is passed on as a raw Map without checking its key or value types.
        Map visibilityValues = (Map) args[3];
        return VAccountManager.get().addAccountExplicitlyWithVisibility(account, password, extras, visibilityValues);
    };

    /**
     * Slot 0 is the package and slot 1 the account type. The two are forwarded in that order.
     */
    protected final MethodInvoker getAccountsAndVisibilityHandler = (who, method, args) -> {
        String packageName = (String) args[0];
        String accountType = (String) args[1];

        return VAccountManager.get().getAccountsAndVisibilityForPackage(packageName, accountType);
    };

    /**
     * Returns the per-package visibility of the Account in slot 0 as VAccountManager reports it.
     */
    protected final MethodInvoker getPackagesAndVisibilityHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        return VAccountManager.get().getPackagesAndVisibilityForAccount(account);
    };

    /**
     * Slot 2 is unboxed from an Integer visibility value, and VAccountManager's result is
     * returned.
     */
    protected final MethodInvoker setAccountVisibilityHandler = (who, method, args) -> {
        Account account = (Account) args[0];
        String pkgName = (String) args[1];
        int defaultResVisibility = (Integer) args[2];
        return VAccountManager.get().setAccountVisibility(account, pkgName, defaultResVisibility);
    };

    /**
     * Uses the same six-slot layout as addAccountHandler but starts a session through
     * VAccountManager.
     */
    protected final MethodInvoker startAddAccountSessionHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        String accountType = (String) args[1];
        String authTokenType = (String) args[2];
        String[] requiredFeatures = (String[]) args[3];
        boolean expectActivityLaunch = (Boolean) args[4];
        Bundle loginOptions = (Bundle) args[5];
        VAccountManager.get().startAddAccountSession(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, loginOptions);
        return 0;
    };

    /**
     * Uses the same five-slot layout as updateCredentialsHandler but starts an update session
     * instead.
     */
    protected final MethodInvoker startUpdateCredentialsSessionHandler = (who, method, args) -> {
        IAccountManagerResponse response = (IAccountManagerResponse) args[0];
        Account account = (Account) args[1];
        String authTokenType = (String) args[2];
        boolean expectActivityLaunch = (Boolean) args[3];
        Bundle loginOptions = (Bundle) args[4];
        VAccountManager.get().startUpdateCredentialsSession(response, account, authTokenType, expectActivityLaunch, loginOptions);
        return 0;
    };

    /**
     * The account types in slot 0 and the package in slot 1 are registered with VAccountManager.
     * The return is 0 because the interface method has no result.
     */
    protected final MethodInvoker registerAccountListenerHandler = (who, method, args) -> {
        String[] accountTypes = (String[]) args[0];
        String opPackageName = (String) args[1];
        VAccountManager.get().registerAccountListener(accountTypes, opPackageName);
        return 0;
    };

    protected final MethodInvoker unregisterAccountListenerHandler = (who, method, args) -> {
        String[] accountTypes = (String[]) args[0];
        String opPackageName = (String) args[1];
        VAccountManager.get().unregisterAccountListener(accountTypes, opPackageName);
        return 0;
    };

    /**
     * This applies only to packages configured to use the real op package. The AccountManager's
     * mContext field is replaced with AccountManagerRef.mContext, so calls through that manager
     * use that context instead of the one it was created with.
     */
    @Override
    public void attach(Context context) throws Throwable {
        // The package name comes from the attaching context, while the manager being patched is
        // obtained from getContext().
        String packageName = context.getPackageName();
        if (SandboxEngine.getConfig().isUseRealOpPackage(packageName)) {
            AccountManager accountManager = (AccountManager) getContext()
                    .getSystemService(Context.ACCOUNT_SERVICE);
            FieldInjector.inject(accountManager, AccountManagerRef.mContext, "mContext", false);
        }
    }

    /**
     * From O on, ten more methods are bound; below O those calls are left to the base proxy.
     * getAccountByTypeAndFeatures is bound on every level.
     */
    @Override
    protected void registerHooks() {
        add("getPassword", passwordHandler);
        add("getUserData", userDataHandler);
        add("getAuthenticatorTypes", authenticatorTypesHandler);
        add("getAccounts", accountsHandler);
        add("getAccountsForPackage", accountsForPackageHandler);
        add("getAccountsByTypeForPackage", accountsByTypeHandler);
        add("getAccountsAsUser", accountsAsUserHandler);
        add("hasFeatures", hasFeaturesHandler);
        add("getAccountsByFeatures", accountsByFeaturesHandler);
        add("addAccountExplicitly", addAccountExplicitlyHandler);
        add("removeAccount", removeAccountHandler);
        add("removeAccountAsUser", removeAccountAsUserHandler);
        add("removeAccountExplicitly", removeAccountExplicitlyHandler);
        add("copyAccountToUser", copyAccountHandler);
        add("invalidateAuthToken", invalidateAuthTokenHandler);
        add("peekAuthToken", peekAuthTokenHandler);
        add("setAuthToken", setAuthTokenHandler);
        add("setPassword", setPasswordHandler);
        add("clearPassword", clearPasswordHandler);
        add("setUserData", setUserDataHandler);
        add("updateAppPermission", updateAppPermissionHandler);
        add("getAuthToken", getAuthTokenHandler);
        add("addAccount", addAccountHandler);
        add("addAccountAsUser", addAccountAsUserHandler);
        add("updateCredentials", updateCredentialsHandler);
        add("editProperties", editPropertiesHandler);
        add("confirmCredentialsAsUser", confirmCredentialsHandler);
        add("accountAuthenticated", accountAuthenticatedHandler);
        add("getAuthTokenLabel", getAuthTokenLabelHandler);

        add("addSharedAccountAsUser", addSharedAccountHandler);
        add("getSharedAccountsAsUser", getSharedAccountsHandler);
        add("removeSharedAccountAsUser", removeSharedAccountHandler);
        add("renameAccount", renameAccountHandler);
        add("getPreviousName", getPreviousNameHandler);
        add("renameSharedAccountAsUser", renameSharedAccountHandler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("finishSessionAsUser", finishSessionHandler);
            add("getAccountVisibility", getAccountVisibilityHandler);
            add("addAccountExplicitlyWithVisibility", addAccountExplicitlyWithVisibilityHandler);
            add("getAccountsAndVisibilityForPackage", getAccountsAndVisibilityHandler);
            add("getPackagesAndVisibilityForAccount", getPackagesAndVisibilityHandler);
            add("setAccountVisibility", setAccountVisibilityHandler);
            add("startAddAccountSession", startAddAccountSessionHandler);
            add("startUpdateCredentialsSession", startUpdateCredentialsSessionHandler);
            add("registerAccountListener", registerAccountListenerHandler);
            add("unregisterAccountListener", unregisterAccountListenerHandler);
        }
        add("getAccountByTypeAndFeatures", accountByTypeAndFeaturesHandler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("isCredentialsUpdateSuggested", isCredentialsUpdateSuggestedHandler);
        }
    }

    @Override
    public void inject() throws Throwable {
        // The base injection runs first and only then is the proxy read through
        // getProxyInterface().
        super.inject();
        // The AccountManager from getContext() holds its own service reference in mService, so
        // that field is replaced with the proxy. Any failure of the reflective write is swallowed,
        // so inject does not throw at this step.
        AccountManager accountManager = (AccountManager) getContext()
                .getSystemService(Context.ACCOUNT_SERVICE);
        try {
            AccountManagerRef.mService.set(accountManager, getProxyInterface());
        } catch (Throwable ignored) {
            //ignored
        }
    }

}
