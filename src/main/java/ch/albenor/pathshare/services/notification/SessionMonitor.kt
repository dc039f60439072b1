/*
 * Runs the session's notifications over its lifetime. start stamps the start time, refreshes the
 * progress notification once per second through a Handler and schedules an alarm for expiresAt;
 * stop undoes all three. stop must follow start, because cancelling the alarm needs the intent
 * that start created.
 */
package ch.albenor.pathshare.services.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import ch.albenor.pathshare.services.ExpiryAlarmReceiver
import ch.albenor.pathshare.session.SessionManager
import java.util.Date

class SessionMonitor(private val context: Context) {
    val session = SessionManager.getInstance()
    val notificationHelper = NotificationHelper(context, session)
    /**
     * Handler() binds to the looper of the thread that builds the monitor, so the ticks run on
     * that thread.
     */
    private var handler = Handler()
    private var alarmIntent: PendingIntent? = null

    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            this@SessionMonitor.updateNotification()
            // Posts itself again, so updates repeat every 1000 ms until stop removes the callback.
            handler.postDelayed(this, 1000)
        }
    }

    private fun scheduleAlarm() {
        val intent = Intent(context, ExpiryAlarmReceiver::class.java)
        // Kept so that cancelAlarm can pass the same PendingIntent.
        alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact avoids the batching that set applies from KitKat on. RTC uses wall-clock
            // time and does not wake the device.
            alarmManager.setExact(AlarmManager.RTC, session.expiresAt!!.time, alarmIntent!!)
        } else {
        alarmManager.set(AlarmManager.RTC, session.expiresAt!!.time, alarmIntent!!)
        }
    }

    private fun cancelAlarm() {
        alarmManager.cancel(alarmIntent!!)
    }

    private fun updateNotification() {
        notificationHelper.showProgressNotification()
    }

    fun showExpired() {
        notificationHelper.showExpiredNotification()
    }

    fun start() {
        // Set before the first update, because computeProgress reads startedAt.
        session.startedAt = Date()
        updateNotification()
        tickRunnable.run()
        scheduleAlarm()
    }

    fun stop() {
        handler.removeCallbacks(tickRunnable)
        notificationHelper.cancelAll()
        cancelAlarm()
    }
}
