package net.melnovio.meter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Plays the phone for the tests and the launcher: its traffic counters and its clock.
 */
final class Phone {

    /** What each counter had counted since boot before the app started. */
    private static final int SINCE_BOOT = 1000000;

    private Phone() {
    }

    /** Sets the counters to the given bytes counted since the app started. */
    static void setCounters(int rx, int tx, int mobileRx, int mobileTx) {
        // The measurer only uses differences between samples, so the baseline cancels out.
        ShadowTrafficStats.setTotalRxBytes(SINCE_BOOT + rx);
        ShadowTrafficStats.setTotalTxBytes(SINCE_BOOT + tx);
        ShadowTrafficStats.setMobileRxBytes(SINCE_BOOT + mobileRx);
        ShadowTrafficStats.setMobileTxBytes(SINCE_BOOT + mobileTx);
    }

    /** Runs what the measurer threads and the UI thread have due now. */
    static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips quit measurer threads. The main looper runs last, so work the measurers post
            // to it runs in the same call.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** One second passes: every running measurer ticks once, then the UI thread runs. */
    static void tick() {
        // Moving the clock makes each measurer's one-second delayed message due, and settle runs
        // it.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        settle();
    }

    /** Sets the service's day key, as if the day had started under that date. */
    static void setPreviousDay(String day) throws ReflectiveOperationException {
        // Private static field set by name; renaming it breaks the tests.
        Field field = NotificationService.class.getDeclaredField("previousDay");
        field.setAccessible(true);
        field.set(null, day);
    }

    /** Puts the service's day counters back to a fresh start of today. */
    static void resetService() throws ReflectiveOperationException {
        NotificationService.mobileText = "0 MB";
        NotificationService.wifiText = "0 MB";
        NotificationService.totalText = "0 MB";
        NotificationService.dayReset = false;
        NotificationService.todayDownload = 0.0;
        NotificationService.todayUpload = 0.0;
        NotificationService.todayMobile = 0.0;
        NotificationService.todayWifi = 0.0;
        NotificationService.todayTotal = 0.0;
        NotificationService.history.clear();
        // Today's date in the default format, so no day change happens unless a test sets another.
        setPreviousDay(DateFormat.getDateInstance().format(new Date()));
    }
}
