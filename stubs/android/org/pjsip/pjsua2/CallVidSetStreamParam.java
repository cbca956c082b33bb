// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class CallVidSetStreamParam {
    private int medIdx = -1;
    private int dir;
    private int capDev;

    public int getMedIdx() {
        return medIdx;
    }

    public void setMedIdx(int medIdx) {
        this.medIdx = medIdx;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getCapDev() {
        return capDev;
    }

    public void setCapDev(int capDev) {
        this.capDev = capDev;
    }

}
