/*
 * Keeps every user's accounts in one list and answers each account call by scanning it for the
 * record that matches user id, account name and account type. Each account and listener method is
 * synchronized on the service. Each of those that changes a record then saves the whole list
 * through AccountsFile, which writes a count followed by each record in list order. AccountsFile's
 * readFromParcel appends records in that same order, and get() hands out one shared instance.
 */
package android.hook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's account store: the accounts of each sandbox user with their password, user data,
 * auth tokens and visibility per package, saved to the accounts file after every change and read
 * back on creation. Registered account listeners are kept per user and package.
 */
public class AccountManagerService extends IAccountService.Stub {
    private static final Lazy<AccountManagerService> sInstance = new Lazy<>(AccountManagerService::new);
    /**
     * Records of all users together; this order is the order getAccounts returns and the order
     * written to the accounts file.
     */
    private final List<AccountRecord> accounts = new ArrayList<>();
    /**
     * Registered listener types keyed by packageName + ":" + userId, e.g. package "pkg" of user 0
     * gives "pkg:0"; kept in memory only, never saved.
     */
    private final Map<String, Set<String>> listeners = new HashMap<>();
    private final AccountsFile file = new AccountsFile();

    AccountManagerService() {
        // Field initializers run before this body, so accounts already exists when the load reads
        // stored records into it.
        file.load();
    }

    public static AccountManagerService get() {
        return sInstance.get();
    }

    /** One account of one user; the AccountInfo holds name, type, user and visibility. */
    private static class AccountRecord {
        /**
         * Final, but its accountName changes on rename and its extras map holds the visibility per
         * package name.
         */
        final AccountInfo info;
        String password;
        String previousName;
        long lastAuthenticatedTime;
        Map<String, String> userData = new HashMap<>();
        /**
         * Auth token type to token; setPassword empties it.
         */
        Map<String, String> authTokens = new HashMap<>();

        AccountRecord(int userId, Account account, Map<String, Integer> visibility) {
            info = new AccountInfo(userId, account, visibility);
        }

        /**
         * Reads fields in exactly the order writeTo writes them; changing one side without the
         * other misreads the file.
         */
        @SuppressWarnings("unchecked")
        AccountRecord(Parcel in) {
            info = AccountInfo.CREATOR.createFromParcel(in);
            password = in.readString();
            previousName = in.readString();
            lastAuthenticatedTime = in.readLong();
            // The maps come back as HashMaps through the unchecked cast, read with String's class
            // loader.
            userData = in.readHashMap(String.class.getClassLoader());
            authTokens = in.readHashMap(String.class.getClassLoader());
        }

        void writeTo(Parcel out) {
            info.writeToParcel(out, 0);
            out.writeString(password);
            out.writeString(previousName);
            out.writeLong(lastAuthenticatedTime);
            out.writeMap(userData);
            out.writeMap(authTokens);
        }

        Account toAccount() {
            return new Account(info.accountName, info.accountType);
        }
    }

    /**
     * Inner class, so its read and write work on the enclosing service's accounts list.
     */
    private class AccountsFile extends SettingsSection {
        AccountsFile() {
            super(LibraryPaths.getAccountsFile());
        }

        @Override
        public int getVersion() {
            // Format version 1; readFromParcel receives the version but reads every version the
            // same way.
            return 1;
        }

        @Override
        public void readFromParcel(Parcel parcel, int version) {
            // A count first, then that many records appended in file order; a count of zero or
            // less reads none.
            for (int size = parcel.readInt(); size > 0; size--) {
                accounts.add(new AccountRecord(parcel));
            }
        }

        @Override
        public void writeToParcel(Parcel parcel) {
            parcel.writeInt(accounts.size());
            for (AccountRecord record : accounts) {
                record.writeTo(parcel);
            }
        }
    }

    /**
     * Null when account is null or no record of userId has exactly its name and type, compared
     * case-sensitively with equals.
     */
    private AccountRecord find(int userId, Account account) {
        if (account == null) {
            return null;
        }
        for (AccountRecord record : accounts) {
            if (record.info.userId == userId && account.name.equals(record.info.accountName)
                    && account.type.equals(record.info.accountType)) {
                return record;
            }
        }
        return null;
    }

    @Override
    public synchronized Account[] getAccounts(int userId, String type) {
        List<Account> result = new ArrayList<>();
        for (AccountRecord record : accounts) {
            if (record.info.userId == userId && (type == null || type.equals(record.info.accountType))) {
                result.add(record.toAccount());
            }
        }
        return result.toArray(new Account[0]);
    }

    /** False when the account is null or the user already has it. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras, Map visibility) {
        // Duplicates are judged by user, name and type together, so the same name may exist under
        // another type or user.
        if (account == null || find(userId, account) != null) {
            return false;
        }
        AccountRecord record = new AccountRecord(userId, account, visibility);
        record.password = password;
        // Bundle.getString gives null for a value that is not a String, and that null is stored
        // under its key.
        if (extras != null) {
            for (String key : extras.keySet()) {
                record.userData.put(key, extras.getString(key));
            }
        }
        accounts.add(record);
        file.save();
        return true;
    }

    @Override
    public synchronized boolean removeAccount(int userId, Account account) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return false;
        }
        accounts.remove(record);
        file.save();
        return true;
    }

    /** The renamed account, or null when the account is unknown or the new name is taken. */
    @Override
    public synchronized Account renameAccount(int userId, Account account, String newName) {
        AccountRecord record = find(userId, account);
        // The taken check uses the old account's type, since renaming keeps the type; an empty or
        // null new name is refused.
        if (record == null || TextUtils.isEmpty(newName) || find(userId, new Account(newName, account.type)) != null) {
            return null;
        }
        // E.g. renaming "a" to "b" stores previousName "a"; afterwards the account is found only
        // as "b", and getPreviousName for it gives "a".
        record.previousName = record.info.accountName;
        record.info.accountName = newName;
        file.save();
        return record.toAccount();
    }

    @Override
    public synchronized String getPreviousName(int userId, Account account) {
        AccountRecord record = find(userId, account);
        return record == null ? null : record.previousName;
    }

    @Override
    public synchronized String getPassword(int userId, Account account) {
        AccountRecord record = find(userId, account);
        return record == null ? null : record.password;
    }

    /** A new or cleared password also drops the account's auth tokens, as the platform does. */
    @Override
    public synchronized void setPassword(int userId, Account account, String password) {
        AccountRecord record = find(userId, account);
        if (record != null) {
            record.password = password;
            // Runs for any password, null included, so setting the same password again still
            // empties the tokens.
            record.authTokens.clear();
            file.save();
        }
    }

    @Override
    public synchronized String getUserData(int userId, Account account, String key) {
        AccountRecord record = find(userId, account);
        return record == null ? null : record.userData.get(key);
    }

    @Override
    public synchronized void setUserData(int userId, Account account, String key, String value) {
        AccountRecord record = find(userId, account);
        if (record != null) {
            // A null value is stored as a mapping to null, which getUserData reads back as null.
            record.userData.put(key, value);
            file.save();
        }
    }

    @Override
    public synchronized String peekAuthToken(int userId, Account account, String authTokenType) {
        AccountRecord record = find(userId, account);
        return record == null ? null : record.authTokens.get(authTokenType);
    }

    @Override
    public synchronized void setAuthToken(int userId, Account account, String authTokenType, String authToken) {
        AccountRecord record = find(userId, account);
        if (record != null) {
            record.authTokens.put(authTokenType, authToken);
            file.save();
        }
    }

    /** Drops this token from every account of the type. */
    @Override
    public synchronized void invalidateAuthToken(int userId, String accountType, String authToken) {
        for (AccountRecord record : accounts) {
            if (record.info.userId == userId && record.info.accountType.equals(accountType)) {
                // Collection.remove on the values view drops one entry whose value equals
                // authToken in each of the user's accounts of that type; the file is saved even
                // when nothing matched.
                record.authTokens.values().remove(authToken);
            }
        }
        file.save();
    }

    @Override
    public synchronized boolean accountAuthenticated(int userId, Account account) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return false;
        }
        // Wall-clock milliseconds since the epoch, saved with the record.
        record.lastAuthenticatedTime = System.currentTimeMillis();
        file.save();
        return true;
    }

    @Override
    public synchronized int getAccountVisibility(int userId, Account account, String packageName) {
        AccountRecord record = find(userId, account);
        // An unknown account, or a package with no stored entry, gives VISIBILITY_UNDEFINED.
        Integer visibility = record == null ? null : record.info.extras.get(packageName);
        return visibility == null ? AccountManager.VISIBILITY_UNDEFINED : visibility;
    }

    @Override
    public synchronized boolean setAccountVisibility(int userId, Account account, String packageName, int visibility) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return false;
        }
        // Any int is stored as given, replacing an earlier value for the package.
        record.info.extras.put(packageName, visibility);
        file.save();
        return true;
    }

    @Override
    public synchronized Map getPackagesAndVisibilityForAccount(int userId, Account account) {
        AccountRecord record = find(userId, account);
        // A copy, so the caller's changes never reach the stored map; an unknown account gives an
        // empty map.
        return record == null ? new HashMap<>() : new HashMap<>(record.info.extras);
    }

    @Override
    public synchronized void registerAccountListener(int userId, String[] accountTypes, String packageName) {
        // unregisterAccountListener builds the same key, so both calls must pass the same
        // packageName and userId to meet.
        String key = packageName + ":" + userId;
        Set<String> types = listeners.get(key);
        if (types == null) {
            types = new HashSet<>();
            listeners.put(key, types);
        }
        // Null types listen to every type, kept as the null entry.
        if (accountTypes == null) {
            // HashSet accepts the null element.
            types.add(null);
        } else {
            java.util.Collections.addAll(types, accountTypes);
        }
    }

    @Override
    public synchronized void unregisterAccountListener(int userId, String[] accountTypes, String packageName) {
        // An unknown key is ignored; a set emptied by removals stays in the map.
        Set<String> types = listeners.get(packageName + ":" + userId);
        if (types != null) {
            if (accountTypes == null) {
                types.remove(null);
            } else {
                for (String type : accountTypes) {
                    types.remove(type);
                }
            }
        }
    }
}
