// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class JbufState {
    private long frameSize;
    private long burst;
    private long size;
    private long avgDelayMsec;
    private long devDelayMsec;
    private long avgBurst;
    private long lost;
    private long discard;
    private long empty;

    public long getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(long frameSize) {
        this.frameSize = frameSize;
    }

    public long getBurst() {
        return burst;
    }

    public void setBurst(long burst) {
        this.burst = burst;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getAvgDelayMsec() {
        return avgDelayMsec;
    }

    public void setAvgDelayMsec(long avgDelayMsec) {
        this.avgDelayMsec = avgDelayMsec;
    }

    public long getDevDelayMsec() {
        return devDelayMsec;
    }

    public void setDevDelayMsec(long devDelayMsec) {
        this.devDelayMsec = devDelayMsec;
    }

    public long getAvgBurst() {
        return avgBurst;
    }

    public void setAvgBurst(long avgBurst) {
        this.avgBurst = avgBurst;
    }

    public long getLost() {
        return lost;
    }

    public void setLost(long lost) {
        this.lost = lost;
    }

    public long getDiscard() {
        return discard;
    }

    public void setDiscard(long discard) {
        this.discard = discard;
    }

    public long getEmpty() {
        return empty;
    }

    public void setEmpty(long empty) {
        this.empty = empty;
    }

}
