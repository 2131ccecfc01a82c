/*
 * Robolectric tests of the foreground service. They check how measured traffic is split into
 * mobile and wifi day totals, saved to and restored from "today", and moved into a history of at
 * most 32 days on a day change. They also check how it shows in the notification and its drawn
 * icon, the measurer's baseline and per-second reports, and that the measurer ends when the
 * service stops. Phone sets byte counters above a since-boot base; each tick advances the clock
 * one second and runs the measurer threads and then the UI thread.
 */
package net.melnovio.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.meter.core.SpeedTypeToken;
import app.meter.util.Speed;
import app.meter.util.TrafficSpeedMeasurer;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Every service started by a test; tearDown destroys all of them.
     */
    private final List<ServiceController<NotificationService>> started = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences myPref = context.getSharedPreferences("myPref", 0);

    /** Records the text drawn into the notification icon. */
    @Implements(Canvas.class)
    public static class IconCanvas extends ShadowLegacyCanvas {
        /**
         * Static because Robolectric makes a shadow per canvas, and every one of them must add to
         * the single list the test reads; tests clear it before each check.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Only the text is kept; position and paint are ignored and nothing is drawn.
            drawn.add(text);
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.resetService();
        Phone.setCounters(0, 0, 0, 0);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        for (ServiceController<NotificationService> controller : started) {
            controller.destroy();
        }
        Phone.resetService();
    }

    private NotificationService start(Intent intent) {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, intent);
        started.add(controller);
        // Flags 0 and start id 1; settle() then runs the measurer's first message, which only
        // records the baseline, so the first tick is the first report.
        controller.create().startCommand(0, 1);
        Phone.settle();
        return controller.get();
    }

    private NotificationService start() {
        return start(new Intent(context, NotificationService.class));
    }

    private static TrafficSpeedMeasurer measurerOf(NotificationService service) throws ReflectiveOperationException {
        // Reflection because the measurer field is private.
        Field field = NotificationService.class.getDeclaredField("mTrafficSpeedMeasurer");
        field.setAccessible(true);
        return (TrafficSpeedMeasurer) field.get(service);
    }

    @Test
    public void measuringOnMobileAddsMobileUsageSavesAndRestoresToday() {
        // Launching and destroying the screen leaves the start intent it sent for the service,
        // which is then used as the app would use it.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        start(intent);
        // Mobile counters rose 100000 + 10000 = 110000 bytes, added to mobile and total; 110000 /
        // 1024 is 107.4, shown as "107 KB".
        Phone.setCounters(150000, 15000, 100000, 10000);
        Phone.tick();

        assertEquals(110000.0, NotificationService.todayMobile, 0);
        assertEquals(110000.0, NotificationService.todayTotal, 0);
        assertEquals(0.0, NotificationService.todayWifi, 0);
        assertEquals("107 KB", NotificationService.mobileText);

        // Unchanged counters add nothing, and by then "today" holds the mobile total as the string
        // "110000.0".
        Phone.setCounters(150000, 15000, 100000, 10000);
        Phone.tick();
        Speed saved = new Gson().fromJson(myPref.getString("today", null), new SpeedTypeToken().getType());
        assertEquals("110000.0", saved.mobile);

        started.remove(0).destroy();
        // The statics are zeroed before the new start, so the values seen afterwards must have
        // come back from "today".
        NotificationService.todayMobile = 0.0;
        NotificationService.todayTotal = 0.0;
        start();
        assertEquals(110000.0, NotificationService.todayMobile, 0);
        assertEquals(110000.0, NotificationService.todayTotal, 0);
    }

    @Test
    public void measuringOnWifiAddsMeasuredSpeedToWifiUsage() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is disconnected and wifi connected, so measured traffic counts as wifi.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start();

        // The measured speed over the one-second tick, 50000 down plus 5000 up, adds 55000 to wifi
        // and total; mobile stays 0.
        Phone.setCounters(50000, 5000, 0, 0);
        Phone.tick();

        assertEquals(55000.0, NotificationService.todayWifi, 0);
        assertEquals(55000.0, NotificationService.todayTotal, 0);
        assertEquals(0.0, NotificationService.todayMobile, 0);
    }

    @Test
    public void newDayMovesTodayIntoHistoryOfAtMost32Days() throws ReflectiveOperationException {
        for (int day = 0; day < 32; day++) {
            // Fills the history to its 32-day limit before the day change.
            NotificationService.history.add(new Speed("day " + day, "0", "0", "0 MB", "0 MB", "0 MB"));
        }
        start();
        // 2048 down and 1024 up, all mobile: 3072 bytes, later shown as "2 KB", "1 KB" and "3 KB".
        Phone.setCounters(2048, 1024, 2048, 1024);
        Phone.tick();
        // A past day key makes the next tick see a new day.
        Phone.setPreviousDay("Jan 1, 2020");

        Phone.tick();

        // The oldest entry, "day 0", is dropped and the finished day is added at the tail, so the
        // size stays 32.
        assertEquals(32, NotificationService.history.size());
        assertEquals("day 1", NotificationService.history.peek().date);
        Speed finished = new ArrayList<>(NotificationService.history).get(31);
        assertEquals("Jan 1, 2020", finished.date);
        assertEquals("2 KB", finished.download);
        assertEquals("1 KB", finished.upload);
        assertEquals("3 KB", finished.mobile);
        assertEquals("3 KB", finished.total);
        // The day change flags dayReset for the screen, zeroes the day counters and sets the texts
        // to "0 KB".
        assertTrue(NotificationService.dayReset);
        assertEquals(0.0, NotificationService.todayMobile, 0);
        assertEquals("0 KB", NotificationService.mobileText);

        // After the in-memory history is cleared, a fresh start reloads all 32 entries from
        // storage.
        NotificationService.history.clear();
        start();
        assertEquals(32, NotificationService.history.size());
    }

    @Test
    public void notificationShowsSpeedOrUpAndDownAndOpensScreen() {
        NotificationService service = start();
        // 220000 bytes in one second: 220000 / 1024 = 214.8, truncated to "214 KB/s" for speed and
        // "214 KB" for mobile.
        Phone.setCounters(200000, 20000, 200000, 20000);
        Phone.tick();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Speed : 214 KB/s", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mobile : 214 KB    WiFi : 0 KB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // "up_down" 0 splits the title: 20000 / 1024 = 19.5 gives "19 KB/s" up, and 200000 / 1024
        // = 195.3 gives "195 KB/s" down.
        myPref.edit().putInt("up_down", 0).apply();
        Phone.setCounters(400000, 40000, 400000, 40000);
        Phone.tick();
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Up : 19 KB/s    Down : 195 KB/s", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void stoppingServiceEndsItsMeasurer() throws ReflectiveOperationException, InterruptedException {
        // The measurer is taken before destroy so its thread can be joined afterwards.
        TrafficSpeedMeasurer measurer = measurerOf(start());

        started.remove(0).destroy();
        measurer.join(5000);
        // Counters rise after the stop, but todayTotal must stay 0 because nothing measures them
        // any more.
        Phone.setCounters(200000, 20000, 200000, 20000);
        Phone.tick();

        assertFalse(measurer.isAlive());
        assertEquals(0.0, NotificationService.todayTotal, 0);
    }

    @Test
    public void measurerTakesBaselineThenReportsBytesPerSecond() {
        List<double[]> reports = new ArrayList<>();
        // Built directly, outside the service; the first message at 1000 and 100 only sets the
        // baseline, so nothing is reported.
        TrafficSpeedMeasurer measurer = new TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL);
        measurer.listener = (download, upload) -> reports.add(new double[] {download, upload});
        Phone.setCounters(1000, 100, 0, 0);
        measurer.handler.sendEmptyMessage(1);
        Phone.settle();
        assertTrue(reports.isEmpty());

        // A rise of 3000 and 600 over exactly one simulated second; quit() then ends the thread.
        Phone.setCounters(4000, 700, 0, 0);
        Phone.tick();
        measurer.quit();

        assertEquals(1, reports.size());
        assertEquals(3000.0, reports.get(0)[0], 0);
        assertEquals(600.0, reports.get(0)[1], 0);
    }

    @Test
    public void mobileCounterBelowBaselineAddsNoMobileUsage() {
        start();
        // The mobile counters fall from 10000 to 5000 while the totals rise 3000: mobile stays
        // 10000, and total takes the 3000 to reach 13000.
        Phone.setCounters(10000, 0, 10000, 0);
        Phone.tick();
        Phone.setCounters(13000, 0, 5000, 0);

        Phone.tick();

        assertEquals(10000.0, NotificationService.todayMobile, 0);
        assertEquals(13000.0, NotificationService.todayTotal, 0);
    }

    @Test
    @Config(shadows = IconCanvas.class)
    public void iconShowsSpeedInItsUnitSteps() {
        start();
        IconCanvas.drawn.clear();
        // 500 / 1024 truncates to 0; the icon draws the number and its unit as two separate texts.
        Phone.setCounters(500, 0, 500, 0);
        Phone.tick();
        assertEquals(List.of("0", "KB/s"), IconCanvas.drawn);

        IconCanvas.drawn.clear();
        // A one-second rise of 1010 KB is expected as "1.0" in MB/s, below 1024 KB.
        Phone.setCounters(500 + 1010 * 1024, 0, 500 + 1010 * 1024, 0);
        Phone.tick();
        assertEquals(List.of("1.0", "MB/s"), IconCanvas.drawn);

        IconCanvas.drawn.clear();
        // A rise of exactly 3 MB is drawn as "3.0".
        Phone.setCounters(500 + 1010 * 1024 + 3 * 1024 * 1024, 0, 500 + 1010 * 1024 + 3 * 1024 * 1024, 0);
        Phone.tick();
        assertEquals(List.of("3.0", "MB/s"), IconCanvas.drawn);

        Locale locale = Locale.getDefault();
        // Under a German locale, a 150.5 MB rise is expected as "150" with no decimal part; the
        // default locale is restored in finally for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            IconCanvas.drawn.clear();
            Phone.setCounters(500 + 1010 * 1024 + 3 * 1024 * 1024 + 150 * 1024 * 1024 + 512 * 1024, 0,
                    500 + 1010 * 1024 + 3 * 1024 * 1024 + 150 * 1024 * 1024 + 512 * 1024, 0);
            Phone.tick();
            assertEquals(List.of("150", "MB/s"), IconCanvas.drawn);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
