package app.account.events;

import com.pelberen.sdk.models.userProfile.Account;

/**
 * The user's account profile, as received from the server. Subscribers of AccountChangedEvent receive it
 * too.
 */
public class AccountEvent extends AccountChangedEvent {
    public AccountEvent(Account account) {
        super(account);
    }

    @Override
    public String toString() {
        return "AccountEvent{" + "account=" + account + "}";
    }
}
