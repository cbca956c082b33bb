// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private int sipStunUse;
    private boolean iceEnabled;
    private int sdpNatRewriteUse;

    public int getSipStunUse() {
        return sipStunUse;
    }

    public void setSipStunUse(int sipStunUse) {
        this.sipStunUse = sipStunUse;
    }

    public boolean getIceEnabled() {
        return iceEnabled;
    }

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    public int getSdpNatRewriteUse() {
        return sdpNatRewriteUse;
    }

    public void setSdpNatRewriteUse(int sdpNatRewriteUse) {
        this.sdpNatRewriteUse = sdpNatRewriteUse;
    }

}
