package android.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = GuestApps.GuestProcess.class)
public class AccountManagerHookTest {
    private static final String GUEST = "com.guest.app";
    private final Account ann = new Account("ann", "com.guest.account");
    private final List<Object> answers = new ArrayList<>();
    private final IAccountManagerResponse response = new IAccountManagerResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            answers.add(value);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            answers.add(errorCode);
        }
    };
    private IAccountManager guest;

    @Before
    public void setUp() throws Exception {
        GuestApps.install(GUEST);
        GuestApps.startGuest(GUEST);
        // The system's account service is never reached: every listed call is the sandbox's.
        ShadowServiceManager.addBinderService(Context.ACCOUNT_SERVICE, IAccountManager.class, (IAccountManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{IAccountManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return null;
                    }
                    throw new AssertionError(method.getName() + " reached the system");
                }));
        AccountManagerHook hook = new AccountManagerHook();
        hook.initMethods();
        guest = (IAccountManager) hook.getProxyInterface();
    }

    @Test
    public void guestAccountLivesInTheSandboxStore() throws Exception {
        assertTrue(guest.addAccountExplicitly(ann, "secret", null, GUEST));
        guest.setAuthToken(ann, "full", "token-1");
        assertArrayEquals(new Account[]{ann}, guest.getAccountsAsUser("com.guest.account", 0, GUEST));
        assertEquals("secret", guest.getPassword(ann));
        assertEquals("token-1", guest.peekAuthToken(ann, "full"));

        guest.getAccountByTypeAndFeatures(response, "com.guest.account", null, GUEST);
        guest.getAuthToken(response, ann, "other", false, false, new Bundle());
        assertEquals("ann", ((Bundle) answers.get(0)).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, answers.get(1));

        assertTrue(guest.removeAccountExplicitly(ann));
        assertFalse(guest.removeAccountExplicitly(ann));
        assertNull(guest.getPassword(ann));
    }
}
