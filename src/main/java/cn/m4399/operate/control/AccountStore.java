/*
 * Keeps a most-recent-first list of account names in one comma-joined property of the "ope_sdk"
 * store, through a lazily created singleton. init must be called before any other method, because
 * every read and write goes through the prefs field it sets. Adding a name moves it to the front
 * and trims the list, and removing a name rebuilds the list without it.
 */
package cn.m4399.operate.control;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;

public class AccountStore {
    private static AccountStore instance;

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        synchronized (AccountStore.class) {
            if (instance == null) {
                instance = new AccountStore();
            }
        }
        return instance;
    }

    private PropertyUtils prefs;

    public AccountStore init(Context context) {
        this.prefs = new PropertyUtils(context, "ope_sdk", "accounts");
        return this;
    }

    /**
     * The new name goes first, then at most four other stored names in stored order, skipping
     * copies of it; e.g. stored "a,b,c,d,e" plus "f" saves "f,a,b,c,d", and plus "c" saves
     * "c,a,b,d,e".
     */
    public void addAccount(String name) {
        String[] accounts = getAccounts();
        if (accounts == null) {
            saveAccounts(name);
            return;
        }

        String built = name;

        int count = 0;// Max is 4.
        for (int i = 0; i < accounts.length; i++) {
            if (!name.equals(accounts[i]) && count < 4) {
                built += "," + accounts[i];
                ++count;
            }
        }
        saveAccounts(built);
    }

    /**
     * Saves the list even when nothing matched; removing the last name saves "", which getAccounts
     * then reports as null.
     */
    public boolean removeAccount(String name) {
        String[] accounts = getAccounts();

        if (accounts == null) {
            return false;
        }

        int index = -1;
        String built = "";
        for (int i = 0; i < accounts.length; i++) {
            if (name.equals(accounts[i])) {
                index = i;
            } else {
                if (built.length() != 0) {
                    built += "," + accounts[i];
                } else {
                    built = accounts[i];
                }
            }
        }

        saveAccounts(built);

        return index != -1;
    }

    private void saveAccounts(String names) {
        this.prefs.setProperty("accounts", names);
    }

    public String[] getAccounts() {
        String names = this.prefs.getProperty("accounts", null);
        String[] accounts = null;
        // With no name stored, callers get null rather than an empty array.
        if (names != null && names.length() != 0) {
            accounts = names.split(",");
        }
        return accounts;
    }

    public String getAccountsText() {
        return this.prefs.getProperty("accounts");
    }

}
