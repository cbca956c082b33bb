// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An audio port of the conference bridge. Levels are the gain factors (1 is unchanged, 0 is
 * muted). No sound flows through the stand-in, so the signal levels read back 0.
 */
public class AudioMedia extends Media {
    private final Set<AudioMedia> sinks = new CopyOnWriteArraySet<>();
    private float rxLevel = 1.0f;
    private float txLevel = 1.0f;
    private long lastTxSignal;

    public AudioMedia() {
        super(1);
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) {
        if (sink != null)
            sinks.add(sink);
    }

    public void stopTransmit(AudioMedia sink) {
        sinks.remove(sink);
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    /**
     * Last signal level sent from this port, 0 to 255.
     */
    public long getTxLevel() {
        return lastTxSignal;
    }
}
