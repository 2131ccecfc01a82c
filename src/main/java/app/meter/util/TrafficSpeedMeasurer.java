/*
 * Runs a background looper thread that samples the total received and sent byte counters on each
 * handled message. It reports the bytes per second since the previous sample to the current
 * listener, then queues message 1 again one second later. The constructor starts the thread, so
 * the handler is ready as soon as the object exists; callers start the loop by sending one
 * message.
 */
package app.meter.util;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

/**
 * Thread that samples the device's traffic counters on message 1, once a second, and hands the
 * download and upload speed since the previous sample to its listener.
 */
public final class TrafficSpeedMeasurer extends HandlerThread implements Handler.Callback {

    public enum TrafficType {
        ALL
    }

    public final Handler handler;
    public TrafficSpeedListener listener;
    public long lastTimeReading;
    /**
     * -1 marks "no sample yet", so the first handled message only records a baseline and reports
     * nothing.
     */
    public long lastRxBytes = -1;
    public long lastTxBytes = -1;

    public TrafficSpeedMeasurer(TrafficType trafficType) {
        super("TrafficSpeedMeasurer");
        start();
        handler = new Handler(getLooper(), this);
    }

    @Override
    public final boolean handleMessage(Message message) {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        long time = SystemClock.elapsedRealtime();
        // Copied to a local so that the null check and the call use the same listener even if the
        // field is changed meanwhile.
        TrafficSpeedListener current = listener;
        if (lastRxBytes >= 0 && lastTxBytes >= 0 && time > lastTimeReading && current != null) {
            double seconds = (time - lastTimeReading) / 1000.0;
            // Example: received 1000 to 4000 and sent 100 to 700 over 1000 ms give 3000.0 and
            // 600.0.
            current.onTrafficSpeedMeasured((rxBytes - lastRxBytes) / seconds, (txBytes - lastTxBytes) / seconds);
        }
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
        lastTimeReading = time;
        // Each message queues the next, so the loop runs until the looper quits.
        handler.sendEmptyMessageDelayed(1, 1000);
        return true;
    }
}
