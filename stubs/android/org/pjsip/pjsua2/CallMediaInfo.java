// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * One media line of a call; type 1 is audio and 2 is video, status 1 is active.
 */
public class CallMediaInfo {
    private long index;
    private int type;
    private int dir;
    private int status;
    private long audioConfSlot = -1;
    private int videoIncomingWindowId = -1;
    private int videoCapDev;

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getAudioConfSlot() {
        return audioConfSlot;
    }

    public void setAudioConfSlot(long audioConfSlot) {
        this.audioConfSlot = audioConfSlot;
    }

    public int getVideoIncomingWindowId() {
        return videoIncomingWindowId;
    }

    public void setVideoIncomingWindowId(int videoIncomingWindowId) {
        this.videoIncomingWindowId = videoIncomingWindowId;
    }

    public int getVideoCapDev() {
        return videoCapDev;
    }

    public void setVideoCapDev(int videoCapDev) {
        this.videoCapDev = videoCapDev;
    }

}
