// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class MediaFormatVideo {
    private long width;
    private long height;
    private int fpsNum;
    private int fpsDenum = 1;
    private long avgBps;
    private long maxBps;

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public int getFpsNum() {
        return fpsNum;
    }

    public void setFpsNum(int fpsNum) {
        this.fpsNum = fpsNum;
    }

    public int getFpsDenum() {
        return fpsDenum;
    }

    public void setFpsDenum(int fpsDenum) {
        this.fpsDenum = fpsDenum;
    }

    public long getAvgBps() {
        return avgBps;
    }

    public void setAvgBps(long avgBps) {
        this.avgBps = avgBps;
    }

    public long getMaxBps() {
        return maxBps;
    }

    public void setMaxBps(long maxBps) {
        this.maxBps = maxBps;
    }

}
