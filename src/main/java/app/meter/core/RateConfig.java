package app.meter.core;

/**
 * When the rate prompt may first show.
 */
public final class RateConfig {

    /**
     * Days after the first launch before the prompt may show.
     */
    public static final long daysUntilPrompt = 3;

    private RateConfig() {
    }
}
