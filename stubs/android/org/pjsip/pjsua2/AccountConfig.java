// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private AccountRegConfig regConfig = new AccountRegConfig();
    private AccountSipConfig sipConfig = new AccountSipConfig();
    private AccountCallConfig callConfig = new AccountCallConfig();
    private AccountNatConfig natConfig = new AccountNatConfig();
    private AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private AccountVideoConfig videoConfig = new AccountVideoConfig();
    private AccountIpChangeConfig ipChangeConfig = new AccountIpChangeConfig();

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountCallConfig getCallConfig() {
        return callConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }

    public AccountIpChangeConfig getIpChangeConfig() {
        return ipChangeConfig;
    }

}
