package app.sip.events;

/**
 * No audio route could be opened for a call.
 */
public class AudioUnavailableEvent {
}
