/*
 * Base class for push payload handlers. init supplies the context, key and data, and handle and
 * logPayload can only run after it, because data and notificationKey are lateinit.
 */
package ch.albenor.pathshare.services.push

import android.content.Context
import android.text.TextUtils
import android.util.Log

abstract class NotificationDataHandler {
    protected lateinit var data: Map<String, String>
    var context: Context? = null
        private set
    lateinit var notificationKey: String

    abstract fun handle()

    protected fun getNotificationArgs(): Array<String> {
        if (!data.keys.contains("notification_args")) {
            return arrayOf()
        }

        // For ["a","b"], stripping gives a,b and the split yields a and b. For [] an empty string
        // is left, and dropLastWhile removes its single empty piece. Commas inside a value also
        // split it.
        val argsString = data.getValue("notification_args")
                .replace("[", "")
                .replace("]", "")
                .replace("\"", "")

        return argsString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    fun logPayload(): NotificationDataHandler {
        Log.d("Notification", "$notificationKey: ${TextUtils.join(", ", getNotificationArgs())}")
        // Returns itself so that a call can be chained, as in logPayload().handle().
        return this
    }

    fun init(context: Context, notificationKey: String, data: Map<String, String>) {
        this.context = context
        this.notificationKey = notificationKey
        this.data = data
    }
}
