/*
 * Robolectric tests of the main screen. They cover the table built from stored history and the
 * service's static counters, how ticks and a day change update it, the live-speed mode dialog,
 * reset and exit menu items, when the rate prompt shows and what its three buttons do, and the
 * measurer ending when the screen closes. Activities are started through launch(), which records
 * each controller for tearDown. The service's static state is reset before and after every test so
 * no values leak between tests.
 */
package net.melnovio.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import app.meter.core.RateConfig;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One day in milliseconds, used to move the stored first-launch time back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Every controller started through launch(); tearDown destroys the ones still alive.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the table history under "arrayList", today's counters under "today" and the live-speed
     * choice under "up_down".
     */
    private final SharedPreferences myPref = context.getSharedPreferences("myPref", 0);
    /**
     * Holds "launch_count", "date_firstlaunch" and the "dontshowagain" flag that control the rate
     * prompt.
     */
    private final SharedPreferences apprater = context.getSharedPreferences("apprater", 0);

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The service's counters are static fields, so they are reset here, and the traffic
        // counters are zeroed so every launch starts from the same baseline.
        Phone.resetService();
        Phone.setCounters(0, 0, 0, 0);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        for (ActivityController<MainActivity> controller : launched) {
            // Some tests destroy an activity themselves; destroying it again is skipped.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        Phone.resetService();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume; settle() then runs the
        // measurer's first sample and any pending UI work, so the table is in its first state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        Phone.settle();
        return controller.get();
    }

    private static String cell(MainActivity activity, int row, int id) {
        // Row 0 is the header, row 1 is Today, and later rows are past days.
        return ((TextView) activity.table.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        // Uses the locale's default date format, which the table's past-day cells are compared
        // against.
        return DateFormat.getDateInstance().format(calendar.getTime());
    }

    @Test
    public void mainScreenWithoutHistoryShowsTodayOverZeroDays() {
        MainActivity activity = launch();

        // 32 rows: the header, Today, then daysAgo(1) through daysAgo(30) in rows 2 to 31.
        assertEquals(32, activity.table.getChildCount());
        assertEquals("Date", ((TextView) ((ViewGroup) activity.table.getChildAt(0)).getChildAt(0)).getText());
        assertEquals("Today", cell(activity, 1, R.id.date));
        assertEquals(daysAgo(1), cell(activity, 2, R.id.date));
        // A day with no stored record shows "0 MB".
        assertEquals("0 MB", cell(activity, 2, R.id.total));
        assertEquals(daysAgo(30), cell(activity, 31, R.id.date));
    }

    @Test
    public void mainScreenRestoresStoredHistoryAndTodayCounters() {
        LinkedList<Speed> history = new LinkedList<>();
        // Stored oldest first; the table lists newest first, so daysAgo(1) lands in row 2 and
        // daysAgo(2) in row 3.
        history.add(new Speed(daysAgo(2), "0", "0", "5 MB", "1 MB", "6 MB"));
        history.add(new Speed(daysAgo(1), "0", "0", "7 MB", "2 MB", "9 MB"));
        // History goes in as Gson JSON under "arrayList", and today's counters as plain byte-count
        // strings under "today".
        myPref.edit().putString("arrayList", new Gson().toJson(history))
                .putString("today", new Gson().toJson(new Speed("Today", "1.0", "2.0", "2048.0", "0.0", "2048.0")))
                .apply();

        MainActivity activity = launch();

        assertEquals("Today", cell(activity, 1, R.id.date));
        assertEquals(daysAgo(1), cell(activity, 2, R.id.date));
        assertEquals("7 MB", cell(activity, 2, R.id.mobile));
        assertEquals(daysAgo(2), cell(activity, 3, R.id.date));
        assertEquals("6 MB", cell(activity, 3, R.id.total));
        assertEquals(daysAgo(3), cell(activity, 4, R.id.date));
        // daysAgo(3) has no stored record, so it gets zero.
        assertEquals("0 MB", cell(activity, 4, R.id.mobile));
        // Launching also loads the stored state into the service's static fields: both history
        // entries, plus todayMobile parsed from "2048.0".
        assertEquals(2, NotificationService.history.size());
        assertEquals(2048.0, NotificationService.todayMobile, 0);
    }

    @Test
    public void tickShowsServiceUsageInTodayRowAndNewDayAddsRow() {
        MainActivity activity = launch();
        // The Today row shows the service's static text fields, which are set directly here
        // instead of through measured traffic.
        NotificationService.mobileText = "3 MB";
        NotificationService.wifiText = "1 MB";
        NotificationService.totalText = "4 MB";

        Phone.tick();

        assertEquals("Today", cell(activity, 1, R.id.date));
        assertEquals("3 MB", cell(activity, 1, R.id.mobile));
        assertEquals("1 MB", cell(activity, 1, R.id.wifi));
        assertEquals("4 MB", cell(activity, 1, R.id.total));

        // Set as the service does after a day change; on the next tick the screen clears the flag
        // and shifts the rows, so the old Today values show under yesterday's date and the row
        // count stays 32.
        NotificationService.dayReset = true;
        Phone.tick();

        assertFalse(NotificationService.dayReset);
        assertEquals("Today", cell(activity, 1, R.id.date));
        assertEquals(daysAgo(1), cell(activity, 2, R.id.date));
        assertEquals("3 MB", cell(activity, 2, R.id.mobile));
        assertEquals(32, activity.table.getChildCount());
    }

    @Test
    public void liveSpeedModeSelectStoresChoiceAndCancelKeepsIt() {
        MainActivity activity = launch();

        // With nothing stored, the dialog checks item 1 ("Total"), matching the default of 1 read
        // back from "up_down".
        shadowOf(activity).clickMenuItem(R.id.up_down);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Upload/Download", "Total"}, shadowOf(dialog).getItems());
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        // The positive button stores the picked index; idling the main looper finishes the click's
        // posted work before the preference is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, myPref.getInt("up_down", 1));

        shadowOf(activity).clickMenuItem(R.id.up_down);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog reopens with the stored choice checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        // The negative button closes the dialog and drops the new pick, so "up_down" stays 0.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(0, myPref.getInt("up_down", 1));
    }

    @Test
    public void resetZeroesTodayClearsHistoryAndPreferences() {
        MainActivity activity = launch();
        NotificationService.mobileText = "3 MB";
        // 3145728 bytes is 3 * 1024 * 1024, that is 3 MB.
        NotificationService.todayMobile = 3145728.0;
        NotificationService.todayTotal = 3145728.0;
        NotificationService.history.add(new Speed(daysAgo(1), "0", "0", "7 MB", "2 MB", "9 MB"));
        // Seeded so that reset's clearing of the whole file can be seen.
        myPref.edit().putInt("up_down", 0).putString("arrayList", "[]").apply();

        // Reset sets the texts back to "0 MB", zeroes the day counters, empties the history,
        // clears myPref and rebuilds the 32-row table.
        shadowOf(activity).clickMenuItem(R.id.reset);

        assertEquals("0 MB", NotificationService.mobileText);
        assertEquals(0.0, NotificationService.todayMobile, 0);
        assertEquals(0.0, NotificationService.todayTotal, 0);
        assertTrue(NotificationService.history.isEmpty());
        assertTrue(myPref.getAll().isEmpty());
        assertEquals("Today", cell(activity, 1, R.id.date));
        assertEquals("0 MB", cell(activity, 2, R.id.mobile));
        assertEquals(32, activity.table.getChildCount());
    }

    @Test
    public void exitStopsServiceAndClosesScreen() {
        MainActivity activity = launch();

        // Exit must both stop NotificationService and finish the activity.
        shadowOf(activity).clickMenuItem(R.id.exit);

        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptWaitsForThreeLaunchesAndDays() {
        // With three launches counted but the first launch just now, no prompt shows yet.
        launch();
        launch();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, apprater.getLong("launch_count", 0));

        long firstLaunch = apprater.getLong("date_firstlaunch", 0);
        // Moving the first launch back daysUntilPrompt days (3 * DAY) makes the fourth launch show
        // the prompt.
        apprater.edit().putLong("date_firstlaunch", firstLaunch - RateConfig.daysUntilPrompt * DAY).apply();
        launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("RATE this app", shadowOf(dialog).getTitle());
    }

    private AlertDialog promptOnLaunch() {
        // With a count of 2 and a first launch daysUntilPrompt + 1 days back, the launch made here
        // is the third and raises the prompt.
        apprater.edit().putLong("launch_count", 2)
                .putLong("date_firstlaunch", System.currentTimeMillis() - (RateConfig.daysUntilPrompt + 1) * DAY).apply();
        launch();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateItOpensStorePageAndStopsPrompting() {
        AlertDialog dialog = promptOnLaunch();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The store intent is started from the first launched activity and read through its
        // shadow.
        Intent store = shadowOf(launched.get(0).get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.melnovio.meter", store.getDataString());
        assertTrue(apprater.getBoolean("dontshowagain", false));
        assertFalse(dialog.isShowing());

        // With the flag set, a further launch shows no new dialog and leaves launch_count at 3,
        // the value from the launch that prompted.
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, apprater.getLong("launch_count", 0));
    }

    @Test
    public void noThanksStopsPromptingAndRemindLaterOnlyCloses() {
        AlertDialog dialog = promptOnLaunch();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(apprater.getBoolean("dontshowagain", false));
        assertFalse(dialog.isShowing());

        // Clearing apprater undoes the decline so the prompt can be raised again.
        apprater.edit().clear().apply();
        dialog = promptOnLaunch();
        // The neutral button only closes the dialog: the flag stays unset, so the next launch
        // builds and shows a new dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(apprater.getBoolean("dontshowagain", false));

        launch();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void closingScreenStopsItsMeasurer() throws InterruptedException {
        launch();
        TrafficSpeedMeasurer measurer = launched.get(0).get().trafficSpeedMeasurer;

        launched.get(0).destroy();
        // Waits up to five seconds for the thread to end; destroying the screen must also clear
        // the measurer's listener.
        measurer.join(5000);

        assertFalse(measurer.isAlive());
        assertNull(measurer.listener);
    }
}
