package app.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Opens the microphone for a push-to-talk transmission and puts it back afterwards: the system
 * microphone mute is lifted when a transmitter starts, and the mute state found then is restored
 * when it stops.
 */
public final class PttAudioHelper {

    public static final PttAudioHelper instance = new PttAudioHelper();

    /** The mute state found when the last transmission started; null while none is open. */
    private Boolean mutedBeforePtt;

    private PttAudioHelper() {
    }

    public synchronized void setMicrophoneForPtt(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        if (mutedBeforePtt == null) {
            mutedBeforePtt = audioManager.isMicrophoneMute();
        }
        audioManager.setMicrophoneMute(false);
    }

    public synchronized void resetMicrophone(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || mutedBeforePtt == null) return;
        audioManager.setMicrophoneMute(mutedBeforePtt);
        mutedBeforePtt = null;
    }
}
