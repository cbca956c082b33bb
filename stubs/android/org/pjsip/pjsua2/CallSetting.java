// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class CallSetting {
    private long flag;
    private long reqKeyframeMethod;
    private long audioCount = 1;
    private long videoCount = 1;

    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public long getReqKeyframeMethod() {
        return reqKeyframeMethod;
    }

    public void setReqKeyframeMethod(long reqKeyframeMethod) {
        this.reqKeyframeMethod = reqKeyframeMethod;
    }

    public long getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public CallSetting() {
    }

    public CallSetting(boolean useDefaultValues) {
    }
}
