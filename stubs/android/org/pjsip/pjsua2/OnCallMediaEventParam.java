// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class OnCallMediaEventParam {
    private long medIdx;
    private int evType;

    public long getMedIdx() {
        return medIdx;
    }

    public void setMedIdx(long medIdx) {
        this.medIdx = medIdx;
    }

    public int getEvType() {
        return evType;
    }

    public void setEvType(int evType) {
        this.evType = evType;
    }

}
