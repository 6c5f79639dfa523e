package com.elvotra.siju;

/**
 * The user's mail account as one shared store for the send tasks (SendMessageTask). The account
 * is read anew on each call, so a changed password or address is seen at once.
 */
public class AccountStore {
    private static AccountStore instance;

    public static synchronized AccountStore getInstance() {
        if (instance == null) instance = new AccountStore();
        return instance;
    }

    public UserSettings getAccount() {
        return new UserSettings(AppContextHolder.getContext(), SijuApplication.getInstance().getPrefs());
    }
}
