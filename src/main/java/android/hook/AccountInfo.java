/*
 * Carries an account's name, type, owning user id and a map of string keys to integer extras
 * across a Parcel. The Parcel constructor reads the fields in the same order that writeToParcel
 * writes them: name, type, userId, an entry count, then a key and a boxed value for each entry.
 * CREATOR rebuilds instances through that constructor.
 */
package android.hook;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AccountInfo implements Parcelable {

    public String accountName;
    public String accountType;
    public int userId;
    public Map<String, Integer> extras;

    /**
     * Leaves extras null. writeToParcel calls extras.size(), so extras must be set before an
     * instance built this way is parceled.
     */
    public AccountInfo() {
    }

    public AccountInfo(int userId, Account account, Map<String, Integer> etrMap) {
        this.userId = userId;
        this.accountName = account.name;
        this.accountType = account.type;
        // Copying into a new map keeps extras non-null and separate from later changes to etrMap.
        // A null etrMap yields an empty map.
        this.extras = new HashMap<>();
        if (etrMap != null) {
            this.extras.putAll(etrMap);
        }
    }

    public AccountInfo(Parcel in) {
        this.accountName = in.readString();
        this.accountType = in.readString();
        this.userId = in.readInt();

        int size = in.readInt();
        this.extras = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            // Values were written with writeValue, so readValue restores each one as an Integer,
            // or as null if a null was stored.
            Integer value = (Integer) in.readValue(Integer.class.getClassLoader());
            this.extras.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.accountName);
        dest.writeString(this.accountType);
        dest.writeInt(this.userId);

        dest.writeInt(this.extras.size());
        for (Map.Entry<String, Integer> entry : this.extras.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
