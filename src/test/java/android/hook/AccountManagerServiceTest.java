/*
 * Drives AccountManagerService directly, with the user id as each method's first argument. The
 * first test writes through one instance and reads through a fresh one, so the data has to outlive
 * the object that wrote it. The second test checks that a password change drops the account's
 * tokens and how a rename treats a name that is taken.
 */
package android.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerServiceTest {
    private final Account ann = new Account("ann", "com.guest.account");

    @Test
    public void accountsArePerUserAndSurviveARestart() {
        AccountManagerService store = new AccountManagerService();
        Bundle userData = new Bundle();
        userData.putString("server", "a.example");
        assertTrue(store.addAccountExplicitly(0, ann, "secret", userData, null));
        // Adding the same account again returns false and keeps the first password: the fresh
        // instance below still reads "secret", not "other".
        assertFalse(store.addAccountExplicitly(0, ann, "other", null, null));
        store.setAuthToken(0, ann, "full", "token-1");
        store.setAccountVisibility(0, ann, "com.guest", AccountManager.VISIBILITY_VISIBLE);
        // User 1 sees none of user 0's accounts, even with no type filter.
        assertEquals(0, store.getAccounts(1, null).length);

        // A new instance with no calls on it reads back everything stored above, including user
        // data, the token and the visibility.
        AccountManagerService loaded = new AccountManagerService();
        assertArrayEquals(new Account[]{ann}, loaded.getAccounts(0, "com.guest.account"));
        assertEquals("secret", loaded.getPassword(0, ann));
        assertEquals("a.example", loaded.getUserData(0, ann, "server"));
        assertEquals("token-1", loaded.peekAuthToken(0, ann, "full"));
        assertEquals(AccountManager.VISIBILITY_VISIBLE, loaded.getAccountVisibility(0, ann, "com.guest"));

        assertTrue(loaded.removeAccount(0, ann));
        // The removal persists as well: a third instance finds no account for user 0.
        assertEquals(0, new AccountManagerService().getAccounts(0, null).length);
    }

    @Test
    public void passwordChangeDropsTokensAndRenameKeepsThePreviousName() {
        AccountManagerService store = new AccountManagerService();
        Account bob = new Account("bob", "com.guest.account");
        store.addAccountExplicitly(0, ann, "secret", null, null);
        store.addAccountExplicitly(0, bob, null, null, null);
        store.setAuthToken(0, ann, "full", "token-1");
        store.setPassword(0, ann, "changed");
        assertNull(store.peekAuthToken(0, ann, "full"));

        // The rename fails with null because bob already holds that name of the same type.
        assertNull(store.renameAccount(0, ann, "bob"));
        Account renamed = store.renameAccount(0, ann, "anna");
        assertEquals(new Account("anna", "com.guest.account"), renamed);
        // The renamed account keeps its old name as the previous name, and its password moves with
        // it.
        assertEquals("ann", store.getPreviousName(0, renamed));
        assertEquals("changed", store.getPassword(0, renamed));
    }
}
