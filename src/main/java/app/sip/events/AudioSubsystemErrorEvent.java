package app.sip.events;

/**
 * The audio device of the SIP stack failed.
 */
public class AudioSubsystemErrorEvent {
}
