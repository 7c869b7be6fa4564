package com.quatavan.android.utils;

import android.text.TextUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device, most recent first, one entry per account. Kept as
 * JSON text in the SDK's preferences (YWShared).
 */
public class LoginCache {
    /**
     * Preference key of the saved accounts <br />
     * Type: {@code String}
     */
    private static final String KEY_LOGIN_CACHE = "login.cache";

    /**
     * A saved account
     */
    public static class CachedLogin {
        public String userId;
        public String account;
        /**
         * The password, encoded with BRNative.e
         */
        public String password;
    }

    /**
     * The saved accounts, most recent first
     */
    public static synchronized List<CachedLogin> getAccounts() {
        List<CachedLogin> accounts = new ArrayList<>();
        try {
            // "[]" is the default, so a device with nothing saved reads as an empty list.
            JSONArray array = new JSONArray(YWShared.get(KEY_LOGIN_CACHE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                accounts.add(YWJson.toBean(array.getJSONObject(i), new CachedLogin()));
            }
        } catch (Throwable t) {
            // A read that fails partway returns the entries read before the failure.
            YWLogger.w(t, "Read login cache failed");
        }
        return accounts;
    }

    /**
     * The most recent account, or null
     */
    public static CachedLogin getLastLogin() {
        List<CachedLogin> accounts = getAccounts();
        // Null when nothing is saved.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Same result as getLastLogin.
     */
    public static CachedLogin getLast() {
        return getLastLogin();
    }

    /**
     * Saves the account as the most recent one
     *
     * @param password encoded with BRNative.e
     */
    public static synchronized void save(String userId, String account, String password) {
        // An empty account is never saved.
        if (YWUtils.isEmpty(account)) {
            return;
        }
        List<CachedLogin> accounts = getAccounts();
        // Removing the old entry before inserting at 0 keeps one entry per account. Saving a into
        // [b, a] gives [a, b].
        removeAccount(accounts, account);
        CachedLogin login = new CachedLogin();
        login.userId = userId;
        login.account = account;
        login.password = password;
        accounts.add(0, login);
        write(accounts);
    }

    /**
     * Changes the saved password of the account, if it is saved
     *
     * @param password encoded with BRNative.e
     */
    public static synchronized void savePassword(String account, String password) {
        // Read, change and write run under the class lock, so concurrent calls cannot lose
        // entries.
        List<CachedLogin> accounts = getAccounts();
        for (CachedLogin login : accounts) {
            if (TextUtils.equals(login.account, account)) {
                login.password = password;
            }
        }
        // Written even when no account matched. The list is then unchanged.
        write(accounts);
    }

    public static synchronized void remove(CachedLogin login) {
        List<CachedLogin> accounts = getAccounts();
        // Matched by account only, not by userId.
        removeAccount(accounts, login.account);
        write(accounts);
    }

    private static void removeAccount(List<CachedLogin> accounts, String account) {
        // Runs backwards so a removal does not shift indices not yet visited.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(accounts.get(i).account, account)) {
                accounts.remove(i);
            }
        }
    }

    private static void write(List<CachedLogin> accounts) {
        YWShared.put(KEY_LOGIN_CACHE, YWJson.toJson(accounts));
    }
}
