/*
 * Runs as a foreground service that turns each traffic measurement into running daily totals and a
 * live status-bar notification. onCreate sets up a silent notification channel, seeds the mobile
 * counter baseline, starts the TrafficSpeedMeasurer and restores the history and today's totals
 * from SharedPreferences. The measurer then calls speedListener, which rolls the day over, splits
 * traffic into mobile or WiFi, saves the totals and calls showNotification. Totals, display texts
 * and the 32-day history live in the companion object, so every instance shares them and other
 * classes can read them.
 */
package net.melnovio.meter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import app.meter.util.Speed
import app.meter.util.SpeedUtils
import app.meter.util.TrafficSpeedListener
import app.meter.util.TrafficSpeedMeasurer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue

class NotificationService : Service() {

    private lateinit var mTrafficSpeedMeasurer: TrafficSpeedMeasurer
    /**
     * Lazy because getSharedPreferences needs the attached base context, which a Service only has
     * once onCreate runs, not at construction.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("myPref", Context.MODE_PRIVATE)
    }
    private var lastTrafficBytes: Long = 0 // Last seen mobile traffic bytes

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O; sound is cleared because the
        // notification is reposted on every measurement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Channel 1"
            val description = "This is Channel 1"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("channel1", name, importance).apply {
                setDescription(description)
                setShowBadge(false)
                setSound(null, null)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        // The baseline is seeded only when mobile is up; otherwise it stays 0 and the listener
        // adopts the first mobile reading as the baseline.
        if (isMobileConnected()) {
            lastMobileTotal = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()
            lastTrafficBytes = lastMobileTotal // Set lastTrafficBytes to the current mobile traffic bytes
        }

        // Posts message 1 to the measurer's handler; onDestroy removes that same message before
        // quitting.
        mTrafficSpeedMeasurer = TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL).apply {
            handler.sendEmptyMessage(1)
            lastTimeReading = SystemClock.elapsedRealtime()
        }
        mTrafficSpeedMeasurer.listener = speedListener

        // TypeToken keeps the generic Queue<Speed> type, which erasure would otherwise hide from
        // Gson.
        val historyType = object : TypeToken<Queue<Speed>>() {}.type
        val todayType = object : TypeToken<Speed>() {}.type
        val arrayListJson = prefs.getString("arrayList", null)
        val todayJson = prefs.getString("today", null)
        if (arrayListJson != null)
            history = Gson().fromJson(arrayListJson, historyType)
        // Values were saved as Double.toString() strings; if one fails to convert, the catch stops
        // the remaining assignments and leaves the earlier ones set.
        if (todayJson != null) {
            val todaySpeed = Gson().fromJson<Speed>(todayJson, todayType)
            try {
                todayDownload = todaySpeed.download.toDouble()
                todayUpload = todaySpeed.upload.toDouble()
                todayMobile = todaySpeed.mobile.toDouble()
                todayWifi = todaySpeed.wifi.toDouble()
                todayTotal = todaySpeed.total.toDouble()
            } catch (e: Exception) {}
        }
    }

    private fun isMobileConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (networkInfo != null)
            return networkInfo.isConnected
        return false
    }

    override fun onDestroy() {
        // Pending message 1 is dropped before quit, and the listener is cleared so no further
        // ticks reach this destroyed service.
        mTrafficSpeedMeasurer.handler.removeMessages(1)
        mTrafficSpeedMeasurer.quit()
        mTrafficSpeedMeasurer.lastRxBytes = -1
        mTrafficSpeedMeasurer.lastTxBytes = -1
        mTrafficSpeedMeasurer.listener = null
        super.onDestroy()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * Returning null means clients can start the service but cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private val speedListener = object : TrafficSpeedListener {
        // Runs once per measurement with the download and upload amounts for that interval.
        override fun onTrafficSpeedMeasured(download: Double, upload: Double) {
            val total = download + upload
            val today = DateFormat.getDateInstance().format(Date())

            val editor = prefs.edit()

            // Detect the change of day, clear today stats, and save data
            if (previousDay != today) {
                // Snapshot of the mobile counter at the moment the day changes.
                val currentTotal = (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes())
                lastMobileTotal = currentTotal

                // Archives yesterday's formatted texts, not the raw doubles; when the 33rd entry
                // is added, the oldest entry at the head is removed, so at most 32 days are kept.
                history.add(Speed(previousDay, downloadText, uploadText, mobileText, wifiText, totalText))
                if (history.size > 32) {
                    history.remove()
                }
                // Only the history is written on a day change; "today" is saved again on the next
                // tick.
                editor.putString("arrayList", Gson().toJson(history)).apply()

                previousDay = today

                // Clear today's stats
                downloadText = "0 MB"
                uploadText = "0 MB"
                mobileText = "0 MB"
                wifiText = "0 MB"
                totalText = "0 MB"
                todayDownload = 0.0
                todayUpload = 0.0
                todayWifi = 0.0
                todayMobile = 0.0
                todayTotal = 0.0
                // dayReset is only set here, never cleared in this class.
                dayReset = true
            } else {
                // Saved before this tick's amounts are added below, so the stored totals lag one
                // tick behind the in-memory ones.
                editor.putString("today", Gson().toJson(Speed("Today", todayDownload.toString(), todayUpload.toString(),
                    todayMobile.toString(), todayWifi.toString(), todayTotal.toString())))
                editor.apply()
            }

            // Defaults to the measured total; the mobile branch replaces it with the counter
            // delta.
            var currentRx = total

            if (isMobileConnected()) {
                // Example: baseline 5,000,000 and counter 5,300,000 give currentRx 300,000, which
                // is added to todayMobile.
                val mobileRx = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()
                if (mobileRx >= lastTrafficBytes) {
                    if (lastTrafficBytes == 0L) {
                        lastTrafficBytes = mobileRx
                    }
                    // The first mobile sample after a zero baseline becomes the baseline, so it
                    // contributes 0 rather than the whole counter since boot. When the counter
                    // drops below the baseline, this tick adds nothing to todayMobile,
                    // currentRx keeps the measured total and the baseline drops to the counter.
                    currentRx = ((mobileRx - lastTrafficBytes) * 1.0)
                    lastTrafficBytes = mobileRx
                    todayMobile += currentRx
                } else {
                    lastTrafficBytes = mobileRx
                }
            } else {
                // On WiFi the measured total counts as WiFi traffic; with neither network
                // connected, only todayTotal, todayDownload and todayUpload grow.
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (networkInfo != null)
                    if (networkInfo.isConnected)
                        todayWifi += currentRx
            }
            todayTotal += currentRx
            todayDownload += download
            todayUpload += upload
            downloadText = SpeedUtils.formatSize(todayDownload)
            uploadText = SpeedUtils.formatSize(todayUpload)
            mobileText = SpeedUtils.formatSize(todayMobile)
            wifiText = SpeedUtils.formatSize(todayWifi)
            totalText = SpeedUtils.formatSize(todayTotal)

            // Number drawn in the status bar icon; the unit goes to SpeedUtils.unit
            val speed = when {
                // Example: 300,000 bytes is under 1,048,576, so it shows "292" KB/s; 5,500,000
                // bytes gives "5.2" MB/s; anything under 1024 shows "0".
                currentRx < 1024 -> {
                    SpeedUtils.unit = "KB/s"
                    String.format(Locale.getDefault(), "%d", 0)
                }
                currentRx < 1024 * 1024 -> {
                    SpeedUtils.unit = "KB/s"
                    String.format(Locale.getDefault(), "%d", (currentRx / 1024).toLong())
                }
                currentRx < 1024 * 1024 * 1024 -> {
                    SpeedUtils.unit = "MB/s"
                    String.format(Locale.getDefault(), "%.1f", currentRx / (1024 * 1024))
                }
                else -> {
                    SpeedUtils.unit = "GB/s"
                    String.format(Locale.getDefault(), "%.2f", currentRx / (1024 * 1024 * 1024))
                }
            }

            // Mode 0 shows upload and download separately; any other value, including the default
            // 1, shows the combined currentRx.
            val upDownMode = prefs.getInt("up_down", 1)
            val subText = "Mobile : " + mobileText + "    WiFi : " + wifiText
            val title = if (upDownMode == 0) "Up : " + SpeedUtils.formatSpeed(upload) + "    Down : " + SpeedUtils.formatSpeed(download)
            else "Speed : " + SpeedUtils.formatSpeed(currentRx)

            showNotification(this@NotificationService, title, subText, speed)
        }
    }

    companion object {
        private var downloadText = "0 MB"
        private var uploadText = "0 MB"
        @JvmField var mobileText = "0 MB"
        @JvmField var wifiText = "0 MB"
        @JvmField var totalText = "0 MB"
        @JvmField var dayReset = false
        @JvmField var todayDownload = 0.0
        @JvmField var todayUpload = 0.0
        @JvmField var todayMobile = 0.0
        @JvmField var todayWifi = 0.0
        @JvmField var todayTotal = 0.0
        private var lastMobileTotal = 0L // Store total mobile traffic bytes
        @JvmField var history: Queue<Speed> = LinkedList()
        private var previousDay = DateFormat.getDateInstance().format(Date())

        /**
         * Draws num and the current SpeedUtils.unit into a 96x96 icon, adjusting text and size so
         * the reading fits, then reposts the foreground notification.
         */
        fun showNotification(service: NotificationService, title: String, subText: String, num: String) {
            var format = SpeedUtils.unit

            val numPaint = Paint()
            numPaint.color = Color.WHITE
            numPaint.isAntiAlias = true
            numPaint.textSize = 68f
            numPaint.textAlign = Paint.Align.CENTER
            numPaint.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

            val form = Paint()
            form.color = Color.WHITE
            form.isAntiAlias = true
            form.textSize = 45f
            form.textAlign = Paint.Align.CENTER
            form.typeface = Typeface.DEFAULT_BOLD

            val icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(icon)
            // CLEAR mode wipes the bitmap to transparent, so only the white text is visible in the
            // icon.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR)

            var nums = num
            var value = 0
            try {
                // Parses with the same default locale that formatted the string, then truncates:
                // "5.2" gives 5. A parse failure leaves value at 0.
                value = NumberFormat.getInstance(Locale.getDefault()).parse(nums).toInt()
            } catch (e: ParseException) {
            }
            // Readings of 1000 to 1024 are drawn as "1.0" of the next unit, keeping the text to
            // three characters; e.g. "1010" KB/s becomes "1.0" MB/s, and MB/s becomes GB/s.
            if (value in 1000..1024) {
                format = if (format == "KB/s") "MB/s" else "GB/s"
                nums = "1.0"
            } else {
                // From 100 MB/s the decimal is dropped ("256.7" becomes "256"); from 10 to 99 the
                // number is drawn smaller; the unit label is always smaller for MB/s.
                if (format == "MB/s") {
                    when {
                        value >= 100 -> {
                            nums = value.toString()
                        }
                        value >= 10 -> {
                            numPaint.textSize = 56f
                        }
                    }
                    form.textSize = 40f
                } else if (format == "GB/s") {
                    if (value >= 10)
                        nums = value.toString()
                    else
                        numPaint.textSize = 56f
                }
            }

            // Both lines are centred at x 48, the icon's midpoint, with the number above and the
            // unit near the bottom edge.
            canvas.drawText(nums, 48f, 50f, numPaint)
            canvas.drawText(format, 48f, 95f, form)

            // The channel id must match the one created in onCreate.
            val notBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(service, "channel1")
            } else {
                Notification.Builder(service)
            }
            // Tapping the notification opens MainActivity.
            val resultIntent = Intent(service.applicationContext, MainActivity::class.java)
            val resultPendingIntent = PendingIntent.getActivity(
                service.applicationContext,
                0,
                resultIntent,
                0
            )

            // Ongoing with no timestamp, so it stays in place and looks the same on every refresh.
            val notification = notBuilder
                .setContentTitle(title)
                .setSmallIcon(Icon.createWithBitmap(icon))
                .setContentText(subText)
                .setContentIntent(resultPendingIntent)
                .setSound(null)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true) // Set this notification as ongoing
                .build()
            // Reusing id 1 replaces the previous notification instead of stacking a new one on
            // each tick.
            service.startForeground(1, notification)
        }
    }
}
