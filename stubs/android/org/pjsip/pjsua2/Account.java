// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * A SIP account. With a registrar URI, create() and setRegistration(true) register it for the
 * configured timeout and setRegistration(false) unregisters it (expiration 0); each change is
 * reported through onRegState with code 200.
 */
public class Account {
    private static int nextId;

    private final AccountInfo info = new AccountInfo();
    private AccountConfig config;

    public void create(AccountConfig config, boolean makeDefault) {
        this.config = config;
        synchronized (Account.class) {
            info.setId(nextId++);
        }
        info.setUri(config.getIdUri());
        info.setRegIsConfigured(!config.getRegConfig().getRegistrarUri().isEmpty());
        Endpoint endpoint = Endpoint.instance();
        if (endpoint != null)
            endpoint.addAccount(this);
        if (info.getRegIsConfigured())
            setRegistration(true);
    }

    public void modify(AccountConfig config) {
        this.config = config;
        info.setUri(config.getIdUri());
        info.setRegIsConfigured(!config.getRegConfig().getRegistrarUri().isEmpty());
        if (info.getRegIsConfigured())
            setRegistration(true);
    }

    public void setRegistration(boolean renew) {
        if (config == null)
            throw new IllegalStateException("account not created");
        long expiration = renew ? config.getRegConfig().getTimeoutSec() : 0;
        info.setRegIsActive(renew);
        info.setRegStatus(200);
        info.setRegStatusText("OK");
        info.setRegExpiresSec(expiration);

        OnRegStateParam prm = new OnRegStateParam();
        prm.setStatus(0);
        prm.setCode(200);
        prm.setReason("OK");
        prm.setExpiration(expiration);
        prm.getRdata().setWholeMsg("SIP/2.0 200 OK\r\nContact: " + config.getIdUri() + ";expires=" + expiration + "\r\n");
        onRegState(prm);
    }

    public AccountInfo getInfo() {
        return info;
    }

    public void delete() {
        Endpoint endpoint = Endpoint.instance();
        if (endpoint != null)
            endpoint.removeAccount(this);
        info.setRegIsActive(false);
        config = null;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
    }
}
