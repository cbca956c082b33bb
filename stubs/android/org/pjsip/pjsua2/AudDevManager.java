// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * The sound device: the microphone port feeds calls and calls feed the speaker port.
 */
public class AudDevManager {
    private final AudioMedia captureDevMedia = new AudioMedia();
    private final AudioMedia playbackDevMedia = new AudioMedia();
    private long sndDevMode;

    public AudioMedia getCaptureDevMedia() {
        return captureDevMedia;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playbackDevMedia;
    }

    public void setSndDevMode(long mode) {
        this.sndDevMode = mode;
    }

    public long getSndDevMode() {
        return sndDevMode;
    }
}
