// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private TransportConfig transportConfig = new TransportConfig();
    private int srtpUse;
    private int srtpSecureSignaling;
    private boolean streamKaEnabled;

    public TransportConfig getTransportConfig() {
        return transportConfig;
    }

    public int getSrtpUse() {
        return srtpUse;
    }

    public void setSrtpUse(int srtpUse) {
        this.srtpUse = srtpUse;
    }

    public int getSrtpSecureSignaling() {
        return srtpSecureSignaling;
    }

    public void setSrtpSecureSignaling(int srtpSecureSignaling) {
        this.srtpSecureSignaling = srtpSecureSignaling;
    }

    public boolean getStreamKaEnabled() {
        return streamKaEnabled;
    }

    public void setStreamKaEnabled(boolean streamKaEnabled) {
        this.streamKaEnabled = streamKaEnabled;
    }

}
