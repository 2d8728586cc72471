/*
 * Checks under Robolectric that one guest's AccountManager reaches an authenticator service
 * declared by another installed guest: the authenticator guest's APK carries an authenticator
 * intent filter and account-authenticator XML, a second guest is started in this process, and its
 * AccountManager lists the type, adds an account, fetches a token twice and fails on an unknown
 * type. The stub process and two shadows make Robolectric route account and permission calls as
 * Android does.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.ActivityManager;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Singleton;

import com.jalsatix.virtual.core.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A guest's account calls answered by the authenticator that another guest declares. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountAuthenticatorTest.StubProcess.class,
        shadows = {AccountAuthenticatorTest.ShadowPlatformAccountManager.class, AccountAuthenticatorTest.ShadowActivityManagerPermission.class})
public class AccountAuthenticatorTest {
    private static final String TYPE = "com.example.account";

    /** The authenticator guest's service: addAccount adds the account explicitly, getAuthToken answers a token. */
    public static class Authenticator extends Service {
        /**
         * Static so the test can read, after the service instances are gone, the binds and token
         * requests the authenticator saw; addAccount records nothing, so its only trace is a bind.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public IBinder onBind(Intent intent) {
            calls.add("bind");
            return new AbstractAccountAuthenticator(this) {
                @Override
                public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                         String[] requiredFeatures, Bundle options) {
                    // Adding from inside the authenticator puts the account in the store, where
                    // getAccountsByType then finds it.
                    AccountManager.get(Authenticator.this).addAccountExplicitly(new Account("ann", accountType), null, null);
                    return answer(new Account("ann", accountType));
                }

                @Override
                public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
                    // Two token requests are made but the expected call list holds one
                    // getAuthToken, so the second must be served from the token the store kept
                    // from this answer.
                    calls.add("getAuthToken");
                    Bundle result = answer(account);
                    result.putString(AccountManager.KEY_AUTHTOKEN, "token");
                    return result;
                }

                @Override
                public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
                    return null;
                }

                @Override
                public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
                    return null;
                }

                @Override
                public String getAuthTokenLabel(String authTokenType) {
                    return null;
                }

                @Override
                public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
                    return null;
                }

                @Override
                public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
                    return null;
                }
            }.getIBinder();
        }

        /**
         * Bundles the account name and type, the keys callers read from a successful result.
         */
        private static Bundle answer(Account account) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            return result;
        }
    }

    /** The guest's stub process, where the system's activity service grants the host no ACCOUNT_MANAGER. */
    public static class StubProcess extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            // Every permission check through the system's activity service is denied; it is
            // registered before super.attachBaseContext so the guest process set up there already
            // sees it.
            ShadowServiceManager.addBinderService(Context.ACTIVITY_SERVICE, IActivityManager.class, new IActivityManager.Default() {
                @Override
                public int checkPermissionForDevice(String permission, int pid, int uid, int deviceId) {
                    return PackageManager.PERMISSION_DENIED;
                }
            });
            super.attachBaseContext(base);
        }
    }

    /**
     * Test host fix: Android's AccountManager sends every call to its IAccountManager (where
     * AccountManagerHook's proxy is); Robolectric's shadow answers from a store of its own. This one
     * shadows nothing.
     */
    @Implements(AccountManager.class)
    public static class ShadowPlatformAccountManager {
    }

    /**
     * Test host fix: Android checks a caller's permission (as an authenticator's binder checks
     * ACCOUNT_MANAGER) with the process's activity manager, ActivityManager's singleton, which a
     * guest's AppProcessHook takes over; Robolectric with grants of its own. This one asks the
     * singleton as Android does, once there is one.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowActivityManagerPermission extends ShadowContextImpl {
        @Implementation
        @SuppressWarnings("unchecked")
        protected int checkPermission(String permission, int pid, int uid) {
            // The field is private, so it is read by reflection; get() yields whatever instance
            // the singleton holds at call time.
            IActivityManager am = ((Singleton<IActivityManager>) ReflectionHelpers.getStaticField(ActivityManager.class,
                    "IActivityManagerSingleton")).get();
            try {
                // With no singleton instance Robolectric's own check decides; otherwise device id
                // 0 asks for the default device, and a RemoteException becomes unchecked through
                // rethrowFromSystemServer.
                return am == null ? super.checkPermission(permission, pid, uid) : am.checkPermissionForDevice(permission, pid, uid, 0);
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        }
    }

    private static <T> T result(AccountManagerFuture<T> future) throws Exception {
        // Idling the main looper lets the queued account work finish, so getResult returns or
        // throws the settled outcome instead of blocking the main thread that work needs.
        shadowOf(Looper.getMainLooper()).idle();
        return future.getResult();
    }

    @Test
    public void guestAuthenticatorAddsAccountsAndMakesTokensThatTheStoreKeeps() throws Exception {
        // The authenticator guest: one service with the authenticator intent filter and meta-data
        // naming res/xml/authenticator.xml, which declares TYPE with a framework label.
        GuestApps.install(GuestApps.apk("com.example.authenticator", "", "<application><service android:name=\""
                + Authenticator.class.getName() + "\"><intent-filter><action android:name=\"" + AccountManager.ACTION_AUTHENTICATOR_INTENT
                + "\"/></intent-filter><meta-data android:name=\"" + AccountManager.AUTHENTICATOR_META_DATA_NAME
                + "\" android:resource=\"@xml/authenticator\"/></service></application>", "k", "res/xml/authenticator.xml",
                "<account-authenticator xmlns:android=\"http://schemas.android.com/apk/res/android\" android:accountType=\""
                        + TYPE + "\" android:label=\"@android:string/ok\"/>"));
        // A plain second guest is the caller, so the authenticator is reached across guests.
        GuestApps.install("com.example.guest");
        // Starting it makes this process that guest's, and its Application's AccountManager is the
        // one under test.
        GuestApps.startGuest("com.example.guest");
        AccountManager accounts = AccountManager.get(AppProcess.getApplication());

        // The other guest's type heads this guest's authenticator list.
        assertEquals(TYPE, accounts.getAuthenticatorTypes()[0].type);
        // With null activity and callback, the future carries the authenticator's bundle, whose
        // account name is checked here.
        assertEquals("ann", result(accounts.addAccount(TYPE, null, null, null, null, null, null)).getString(AccountManager.KEY_ACCOUNT_NAME));
        Account ann = accounts.getAccountsByType(TYPE)[0];
        // The first request binds the service and runs getAuthToken.
        assertEquals("token", result(accounts.getAuthToken(ann, "full", null, false, null, null)).getString(AccountManager.KEY_AUTHTOKEN));
        // Same account and token type again: answered without a new call to the authenticator.
        assertEquals("token", result(accounts.getAuthToken(ann, "full", null, false, null, null)).getString(AccountManager.KEY_AUTHTOKEN));
        // One bind per request that reached the service: addAccount and the first token request.
        assertEquals(List.of("bind", "bind", "getAuthToken"), Authenticator.calls);
        // No guest declares this type, so the add fails with AuthenticatorException.
        assertThrows(AuthenticatorException.class, () -> result(accounts.addAccount("com.example.none", null, null, null, null, null, null)));
    }
}
