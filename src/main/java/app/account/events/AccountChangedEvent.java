package app.account.events;

import com.pelberen.sdk.models.userProfile.Account;

/**
 * The user's account was loaded or changed; null when there is none.
 */
public class AccountChangedEvent {
    public final Account account;

    public AccountChangedEvent(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "AccountChangedEvent{" + "account=" + account + "}";
    }
}
