package net.melnovio.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone would, under Robolectric, which stands in for the phone, its
 * traffic counters and its network (mobile connected). The counters grow by -Drx and -Dtx bytes
 * each second for -Dseconds seconds; then the table and the notification are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void run() {
        // Defaults: 5 seconds at 200000 bytes down and 20000 up per second. rx and tx times
        // seconds must fit an int.
        int seconds = Integer.getInteger("seconds", 5);
        int rx = Integer.getInteger("rx", 200000);
        int tx = Integer.getInteger("tx", 20000);
        // Counters start at the baseline, so no traffic is seen before the loop.
        Phone.setCounters(0, 0, 0, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity started the service; its intent is reused so the service gets what the app
        // sends.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
        // Runs each measurer's first sample, which only takes a baseline.
        Phone.settle();
        for (int second = 1; second <= seconds; second++) {
            // Counters are cumulative: at second n they stand at n times the per-second amounts.
            Phone.setCounters(rx * second, tx * second, rx * second, tx * second);
            Phone.tick();
        }
        TableLayout table = activity.table;
        // Row 0 is the header.
        for (int i = 1; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < row.getChildCount(); column++) {
                line.append(String.format("%-16s", ((TextView) row.getChildAt(column)).getText()));
            }
            System.out.println(line);
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
