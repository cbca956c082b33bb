// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class MediaSize {
    private long w;
    private long h;

    public long getW() {
        return w;
    }

    public void setW(long w) {
        this.w = w;
    }

    public long getH() {
        return h;
    }

    public void setH(long h) {
        this.h = h;
    }

}
