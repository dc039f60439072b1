/*
 * Handles the expiry alarm intent. It stops the app service, shows the expired notice through the
 * session monitor, removes the session's short token from SessionTokenStack and ends the session
 * in SessionManager.
 */
package ch.albenor.pathshare.services

import android.app.IntentService
import android.content.Intent
import android.util.Log

import ch.albenor.pathshare.Application
import ch.albenor.pathshare.helpers.SessionTokenStack
import ch.albenor.pathshare.session.SessionManager

class ExpiryAlarmReceiver : IntentService("ExpiryAlarmReceiver") {

    private val services: LocationService
        get() = (application as Application).appService

    val sessionStore: SessionManager
        get() = SessionManager.getInstance()

    override fun onHandleIntent(intent: Intent?) {
        Log.d("Expiry Alarm Receiver", "Received")
        services.stop()
        services.sessionMonitor.showExpired()

        // With no stored short token, the stack is left untouched.
        sessionStore.shortToken?.let {
            SessionTokenStack.INSTANCE.remove(it)
        }
        sessionStore.endSession()
    }
}
