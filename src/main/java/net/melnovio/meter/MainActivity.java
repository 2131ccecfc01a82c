/*
 * Shows a table of daily data usage and keeps its newest row filled with live figures. onCreate
 * restores saved history and today's counters from preferences into NotificationService's static
 * fields, may show a rating prompt, starts NotificationService, builds the table with refreshRows,
 * and then starts a TrafficSpeedMeasurer whose listener updates the live row. addRow and the
 * listener share the row, dateView, mobileView, wifiView and totalView fields: each new row
 * repoints them, so later updates go to whichever row was added last. The table is held to 32
 * children, and the rows queue supplies the oldest row to remove. Menu items stop the service,
 * reset every counter, or pick the live speed mode stored under "up_down".
 */
package net.melnovio.meter;

import com.google.gson.Gson;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import app.meter.core.NoThanksListener;
import app.meter.core.QueueTypeToken;
import app.meter.core.RateConfig;
import app.meter.core.RateListener;
import app.meter.core.SpeedTypeToken;
import app.meter.util.Speed;
import app.meter.util.TrafficSpeedListener;
import app.meter.util.TrafficSpeedMeasurer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

public final class MainActivity extends Activity {

    public static final int defaultIndex = 0;

    /**
     * Rows in the order they were put into the table, oldest at the head; removing the head is how
     * the table is kept at 32 children.
     */
    public final Queue<View> rows = new LinkedList<>();

    /**
     * Defers opening the preferences until first use, because an Activity's context can't be used
     * while its fields are being initialized.
     */
    public final Lazy<SharedPreferences> prefs = LazyKt.lazy(new PrefsInitializer());

    /**
     * Called with each measurement; it doesn't display the download and upload figures it
     * receives, but refreshes the live row from NotificationService's text fields.
     */
    public final TrafficSpeedListener speedListener = new TrafficSpeedListener() {

        @Override
        public final void onTrafficSpeedMeasured(double download, double upload) {
            // Android views may only be touched on the UI thread, so the whole update is posted
            // there, whatever thread delivers the measurement.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MainActivity activity = MainActivity.this;
                    // When the static dayReset flag is set, the row that was live becomes
                    // yesterday's and a new live row is added. Clearing the flag below makes this
                    // happen once for each reset.
                    if (NotificationService.dayReset) {
                        String today = DateFormat.getDateInstance().format(new Date());
                        Calendar calendar = Calendar.getInstance();
                        // This steps back one calendar day and
                        // handles month and year boundaries.
                        calendar.add(Calendar.DATE, -1);
                        TextView dateView = activity.dateView;
                        // Each null check throws UninitializedPropertyAccessException naming the
                        // property; the throw null after it is never reached.
                        if (dateView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("date");
                            throw null;
                        }
                        DateFormat dateInstance = DateFormat.getDateInstance();
                        // Relabels the row that was live until now, whose figures stay as they
                        // were, with yesterday's date.
                        dateView.setText(dateInstance.format(calendar.getTime()));
                        // Builds the replacement row in the same way as addRow, but leaves its
                        // figures to the code after this branch.
                        View inflate = LayoutInflater.from(activity).inflate(R.layout.rows_item, null, false);
                        activity.row = inflate;
                        View findViewById = inflate.findViewById(R.id.date);
                        activity.dateView = (TextView) findViewById;
                        View view = activity.row;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("row");
                            throw null;
                        }
                        View findViewById2 = view.findViewById(R.id.mobile);
                        activity.mobileView = (TextView) findViewById2;
                        View view2 = activity.row;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("row");
                            throw null;
                        }
                        View findViewById3 = view2.findViewById(R.id.wifi);
                        activity.wifiView = (TextView) findViewById3;
                        View view3 = activity.row;
                        if (view3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("row");
                            throw null;
                        }
                        View findViewById4 = view3.findViewById(R.id.total);
                        activity.totalView = (TextView) findViewById4;
                        TextView dateView2 = activity.dateView;
                        if (dateView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("date");
                            throw null;
                        }
                        // This date is overwritten with "Today" once the branch ends.
                        dateView2.setText(today);
                        TableLayout tableLayout = activity.table;
                        if (tableLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("table");
                            throw null;
                        }
                        View view4 = activity.row;
                        if (view4 != null) {
                            // Index 1 places the new row directly after the table's first child,
                            // so newer rows appear above older ones.
                            tableLayout.addView(view4, 1);
                            NotificationService.dayReset = false;
                            Queue<View> queue = activity.rows;
                            View view5 = activity.row;
                            if (view5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("row");
                                throw null;
                            }
                            queue.add(view5);
                            TableLayout tableLayout2 = activity.table;
                            if (tableLayout2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("table");
                                throw null;
                            } else if (tableLayout2.getChildCount() > 32) {
                                TableLayout tableLayout3 = activity.table;
                                if (tableLayout3 != null) {
                                    tableLayout3.removeView(activity.rows.remove());
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("table");
                                    throw null;
                                }
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("row");
                            throw null;
                        }
                    }
                    // This runs on every measurement, not only after a reset. It writes "Today"
                    // and the service's current mobile, wifi and total text into whichever row the
                    // fields point at.
                    TextView textView = MainActivity.this.dateView;
                    if (textView != null) {
                        textView.setText("Today");
                        TextView textView2 = MainActivity.this.mobileView;
                        if (textView2 != null) {
                            textView2.setText(NotificationService.mobileText);
                            TextView textView3 = MainActivity.this.wifiView;
                            if (textView3 != null) {
                                textView3.setText(NotificationService.wifiText);
                                TextView textView4 = MainActivity.this.totalView;
                                if (textView4 != null) {
                                    textView4.setText(NotificationService.totalText);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("total");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("wifi");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mobile");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("date");
                        throw null;
                    }
                }
            });
        }
    };

    public TableLayout table;
    public TextView dateView;
    public TextView mobileView;
    public TextView wifiView;
    public TextView totalView;
    public View row;
    public TrafficSpeedMeasurer trafficSpeedMeasurer;

    /**
     * A zero-argument function that the lazy prefs field runs to open the private "myPref" file;
     * it reads the outer activity, so it can't be static.
     */
    private final class PrefsInitializer extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {

        PrefsInitializer() {
            super(0);
        }

        @Override
        public SharedPreferences invoke() {
            return MainActivity.this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        }
    }

    /**
     * Inflates one row, fills it from the date, mobile, wifi and total strings of speed, queues
     * it, and inserts it at index 1. It also repoints row and the four text fields at this row, so
     * the listener's live updates land in whichever row was added last. The table field must
     * already be set, as onCreate does before it calls refreshRows.
     */
    public final void addRow(Speed speed) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.rows_item, null, false);
        this.row = inflate;
        View findViewById = inflate.findViewById(R.id.date);
        this.dateView = (TextView) findViewById;
        View view = this.row;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("row");
            throw null;
        }
        View findViewById2 = view.findViewById(R.id.mobile);
        this.mobileView = (TextView) findViewById2;
        View view2 = this.row;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("row");
            throw null;
        }
        View findViewById3 = view2.findViewById(R.id.wifi);
        this.wifiView = (TextView) findViewById3;
        View view3 = this.row;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("row");
            throw null;
        }
        View findViewById4 = view3.findViewById(R.id.total);
        this.totalView = (TextView) findViewById4;
        TextView textView = this.dateView;
        if (textView != null) {
            textView.setText(speed.date);
            TextView textView2 = this.mobileView;
            if (textView2 != null) {
                textView2.setText(speed.mobile);
                TextView textView3 = this.wifiView;
                if (textView3 != null) {
                    textView3.setText(speed.wifi);
                    TextView textView4 = this.totalView;
                    if (textView4 != null) {
                        textView4.setText(speed.total);
                        Queue<View> queue = this.rows;
                        View view4 = this.row;
                        if (view4 != null) {
                            queue.add(view4);
                            TableLayout tableLayout = this.table;
                            if (tableLayout != null) {
                                View view5 = this.row;
                                if (view5 != null) {
                                    tableLayout.addView(view5, 1);
                                    TableLayout tableLayout2 = this.table;
                                    if (tableLayout2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("table");
                                        throw null;
                                    } else if (tableLayout2.getChildCount() > 32) {
                                        TableLayout tableLayout3 = this.table;
                                        if (tableLayout3 != null) {
                                            tableLayout3.removeView(this.rows.remove());
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("table");
                                            throw null;
                                        }
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("row");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("table");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("row");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("total");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("wifi");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mobile");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("date");
            throw null;
        }
    }

    /**
     * Fills the table in three parts: placeholder rows for the days before the oldest stored
     * entry, then the stored days from oldest to newest, then a live "Today" row. It removes no
     * rows directly, since addRow's 32-child cap pushes out old rows as new ones arrive. It trims
     * the shared history queue itself, not a copy.
     */
    public final void refreshRows() {
        String oldestDate;
        // Drops entries from the head until at most 32 remain. For example, 35 stored entries lose
        // the first 3.
        while (NotificationService.history.size() > 32) {
            NotificationService.history.remove();
        }
        String today = DateFormat.getDateInstance().format(new Date());
        // The head is the oldest entry. With an empty history the fallback is today, which no
        // placeholder date can equal, so all 32 placeholders are added.
        Speed peek = NotificationService.history.peek();
        if (peek != null) {
            oldestDate = peek.date;
        } else {
            oldestDate = today;
        }
        // Add empty rows for the days before the oldest stored entry
        int day = 1;
        while (true) {
            if (day > 32) {
                TableLayout tableLayout = this.table;
                if (tableLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("table");
                    throw null;
                }
                tableLayout.requestLayout();
                break;
            }
            Calendar calendar = Calendar.getInstance();
            // day - 33 runs from -32 to -1, which covers the 32 days before today. For example, if
            // the oldest entry is 5 days old, the loop stops at day 28, after 27 placeholders for
            // 32 down to 6 days ago.
            calendar.add(Calendar.DATE, day - 33);
            DateFormat dateInstance = DateFormat.getDateInstance();
            String thisDate = dateInstance.format(calendar.getTime());
            // Dates are compared as formatted strings, so a stored date only matches if it was
            // formatted with the same default date format and locale.
            if (Objects.equals(oldestDate, thisDate)) {
                break;
            }
            addRow(new Speed(thisDate, "0 MB", "0 MB", "0 MB", "0 MB", "0 MB"));
            day++;
        }
        // Iterates over a copy so that the shared history queue keeps its entries.
        Queue<Speed> queue = new LinkedList<>(NotificationService.history);
        while (!queue.isEmpty()) {
            Speed remove = queue.remove();
            addRow(remove);
        }
        // While a day reset is pending, no "Today" row is added, and the view fields stay on the
        // last history row until the listener handles the reset.
        if (!NotificationService.dayReset) {
            addRow(new Speed("Today", "0 MB", "0 MB", "0 MB", "0 MB", "0 MB"));
        }
        TableLayout tableLayout = this.table;
        if (tableLayout != null) {
            tableLayout.requestLayout();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("table");
            throw null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // These type tokens tell Gson which types to build from the stored history JSON and from
        // today's JSON.
        Type historyType = new QueueTypeToken().getType();
        Type todayType = new SpeedTypeToken().getType();
        String arrayListJson = getPrefs().getString("arrayList", null);
        String todayJson = getPrefs().getString("today", null);
        // If nothing was saved, history keeps whatever value NotificationService already holds.
        if (arrayListJson != null) {
            NotificationService.history = new Gson().fromJson(arrayListJson, historyType);
        }
        if (todayJson != null) {
            Speed speed = new Gson().fromJson(todayJson, todayType);
            // The stored figures are strings. Any failure, including a null speed or a null field,
            // is swallowed, so counters assigned before the failing one keep their new values and
            // the rest keep their old ones.
            try {
                NotificationService.todayDownload = Double.parseDouble(speed.download);
                NotificationService.todayUpload = Double.parseDouble(speed.upload);
                NotificationService.todayMobile = Double.parseDouble(speed.mobile);
                NotificationService.todayWifi = Double.parseDouble(speed.wifi);
                NotificationService.todayTotal = Double.parseDouble(speed.total);
            } catch (Exception unused) {
            }
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        View findViewById = findViewById(R.id.table);
        this.table = (TableLayout) findViewById;
        // Rating bookkeeping has its own "apprater" file, so the reset menu's clear of "myPref"
        // leaves it alone. Once "dontshowagain" is true, none of this runs.
        SharedPreferences sharedPreferences = getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Counts this launch. The first-launch time is recorded only when the stored value is
            // still 0.
            long launchCount = sharedPreferences.getLong("launch_count", 0) + 1;
            edit.putLong("launch_count", launchCount);
            long firstLaunch = sharedPreferences.getLong("date_firstlaunch", 0);
            if (firstLaunch == 0) {
                firstLaunch = System.currentTimeMillis();
                edit.putLong("date_firstlaunch", firstLaunch);
            }
            // The prompt needs at least three launches and RateConfig.daysUntilPrompt days since
            // the first launch, converted to milliseconds. For example, the second launch never
            // shows it, while the third shows it if enough days have passed.
            if (launchCount >= 3 && System.currentTimeMillis() >= firstLaunch + RateConfig.daysUntilPrompt * 24 * 60 * 60 * 1000) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("RATE this app");
                builder.setMessage("If you enjoy using Live Net Speed Meter, Please take a moment to rate it? Thanks for your support!");
                builder.setPositiveButton("RATE IT", new RateListener(this, edit));
                builder.setNeutralButton("Remind me later", DismissListener.INSTANCE);
                builder.setNegativeButton("No, thanks", new NoThanksListener(edit));
                AlertDialog create = builder.create();
                // Taps outside the dialog don't close it.
                create.setCanceledOnTouchOutside(false);
                create.show();
            }
            // The launch count and first-launch time are applied whether or not the dialog was
            // shown; apply writes to disk asynchronously.
            edit.apply();
        }
        Intent intent = new Intent(this, NotificationService.class);
        // On API 26 and later, startForegroundService requires the service to call startForeground
        // soon after it starts. Older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Needs table, which is assigned above.
        refreshRows();
        // The measurer covers all traffic types; message 1 is queued on its handler, and its start
        // time is stamped before speedListener is attached.
        TrafficSpeedMeasurer trafficSpeedMeasurer2 = new TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL);
        this.trafficSpeedMeasurer = trafficSpeedMeasurer2;
        trafficSpeedMeasurer2.handler.sendEmptyMessage(1);
        trafficSpeedMeasurer2.lastTimeReading = SystemClock.elapsedRealtime();
        TrafficSpeedMeasurer trafficSpeedMeasurer3 = this.trafficSpeedMeasurer;
        if (trafficSpeedMeasurer3 != null) {
            trafficSpeedMeasurer3.listener = this.speedListener;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mTrafficSpeedMeasurer");
            throw null;
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the setup from onCreate: removes a pending message 1, quits the measurer, resets
        // its byte readings to -1, and detaches the listener so no later callback touches this
        // activity's views. If the measurer was never created, this throws before super.onDestroy.
        TrafficSpeedMeasurer trafficSpeedMeasurer2 = this.trafficSpeedMeasurer;
        if (trafficSpeedMeasurer2 != null) {
            trafficSpeedMeasurer2.handler.removeMessages(1);
            trafficSpeedMeasurer2.quit();
            trafficSpeedMeasurer2.lastRxBytes = -1;
            trafficSpeedMeasurer2.lastTxBytes = -1;
            TrafficSpeedMeasurer trafficSpeedMeasurer3 = this.trafficSpeedMeasurer;
            if (trafficSpeedMeasurer3 != null) {
                trafficSpeedMeasurer3.listener = null;
                super.onDestroy();
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mTrafficSpeedMeasurer");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mTrafficSpeedMeasurer");
        throw null;
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.exit) {
            // Exit stops NotificationService as well as closing the activity.
            stopService(new Intent(this, NotificationService.class));
            finish();
        } else if (itemId == R.id.reset) {
            // Reset zeroes the service's shared text and counters, empties history, and clears
            // every key in "myPref", including the saved "up_down" mode. refreshRows then adds 32
            // placeholders and, unless a reset is pending, a "Today" row, and the cap evicts the
            // old rows.
            NotificationService.mobileText = "0 MB";
            NotificationService.wifiText = "0 MB";
            NotificationService.totalText = "0 MB";
            NotificationService.todayDownload = 0.0;
            NotificationService.todayUpload = 0.0;
            NotificationService.todayWifi = 0.0;
            NotificationService.todayMobile = 0.0;
            NotificationService.todayTotal = 0.0;
            NotificationService.history.clear();
            getPrefs().edit().clear().apply();
            refreshRows();
        } else if (itemId == R.id.up_down) {
            // The single-choice callback only stores the picked index in intRef; SELECT saves it
            // under "up_down", and CANCEL dismisses without saving. Index 0 is "Upload/Download"
            // and 1 is "Total", which is the default when nothing is stored.
            Ref.IntRef intRef = new Ref.IntRef();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Live Speed Mode");
            String[] strArr = {"Upload/Download", "Total"};
            int current = getPrefs().getInt("up_down", 1);
            intRef.element = current;
            builder.setSingleChoiceItems(strArr, current, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int i) {
                    intRef.element = i;
                }
            }).setPositiveButton("SELECT", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    MainActivity.this.getPrefs().edit().putInt("up_down", intRef.element).apply();
                }
            }).setNegativeButton("CANCEL", DismissListener.INSTANCE).create().show();
        }
        // Every item, including one this code doesn't recognize, is reported as handled.
        return true;
    }

    /**
     * The first call runs PrefsInitializer; later calls return the same SharedPreferences
     * instance.
     */
    public final SharedPreferences getPrefs() {
        return this.prefs.getValue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menus, menu);
        return true;
    }
}
