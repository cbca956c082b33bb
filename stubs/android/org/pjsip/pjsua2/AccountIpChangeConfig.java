// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountIpChangeConfig {
    private boolean hangupCalls;
    private boolean shutdownTp;
    private long reinviteFlags;

    public boolean getHangupCalls() {
        return hangupCalls;
    }

    public void setHangupCalls(boolean hangupCalls) {
        this.hangupCalls = hangupCalls;
    }

    public boolean getShutdownTp() {
        return shutdownTp;
    }

    public void setShutdownTp(boolean shutdownTp) {
        this.shutdownTp = shutdownTp;
    }

    public long getReinviteFlags() {
        return reinviteFlags;
    }

    public void setReinviteFlags(long reinviteFlags) {
        this.reinviteFlags = reinviteFlags;
    }

}
