package app.audio.events;

/**
 * The audio route (speaker, earpiece, headset, Bluetooth) changed.
 */
public class AudioSourceChangedEvent {
}
