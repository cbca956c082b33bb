package app.sip.events;

/**
 * The level of the microphone while transmitting.
 */
public class AmplitudeEvent {
    public final float amplitude;

    public AmplitudeEvent(float amplitude) {
        this.amplitude = amplitude;
    }

    public float getAmplitude() {
        return amplitude;
    }

    @Override
    public String toString() {
        return "AmplitudeEvent{" + "amplitude=" + amplitude + "}";
    }
}
