/*
 * Runs the session screen. On create it reloads the current user and acts on the "session_token"
 * intent extra: it resumes the stored session, queues a different token and asks the user, or
 * fetches and joins. On start it fetches the session and connects Pusher, and on stop it
 * disconnects. On resume and on each Marker event it rechecks the location providers and whether
 * the host can be reached. The read-only properties pass through to the SessionManager singleton,
 * which the requests, the invitation parser and the PusherManager all share. Leaving a session
 * removes its token from SessionTokenStack and joins the next queued token, or closes the view
 * when none is left.
 */
package ch.albenor.pathshare.presenters

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.widget.Toast

import ch.albenor.pathshare.Application
import ch.albenor.pathshare.R
import ch.albenor.pathshare.helpers.AppConfig
import ch.albenor.pathshare.helpers.ConnectivityCheck
import ch.albenor.pathshare.helpers.PusherManager
import ch.albenor.pathshare.helpers.SessionTokenStack
import ch.albenor.pathshare.services.InvitationParser
import ch.albenor.pathshare.services.SessionApi
import ch.albenor.pathshare.services.notification.SessionMonitor
import ch.albenor.pathshare.session.CurrentUser
import ch.albenor.pathshare.session.MapState
import ch.albenor.pathshare.session.SessionManager
import ch.albenor.pathshare.view.ResultView
import ch.albenor.pathshare.wrappers.Marker

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class SessionPresenter(view: ResultView,
                       activityIntent: Intent) : BasePresenter<ResultView>(view) {
    private var pusherManager: PusherManager? = null
    private val sessionIntent = activityIntent
    private val sessionStore = SessionManager.getInstance()
    private val sessionRequests = SessionApi(sessionStore)
    private val invitationParser = InvitationParser(sessionStore)
    /**
     * Resolved on first use in checkLocationProviders, not while the presenter is being
     * constructed.
     */
    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * Read from the application's appService on every access instead of being cached.
     */
    private val sessionMonitor: SessionMonitor
        get() = application.appService.sessionMonitor

    val participantsTitle: String
        get() = sessionStore.getParticipantsTitle()
    val sessionName: String
        get() = sessionStore.sessionTitle
    val remainingTimeText: String?
        get() = sessionStore.remainingTimeText
    val millisRemaining: Long?
        get() = sessionStore.millisRemaining
    val mapState: MapState
        get() = sessionStore.mapState
    val shareMessage: String
        get() = sessionStore.shareMessage

    override fun getIntent(): Intent = sessionIntent

    override fun getScreenName(): String = "Session"

    override fun onCreate() {
        super.onCreate()
        reloadCurrentUser()
        handleIntentToken()
    }

    override fun onResume() {
        super.onResume()
        sessionMonitor.notificationHelper.clearMessages()
        checkLocationProviders()
        sessionStore.notifyUpdated()
    }

    override fun onStart() {
        super.onStart()
        // With no stored token there is nothing to fetch, so the screen tells the user the session
        // expired and closes.
        if (!sessionStore.hasSessionToken()) {
            Toast.makeText(application, R.string.session_expired, Toast.LENGTH_LONG).show()
            view.close()
        } else {
            // A successful fetch connects Pusher and starts the countdown. IgnoreRejoinError drops
            // any failure, so the screen stays open with the state already stored and Pusher stays
            // disconnected.
            sessionRequests.fetch(Response.Listener {
                connectPusher()
                view.startCountDown()
            }, IgnoreRejoinError)
        }
    }

    override fun onStop() {
        super.onStop()
        disconnectPusher()
    }

    /**
     * A location-provider or connectivity broadcast (StatusUpdateReceiver, default bus) re-runs the
     * location and network check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Marker) {
        checkLocationProviders()
    }

    fun getParticipant(userToken: String) = sessionStore.getParticipant(userToken)

    fun getParticipants() = sessionStore.getParticipants()

    /**
     * Clears the shared session store before closing, so the next screen that reads SessionManager
     * sees no session.
     */
    private fun resetSession() {
        sessionStore.clearSession()
        view.close()
    }

    private fun reloadCurrentUser() =
            CurrentUser.getInstance().reload()

    /**
     * On success it shows a toast, connects Pusher and requests location sharing. On failure it
     * shows the error and then resets the session, which closes the view.
     */
    private fun joinSession() =
            sessionRequests.join(
                    Response.Listener {
                        Toast.makeText(Application.getInstance(),
                                R.string.session_joined,
                                Toast.LENGTH_SHORT).show()
                        connectPusher()
                        shareLocation()
                    },
                    Response.ErrorListener {
                        showError(it)
                        resetSession()
                    })

    /**
     * Builds a one-off GoogleApiClient to check whether the device settings allow high-accuracy
     * location. The client is disconnected in the result callback.
     */
    private fun requestLocationSettings() {
        val applicationContext = application.applicationContext
        val googleApiClient = GoogleApiClient.Builder(applicationContext)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()
        val locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        val result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient,
                        builder.build())
        result.setResultCallback({ locationSettingsResult ->
            googleApiClient.disconnect()
            val status = locationSettingsResult.status
            // Only RESOLUTION_REQUIRED reaches the view. Success and every other status code leave
            // the view untouched.
            when (status.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    view.showStatus(status)
                }
            }
        })
    }

    private fun checkLocationProviders() {
        // Location counts as enabled if either the GPS provider or the network provider is on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            view.showLocationEnabled()
        } else {
            view.showLocationDisabled()
        }
        // Each call starts a new reachability check against the configured host on port 443. When
        // the host is reachable, the session is refreshed before the view shows that the network
        // is available.
        ConnectivityCheck(context, AppConfig.INSTANCE.host, 443,
                object : ConnectivityCheck.Callback {
                    override fun onReachable() {
                        sessionRequests.refresh()
                        view.showNetworkAvailable()
                    }

                    override fun onUnreachable() {
                        view.showNetworkUnavailable()
                    }
                }).execute()
    }

    /**
     * Stored short token "abc" with extra "abc": sharing resumes and the session is refreshed.
     * Stored "abc" with extra "xyz": "xyz" is pushed onto SessionTokenStack and the user is asked
     * to join. With no stored token, a non-null extra is fetched and joined, and a null extra does
     * nothing.
     */
    private fun handleIntentToken() {
        val sessionShortToken = getIntent().getStringExtra("session_token")
        when {
            sessionStore.hasSessionToken() -> {
                when (sessionStore.shortToken) {
                    sessionShortToken -> {
                        startLocationSharing()
                        sessionStore.notifyUpdated()
                        sessionRequests.refresh()
                    }
                    else -> {
                        SessionTokenStack.INSTANCE.push(sessionShortToken)
                        showJoinPrompt()
                    }
                }
            }
            sessionShortToken != null -> joinWithToken(sessionShortToken)
        }
    }

    private fun showError(error: VolleyError) {
        var message = R.string.general_error_connection
        // Only a 400 whose JSON body has error_code "too_many_users" gets its own message; every
        // other failure, a 400 body that is not JSON or lacks error_code included, shows the
        // generic connection error.
        if (error.networkResponse?.statusCode == 400) {
            val jsonString = String(error.networkResponse.data, Charsets.UTF_8)
            val errorField = try { JSONObject(jsonString).optString("error_code") } catch (e: JSONException) { null }
            if (errorField == "too_many_users") {
                message = R.string.session_error_too_many_users
            }
        }
        Toast.makeText(
                Application.getInstance(),
                message,
                Toast.LENGTH_LONG).show()
    }

    private fun showJoinPrompt() {
        view.askToJoinNewSession()
    }

    private fun startLocationSharing() {
        requestLocationSettings()
        application.appService.start()
    }

    private fun connectPusher() {
        // Each call builds a new PusherManager; the one it replaces is disconnected first.
        disconnectPusher()
        pusherManager = PusherManager(sessionRequests, invitationParser)
        pusherManager?.connect()
    }

    private fun stopLocationService() {
        application.appService.stop()
    }

    private fun disconnectPusher() {
        pusherManager?.disconnect()
    }

    /**
     * The token is written to the shared store before the fetch. Any fetch error clears the
     * session and closes the view.
     */
    private fun joinWithToken(token: String) {
        sessionStore.token = token
        sessionRequests.fetch(
                Response.Listener {
                    // Only false continues the join. Any other value takes the expired branch.
                    when (sessionStore.isExpired) {
                        false -> {
                            joinSession()
                            // Sharing starts right after the join request is sent, without waiting
                            // for its response.
                            startLocationSharing()
                            view.startCountDown()
                        }
                        else -> {
                            Toast.makeText(application, R.string.session_expired, Toast.LENGTH_LONG)
                                    .show()
                            resetSession()
                        }
                    }
                },
                Response.ErrorListener {
                    resetSession()
                })
    }

    /**
     * Everything here runs only when the leave request succeeds. IgnoreLeaveError drops failures,
     * so the session stays stored and the view stays open.
     */
    fun leaveSession() = sessionRequests.leave(
            Response.Listener {
                // Read before clearSession, which wipes the stored session.
                val shortToken = sessionStore.shortToken!!
                SessionTokenStack.INSTANCE.remove(shortToken)
                // Disconnected while the left session is still stored, so its channel is unsubscribed.
                disconnectPusher()
                sessionStore.clearSession()
                Toast.makeText(Application.getInstance(),
                        R.string.session_left,
                        Toast.LENGTH_SHORT).show()
                stopLocationService()

                // The left token was removed first, so peek cannot return it, and the next queued
                // session is joined instead.
                val nextToken = SessionTokenStack.INSTANCE.peek()
                when (nextToken) {
                    null -> view.close()
                    else -> joinWithToken(nextToken)
                }
            }, IgnoreLeaveError)

    /**
     * A successful start shows a toast. Errors are dropped without telling the user.
     */
    fun shareLocation() = sessionRequests.startSharing(StartSharingListener, IgnoreStartSharingError)

    fun stopSharing() = sessionRequests.stopSharing(StopSharingListener, IgnoreStopSharingError)

    /**
     * These listeners are stateless singleton objects, so one instance serves every request.
     */
    private object IgnoreLeaveError : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // Doesn't matter
        }
    }

    private object IgnoreRejoinError : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // Doesn't matter
        }
    }


    /**
     * Receives the response body as a String but does not use it, and only shows the toast.
     */
    private object StartSharingListener : Response.Listener<String> {
        override fun onResponse(response: String) {
            Toast.makeText(Application.getInstance(),
                    R.string.session_sharing_location_started,
                    Toast.LENGTH_LONG).show()
        }

    }

    private object StopSharingListener : Response.Listener<String> {
        override fun onResponse(response: String) {
            Toast.makeText(Application.getInstance(),
                    R.string.session_sharing_location_stopped,
                    Toast.LENGTH_LONG).show()
        }
    }

    private object IgnoreStartSharingError : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // Doesn't matter
        }
    }

    private object IgnoreStopSharingError : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // Doesn't matter
        }
    }
}
