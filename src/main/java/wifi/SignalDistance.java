package wifi;

/**
 * Estimates the distance to an access point from its signal, using free-space path loss.
 */
public final class SignalDistance {

    private SignalDistance() {
    }

    /**
     * Distance in meters for a signal of {@code levelDbm} (e.g. -60) on {@code frequencyMhz}
     * (e.g. 2437).
     */
    public static double calculate(double frequencyMhz, double levelDbm) {
        double exponent = (27.55 - (20 * Math.log10(frequencyMhz)) + Math.abs(levelDbm)) / 20.0;
        return Math.pow(10.0, exponent);
    }
}
