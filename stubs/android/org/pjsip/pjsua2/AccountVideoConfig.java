// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private int defaultCaptureDevice;
    private boolean autoShowIncoming;
    private long startKeyframeCount;
    private long startKeyframeInterval;
    private int rateControlMethod;

    public int getDefaultCaptureDevice() {
        return defaultCaptureDevice;
    }

    public void setDefaultCaptureDevice(int defaultCaptureDevice) {
        this.defaultCaptureDevice = defaultCaptureDevice;
    }

    public boolean getAutoShowIncoming() {
        return autoShowIncoming;
    }

    public void setAutoShowIncoming(boolean autoShowIncoming) {
        this.autoShowIncoming = autoShowIncoming;
    }

    public long getStartKeyframeCount() {
        return startKeyframeCount;
    }

    public void setStartKeyframeCount(long startKeyframeCount) {
        this.startKeyframeCount = startKeyframeCount;
    }

    public long getStartKeyframeInterval() {
        return startKeyframeInterval;
    }

    public void setStartKeyframeInterval(long startKeyframeInterval) {
        this.startKeyframeInterval = startKeyframeInterval;
    }

    public int getRateControlMethod() {
        return rateControlMethod;
    }

    public void setRateControlMethod(int rateControlMethod) {
        this.rateControlMethod = rateControlMethod;
    }

}
