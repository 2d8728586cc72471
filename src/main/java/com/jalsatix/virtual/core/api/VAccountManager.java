/*
 * Serves guest apps' account calls in two ways, both for the user userId() reports. Store calls
 * are blocking binder calls on the IAccountService that the base class fetches and caches; each
 * one turns a RemoteException into an empty, null or false answer, or a log line. Authenticator
 * calls build a Session instead. Its bind() finds the type's service in authenticators() and binds
 * it through VActivityManager. The connection callback then makes the Call, and the
 * authenticator's onResult or onError unbinds and forwards to the guest's IAccountManagerResponse.
 * getAuthToken and withFeatures subclass Session, one to store a fresh token and the other to
 * chain one hasFeatures call per account over a single binding.
 */
package com.jalsatix.virtual.core.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.hook.IAccountService;
import android.hook.Lazy;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Xml;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Client of the sandbox's account store, for the sandbox user of this process. The store answers
 * what it holds; calls that only an account authenticator can answer (adding an account
 * interactively, fresh auth tokens, credentials, features, sessions) go to the authenticator that
 * a guest app declares for the account type (a Session), and get ERROR_CODE_UNSUPPORTED_OPERATION
 * through their response when no guest app declares one. A store that cannot be reached answers
 * as an empty one.
 */
public class VAccountManager extends ISandboxManager {
    private static final String TAG = "VAccountManager";
    /**
     * Lazy makes the single client on the first get(); the constructor passes
     * IAccountService.class, so getRemoteService asks the service manager for it by that
     * interface's name.
     */
    private static final Lazy<VAccountManager> sInstance = new Lazy<>(VAccountManager::new);

    private VAccountManager() {
        super(IAccountService.class);
    }

    public static VAccountManager get() {
        return sInstance.get();
    }

    @Override
    protected IInterface toServiceInterface(IBinder service) {
        // The proxy made here is what the base class caches until its binder dies, so getService
        // below gets the same object between reconnects.
        return IAccountService.Stub.asInterface(service);
    }

    private IAccountService getService() throws RemoteException {
        // The cast holds because the base class only ever stores what toServiceInterface returns.
        // A RemoteException here means no service manager or no service, and each caller maps it
        // to its own fallback.
        return (IAccountService) getRemoteService();
    }

    private static int userId() {
        return UserHandleCompat.myUserId();
    }

    /**
     * A guest whose process has died makes onError throw; the exception is logged and dropped, so
     * a failed callback never unwinds into a Session or its caller.
     */
    private static void error(IAccountManagerResponse response, int errorCode, String errorMessage) {
        try {
            response.onError(errorCode, errorMessage);
        } catch (RemoteException e) {
            SLog.w(TAG, "response gone: %s", e);
        }
    }

    private static void unsupported(IAccountManagerResponse response) {
        // Both failure cases of Session.bind end here: no guest declares the type, or the binding
        // was not made.
        error(response, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no account authenticator in the sandbox");
    }

    private static void answer(IAccountManagerResponse response, Bundle result) {
        try {
            response.onResult(result);
        } catch (RemoteException e) {
            SLog.w(TAG, "response gone: %s", e);
        }
    }

    /**
     * The name-and-type bundle is the account answer used for a stored token, a rename and
     * getAccountByTypeAndFeatures.
     */
    private static Bundle accountBundle(Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    /**
     * The authenticators of the user's guest apps, each with its service: the services that answer
     * ACTION_AUTHENTICATOR_INTENT, described by the account-authenticator meta-data of their APK.
     * Keyed by AuthenticatorDescription, which equals by type alone.
     */
    private static Map<AuthenticatorDescription, ServiceInfo> authenticators() {
        // The map is rebuilt on every call, so guest apps installed or removed since the last call
        // are seen at once. The cost is that each Session.bind and getAuthenticatorTypes pays for
        // a full query and XML parse.
        Map<AuthenticatorDescription, ServiceInfo> result = new HashMap<>();
        PackageManager pm = SandboxEngine.get().getContext().getPackageManager();
        // The query goes through VPackageManager for userId(), so only guest services of that
        // sandbox user answer. GET_META_DATA is what fills service.metaData, which is read below.
        for (ResolveInfo info : VPackageManager.get().queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT),
                null, PackageManager.GET_META_DATA, userId())) {
            ServiceInfo service = info.serviceInfo;
            try {
                Resources res = pm.getResourcesForApplication(service.applicationInfo);
                // A service without meta-data has a null metaData, so getInt throws. A missing key
                // gives getInt 0, which getXml rejects. Either way the catch below skips just that
                // service.
                XmlResourceParser parser = res.getXml(service.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
                // Steps past the document start and any leading text to the root element, whose
                // attributes describe the authenticator.
                while (parser.next() != XmlPullParser.START_TAG) {
                }
                // The attributes are resolved against the guest APK's resources, so label and icon
                // ids refer to that package.
                TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), com.android.internal.R.styleable.AccountAuthenticator);
                // If two services declare one type, put keeps the first description as the key but
                // stores the later service as the value.
                result.put(new AuthenticatorDescription(a.getString(com.android.internal.R.styleable.AccountAuthenticator_accountType),
                        service.packageName, a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_label, 0),
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_icon, 0),
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_smallIcon, 0),
                        a.getResourceId(com.android.internal.R.styleable.AccountAuthenticator_accountPreferences, 0),
                        a.getBoolean(com.android.internal.R.styleable.AccountAuthenticator_customTokens, false)), service);
                a.recycle();
                parser.close();
            } catch (Exception e) {
                // Any failure while reading one service skips only that service; the others still
                // make it into the map.
                SLog.w(TAG, "no authenticator in %s: %s", service.name, e);
            }
        }
        return result;
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() {
        // Because keys are equal by type, the array holds at most one description per account
        // type.
        return authenticators().keySet().toArray(new AuthenticatorDescription[0]);
    }

    /**
     * The deferred authenticator call of a Session. The session itself is passed as the response
     * the authenticator answers to.
     */
    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse session) throws RemoteException;
    }

    /**
     * One call to the authenticator of an account type, as the platform's account service makes
     * it: the authenticator's service is bound through the sandbox's service binding (in its
     * guest's stub process), the call is made once it is connected, and its result or error goes
     * to the guest's response (a KEY_INTENT result as it came), after which the service is
     * unbound. A type that no guest app declares gets ERROR_CODE_UNSUPPORTED_OPERATION.
     */
    private static class Session extends IAccountAuthenticatorResponse.Stub {
        final IAccountManagerResponse response;
        final String accountType;
        final Call call;
        /**
         * Null until the connection callback sets it. run() must not be called before connected,
         * or the Call gets a null authenticator.
         */
        IAccountAuthenticator authenticator;
        /**
         * The same object goes to bindService and later to unbindService, and that is what
         * identifies the binding to release.
         */
        final IServiceConnection connection = new IServiceConnection.Stub() {
            @Override
            public void connected(ComponentName name, IBinder service, boolean dead) {
                authenticator = IAccountAuthenticator.Stub.asInterface(service);
                // run() is started only from here, so the Call is made only once the binding has
                // connected. withFeatures later calls run() again on the same Session and reuses
                // this authenticator without rebinding.
                run();
            }
        };

        Session(IAccountManagerResponse response, String accountType, Call call) {
            this.response = response;
            this.accountType = accountType;
            this.call = call;
        }

        void bind() {
            // newKey builds a description that carries only the type; since descriptions are equal
            // by type, it finds the declared service.
            ServiceInfo service = authenticators().get(AuthenticatorDescription.newKey(accountType));
            // When no service is found, the || short-circuits and nothing is bound. Any
            // bindService result other than 1 counts as failure. The calling package and uid
            // passed are the guest's, taken from AppProcess.
            if (service == null || VActivityManager.get().bindService(null, new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                            .setClassName(service.packageName, service.name), null, connection, Context.BIND_AUTO_CREATE, null,
                    userId(), AppProcess.getAppPackage(), AppProcess.getAppUid()) != 1) {
                // The Session is dropped here: connected never fires, so its Call is never made.
                unsupported(response);
            }
        }

        /**
         * May run several times on one Session, once per withFeatures account. A RemoteException
         * from the call becomes an ERROR_CODE_REMOTE_EXCEPTION error, which also unbinds.
         */
        void run() {
            try {
                call.run(authenticator, this);
            } catch (RemoteException e) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
            }
        }

        /** A session bundle carries its account type, for finishSessionAsUser to find the authenticator again. */
        @Override
        public void onResult(Bundle result) {
            // An authenticator can report an error inside a result bundle; a positive
            // KEY_ERROR_CODE is passed on as an error. getInt returns 0 when the key is absent, so
            // plain results go through.
            if (result.getInt(AccountManager.KEY_ERROR_CODE) > 0) {
                onError(result.getInt(AccountManager.KEY_ERROR_CODE), result.getString(AccountManager.KEY_ERROR_MESSAGE));
                return;
            }
            Bundle sessionBundle = result.getBundle(AccountManager.KEY_ACCOUNT_SESSION_BUNDLE);
            if (sessionBundle != null) {
                // The bundle is changed in place, so the guest receives the same session bundle
                // with the type added.
                sessionBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            }
            // Each terminal path unbinds once: here on success, or in onError. The unbind comes
            // before the answer, so the binding ends even if the guest's response is already gone.
            VActivityManager.get().unbindService(connection);
            answer(response, result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Also reached from run's RemoteException and from onResult when the result carries an
            // error code.
            VActivityManager.get().unbindService(connection);
            error(response, errorCode, errorMessage);
        }
    }

    /**
     * Answers with what done makes of the accounts of the type that have the features: with
     * features, the type's authenticator is asked account by account through hasFeatures.
     */
    private void withFeatures(IAccountManagerResponse response, String type, String[] features, Function<Account[], Bundle> done) {
        // If the store cannot be reached, this is empty, and the early path answers with done of
        // an empty array.
        Account[] accounts = getAccounts(type);
        // With no features to check or no accounts to check them on, no authenticator is bound.
        if (features == null || features.length == 0 || accounts.length == 0) {
            answer(response, done.apply(accounts));
            return;
        }
        List<Account> found = new ArrayList<>();
        // A one-element array lets both the lambda and the subclass read and advance the index;
        // the lambda reads accounts[next[0]] on every run.
        int[] next = {0};
        // Example with accounts A, B and C: connected asks about A; onResult adds A if true, sets
        // next to 1 and asks about B on the same binding; after C, next is 3, which equals the
        // length. An error at any account goes to onError and ends the whole query.
        new Session(response, type, (authenticator, session) -> authenticator.hasFeatures(session, accounts[next[0]], features)) {
            @Override
            public void onResult(Bundle result) {
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    found.add(accounts[next[0]]);
                }
                if (++next[0] < accounts.length) {
                    run();
                } else {
                    // super.onResult gets done's bundle, not the authenticator's. That bundle has
                    // no KEY_ERROR_CODE, so it is unbound and answered.
                    super.onResult(done.apply(found.toArray(new Account[0])));
                }
            }
        }.bind();
    }

    /** The user's accounts of the type, all of them for a null type. */
    public Account[] getAccounts(String type) {
        try {
            // A store failure answers with no accounts, and withFeatures and
            // getAccountsAndVisibilityForPackage then do the same.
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
        // Clearing is done by storing a null password.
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
        // A null visibility map is passed to the store when the caller gives none.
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
        // The store removes the account directly and the authenticator is not asked; a failure to
        // reach the store answers false.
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

    /** A stored token is answered; a new one comes from the authenticator and is stored. */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle loginOptions) {
        String token = peekAuthToken(account, authTokenType);
        // Only a missing stored token binds the authenticator; a stored one is answered at once
        // below.
        if (token == null) {
            new Session(response, account.type, (authenticator, session) -> authenticator.getAuthToken(session, account, authTokenType, loginOptions)) {
                @Override
                public void onResult(Bundle result) {
                    // Only a non-null token is stored, so a result that carries a KEY_INTENT for a
                    // login screen passes through unchanged.
                    if (result.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                        setAuthToken(account, authTokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
                    }
                    // super passes an error code on as an error; otherwise it unbinds and answers
                    // with the result.
                    super.onResult(result);
                }
            }.bind();
            return;
        }
        // The answer for a stored token carries the account's name and type plus the token.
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
        // renamed is null both when the store refuses the rename and when it cannot be reached;
        // both cases answer ERROR_CODE_BAD_ARGUMENTS.
        if (renamed == null) {
            error(response, AccountManager.ERROR_CODE_BAD_ARGUMENTS, "cannot rename " + accountToRename);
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

    public void getAccountsByFeatures(IAccountManagerResponse response, String type, String[] features) {
        withFeatures(response, type, features, accounts -> {
            Bundle result = new Bundle();
            result.putParcelableArray(AccountManager.KEY_ACCOUNTS, accounts);
            return result;
        });
    }

    /** The one account of the type with the features answers; with none or several the answer names none. */
    public void getAccountByTypeAndFeatures(IAccountManagerResponse response, String type, String[] features) {
        // Example: with zero matching accounts or with two, the guest gets an empty bundle; with
        // exactly one, it gets that account's name and type.
        withFeatures(response, type, features, accounts -> accounts.length == 1 ? accountBundle(accounts[0]) : new Bundle());
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        // The authenticator's KEY_BOOLEAN_RESULT reaches the guest unchanged through
        // Session.onResult.
        new Session(response, account.type, (authenticator, session) -> authenticator.hasFeatures(session, account, features)).bind();
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType,
                           String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        new Session(response, accountType, (authenticator, session) -> authenticator.addAccount(session, accountType,
                authTokenType, requiredFeatures, options)).bind();
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType,
                                  boolean expectActivityLaunch, Bundle loginOptions) {
        new Session(response, account.type, (authenticator, session) -> authenticator.updateCredentials(session, account,
                authTokenType, loginOptions)).bind();
    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) {
        new Session(response, accountType, (authenticator, session) -> authenticator.editProperties(session, accountType)).bind();
    }

    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        new Session(response, account.type, (authenticator, session) -> authenticator.confirmCredentials(session, account, options)).bind();
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) {
        new Session(response, accountType, (authenticator, session) -> authenticator.getAuthTokenLabel(session, authTokenType)).bind();
    }

    public void isCredentialsUpdateSuggested(IAccountManagerResponse response, Account account, String statusToken) {
        new Session(response, account.type, (authenticator, session) -> authenticator.isCredentialsUpdateSuggested(session,
                account, statusToken)).bind();
    }

    public void startAddAccountSession(IAccountManagerResponse response, String accountType, String authTokenType,
                                       String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        new Session(response, accountType, (authenticator, session) -> authenticator.startAddAccountSession(session, accountType,
                authTokenType, requiredFeatures, options)).bind();
    }

    public void startUpdateCredentialsSession(IAccountManagerResponse response, Account account, String authTokenType,
                                              boolean expectActivityLaunch, Bundle loginOptions) {
        new Session(response, account.type, (authenticator, session) -> authenticator.startUpdateCredentialsSession(session,
                account, authTokenType, loginOptions)).bind();
    }

    /** The session bundle names the account type, as the start of the session put it there. */
    public void finishSessionAsUser(IAccountManagerResponse response, Bundle sessionBundle, boolean expectActivityLaunch,
                                    Bundle appInfo, int userId) {
        // The type is the one Session.onResult added when the session started. The authenticator
        // is looked up and bound for userId() of this process.
        String accountType = sessionBundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
        new Session(response, accountType, (authenticator, session) -> authenticator.finishSession(session, accountType,
                sessionBundle)).bind();
    }

    public int getAccountVisibility(Account account, String packageName) {
        try {
            return getService().getAccountVisibility(userId(), account, packageName);
        } catch (RemoteException e) {
            // VISIBILITY_UNDEFINED is what an unreachable store answers.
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
            // A fresh empty map is returned when the store cannot be reached.
            return new HashMap<>();
        }
    }

    /** Each account of the type (all types for null) with its visibility for the package. */
    public Map<Account, Integer> getAccountsAndVisibilityForPackage(String packageName, String accountType) {
        // Costs one store call for the list plus one per account. An account whose visibility call
        // fails maps to VISIBILITY_UNDEFINED.
        Map<Account, Integer> result = new HashMap<>();
        for (Account account : getAccounts(accountType)) {
            result.put(account, getAccountVisibility(account, packageName));
        }
        return result;
    }

    public void registerAccountListener(String[] accountTypes, String opPackageName) {
        try {
            // The listener is registered in the store under opPackageName; a failure is only
            // logged, and the caller is not told.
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
