package app.meter.util;

import java.util.Locale;

/**
 * Formats byte counts and speeds in the steps the notification icon uses: whole KB, MB with one
 * decimal, GB with two.
 */
public final class SpeedUtils {

    /** Unit drawn under the number in the notification icon. */
    public static String unit = "KB/s";

    public static String formatSize(double bytes) {
        return format(bytes, "KB", "MB", "GB");
    }

    public static String formatSpeed(double bytesPerSecond) {
        return format(bytesPerSecond, "KB/s", "MB/s", "GB/s");
    }

    private static String format(double value, String kilo, String mega, String giga) {
        // Thresholds are in bytes: below 1 MiB shows KB, below 1 GiB shows MB.
        if (value < 1024 * 1024) {
            // Truncated, not rounded: 110000 bytes gives "107 KB" (107.4), and 1023 bytes gives "0
            // KB".
            return String.format(Locale.getDefault(), "%d %s", (long) (value / 1024), kilo);
        }
        if (value < 1024 * 1024 * 1024) {
            // Decimal separator follows the default locale, so Germany prints "1,5 MB".
            return String.format(Locale.getDefault(), "%.1f %s", value / (1024 * 1024), mega);
        }
        return String.format(Locale.getDefault(), "%.2f %s", value / (1024 * 1024 * 1024), giga);
    }
}
