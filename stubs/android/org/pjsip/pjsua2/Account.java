// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP account. create() refuses an id or registrar URI that is not a SIP URI, as pjsua does.
 * With a registrar URI, create() and setRegistration(true) send a REGISTER for the configured
 * timeout and setRegistration(false) one that unregisters (expiration 0). There is no registrar
 * on this machine: the stand-in answers for it, one round trip later on the library's worker
 * thread, through onRegState: 200 when the account has credentials to give (the registrars this
 * app talks to authenticate), else 401 as a challenge left unanswered.
 */
public class Account {
    private static final Pattern SIP_URI = Pattern.compile("(?i)sips?:([^@\\s]+@)?[a-z0-9.\\-]+(:\\d{1,5})?(;\\S*)?");

    private static int nextId;

    private final AccountInfo info = new AccountInfo();
    private AccountConfig config;

    public void create(AccountConfig config, boolean makeDefault) {
        checkUri(config.getIdUri());
        if (!config.getRegConfig().getRegistrarUri().isEmpty())
            checkUri(config.getRegConfig().getRegistrarUri());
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
        int code = config.getSipConfig().getAuthCreds().isEmpty() ? 401 : 200;
        Endpoint.instance().receive(() -> registrarAnswered(code, expiration), Endpoint.ROUND_TRIP_MS);
    }

    private void registrarAnswered(int code, long expiration) {
        if (config == null)
            return; // deleted meanwhile: pjsua reports nothing for a deleted account
        String reason = code == 200 ? "OK" : "Unauthorized";
        info.setRegIsActive(code == 200 && expiration != 0);
        info.setRegStatus(code);
        info.setRegStatusText(reason);
        info.setRegExpiresSec(code == 200 ? expiration : 0);

        OnRegStateParam prm = new OnRegStateParam();
        prm.setStatus(0);
        prm.setCode(code);
        prm.setReason(reason);
        prm.setExpiration(code == 200 ? expiration : 0);
        prm.getRdata().setWholeMsg(code == 200
                ? "SIP/2.0 200 OK\r\nContact: " + config.getIdUri() + ";expires=" + expiration + "\r\n"
                : "SIP/2.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + config.getRegConfig().getRegistrarUri() + "\"\r\n");
        onRegState(prm);
    }

    private static void checkUri(String uri) {
        int open = uri.indexOf('<');
        String address = open >= 0 && uri.indexOf('>', open) > open ? uri.substring(open + 1, uri.indexOf('>', open)) : uri.trim();
        Matcher matcher = SIP_URI.matcher(address);
        if (!matcher.matches())
            throw new IllegalArgumentException("Invalid URI " + uri);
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
