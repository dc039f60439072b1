/*
 * Builds and posts the notifications for one session: an ongoing progress notification, a message
 * notification that gathers incoming texts, and an expiry notice. Two builders are created once
 * and reused, so settings from earlier calls stay on them unless a later call overwrites them. The
 * progress and expiry notices share the id session.version, so the expiry notice replaces the
 * progress one, while messages use session.version + 1. Every post and cancel needs
 * session.version to be set.
 */
package ch.albenor.pathshare.services.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import ch.albenor.pathshare.R
import ch.albenor.pathshare.session.SessionManager
import ch.albenor.pathshare.ui.activities.HomeActivity
import ch.albenor.pathshare.ui.activities.SessionActivity
import kotlin.math.roundToInt

class NotificationHelper(private val context: Context, private val session: SessionManager) {
    private val baseBuilder: NotificationCompat.Builder
    private val progressBuilder: NotificationCompat.Builder
    /**
     * Holds messages received since the last clearMessages; each new one is appended and the whole
     * list is shown again, so the list only grows until it is cleared.
     */
    private val messages = ArrayList<String>()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Used by both the message and the expiry notices, so the sound and auto-cancel set here
        // apply to both.
        baseBuilder = NotificationCompat.Builder(context, "base_id").apply {
            setSmallIcon(R.drawable.ic_stat_logo)
            setPriority(3)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            setAutoCancel(true)
            setStyle(null)
        }

        // Ongoing, so the user can't swipe it away, and alerts only once, so the repeated updates
        // stay silent.
        progressBuilder = NotificationCompat.Builder(context, "progress_id").apply {
            setSmallIcon(R.drawable.ic_stat_logo)
            setPriority(4)
            setOngoing(true)
            setOnlyAlertOnce(true)
        }
    }

    private fun addMessage(message: String) {
        messages.add(message)
    }

    /**
     * The title is the app name, followed by ": " and the session name when one is set.
     */
    private fun buildTitle(): String {
        var title = context.getString(R.string.app_name)

        if (session.name != null) {
            title += ": ${session.name}"
        }
        return title
    }

    // Share of the session's duration that has already passed, in percent
    private fun computeProgress(): Int {
        // For a session with 60000 ms between start and expiry and 15000 ms remaining, total is
        // 60000 and the result is (45000 / 60000) * 100 = 75. Both dates must be set, and
        // expiresAt must differ from startedAt.
        val total = session.expiresAt!!.time - session.startedAt!!.time
        return (((total - session.millisRemaining) / total.toFloat()) * 100).roundToInt()
    }

    private fun configureChannel(builder: NotificationCompat.Builder, channel: String) {
        // Channels exist only from Android O. Below it the method returns early and the builder
        // gets no channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // Creating a channel with an existing id updates its name, so each post sets the channel
        // label to the current title.
        val notificationChannel = NotificationChannel(channel, buildTitle(), NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(notificationChannel)
        builder.setChannelId(channel)
    }

    private fun createHomePendingIntent(): PendingIntent {
        val homeIntent = Intent(context, HomeActivity::class.java)
        // Opens HomeActivity in a new task stack that holds only that activity.
        return TaskStackBuilder.create(context)
                .addNextIntent(homeIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createSessionPendingIntent(): PendingIntent {
        val intent = Intent(context, SessionActivity::class.java)
        intent.putExtra("session_token", session.shortToken)

        // The request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and replace its token
        // extra with the current shortToken. The parent stack makes Back lead to SessionActivity's
        // declared parent.
        return TaskStackBuilder.create(context)
                .addParentStack(SessionActivity::class.java)
                .addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun cancelProgressNotification() {
        // The progress and expiry notices share this id, so this call removes whichever of them is
        // showing.
        notificationManager.cancel(session.version!!)
    }

    private fun updateMessageContent(builder: NotificationCompat.Builder) {
        // With no messages, the builder is left as it was.
        when {
            // Several messages become inbox lines under a count summary such as "3 Updates".
            messages.size > 1 -> {
                val style = NotificationCompat.InboxStyle()
                messages.forEach { style.addLine(it) }

                builder.setContentText("${messages.size} Updates")
                builder.setStyle(style)
            }
            messages.size == 1 -> {
                // Removes an inbox style left from an earlier multi-message state so that the
                // single text shows.
                builder.setStyle(null)
                builder.setContentText(messages[0])
            }
        }
    }

    fun clearMessages() {
        messages.clear()
        // The message notification id, one above the progress id.
        notificationManager.cancel(session.version!! + 1)
    }

    fun cancelAll() {
        cancelProgressNotification()
        clearMessages()
    }

    fun showExpiredNotification() {
        baseBuilder.apply {
            setTicker(buildTitle())
            setContentTitle(buildTitle())
            setContentIntent(createHomePendingIntent())
            // Drops an inbox style left from earlier messages, so the expiry text shows.
            setStyle(null)
            setContentText(context.getString(R.string.session_expire_notification))
            // The pattern alternates wait and vibrate durations in milliseconds, starting with a
            // wait.
            setVibrate(longArrayOf(300, 300, 300, 300))
        }

        // Uses the progress channel and the progress id, so this notice replaces the ongoing
        // progress notification. It is not ongoing, because only progressBuilder sets that flag.
        configureChannel(baseBuilder, "progress_id")
        notificationManager.notify(session.version!!, baseBuilder.build())
    }

    fun showMessageNotification(message: String, vibratePattern: LongArray) {
        // The message is stored before the content is rebuilt, so it is included in the count.
        addMessage(message)
        baseBuilder.apply {
            setTicker(buildTitle())
            setContentTitle(buildTitle())
            setContentIntent(createSessionPendingIntent())
            setVibrate(vibratePattern)
        }

        updateMessageContent(baseBuilder)
        configureChannel(baseBuilder, "base_id")
        notificationManager.notify(session.version!!+ 1, baseBuilder.build())
    }

    fun showProgressNotification() {
        progressBuilder.apply {
            setTicker(buildTitle())
            setContentTitle(buildTitle())
            setContentIntent(createSessionPendingIntent())
            setContentText(session.remainingTimeText)
            setWhen(session.expiresAt!!.time)
            // A determinate bar out of 100, filled by the elapsed share.
            setProgress(100, computeProgress(), false)
        }

        configureChannel(progressBuilder, "progress_id")
        notificationManager.notify(session.version!!, progressBuilder.build())
    }
}
