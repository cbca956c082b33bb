// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class OnRxRtcpParam {
    private long medIdx;

    public long getMedIdx() {
        return medIdx;
    }

    public void setMedIdx(long medIdx) {
        this.medIdx = medIdx;
    }

}
