package app.meter.util;

/**
 * Receives the measured download and upload speed, in bytes per second.
 */
public interface TrafficSpeedListener {

    /**
     * Called on the measuring thread, never the UI thread. The first sample reports nothing.
     */
    void onTrafficSpeedMeasured(double download, double upload);
}
