/*
 * Runs the map screen of an active session: it shows participant markers, a destination and a
 * countdown, and wires the user's map toggles to a shared MapState. SessionPresenter, built in
 * createPresenter, drives the screen through the ResultView callbacks and supplies participants,
 * names and times. EventBus events arrive on the main thread only between onStart and onStop, and
 * they refresh the title, the drawer list and the markers. MapController owns the map and camera,
 * while follow-all, follow-me and satellite flags live in MapState so a Signal event can re-apply
 * them. onCreate must run initViews before anything touches mapHelper or mapState.
 */
package ch.albenor.pathshare.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.ShareActionProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout

import ch.albenor.pathshare.Application
import ch.albenor.pathshare.R
import ch.albenor.pathshare.helpers.PermissionHelper
import ch.albenor.pathshare.helpers.SessionTokenStack
import ch.albenor.pathshare.session.ui.MapController
import ch.albenor.pathshare.session.ui.SnackbarController
import ch.albenor.pathshare.view.ResultView
import ch.albenor.pathshare.presenters.SessionPresenter
import ch.albenor.pathshare.session.CurrentUser
import ch.albenor.pathshare.session.MapState
import ch.albenor.pathshare.wrappers.LocationHolder
import ch.albenor.pathshare.wrappers.Ping
import ch.albenor.pathshare.wrappers.Signal
import ch.albenor.pathshare.wrappers.ValueHolderFirst
import ch.albenor.pathshare.wrappers.ValueHolderSecond
import ch.albenor.pathshare.wrappers.Notice
import ch.albenor.pathshare.ui.fragments.CustomMapFragment
import ch.albenor.pathshare.ui.fragments.SessionDrawerFragment

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SessionActivity : PresenterActivity<SessionPresenter>(), ResultView,
    SessionDrawerFragment.DrawerCallbacks {

    /**
     * Assigned in initViews, which onCreate calls first; reading it earlier throws
     * UninitializedPropertyAccessException. The same holds for mapState.
     */
    private lateinit var mapHelper: MapController

    /**
     * The presenter's MapState instance, so the toggle flags written here are the ones
     * restoreMapState reads back.
     */
    private lateinit var mapState: MapState

    /**
     * Holds the running timer, so cancelCountDown can stop it from startCountDown and from onStop.
     */
    private var countDownTimer: CountDownTimer? = null

    private var snackbarController: SnackbarController? = null

    private var drawerFragment: SessionDrawerFragment? = null

    private var toggleButtons: View? = null

    private var allLocationsButton: FloatingActionButton? = null

    private var myLocationButton: FloatingActionButton? = null

    private var satelliteButton: FloatingActionButton? = null

    /**
     * Starts false and is set true by the first follow-all update in the ValueHolderSecond
     * handler. No shown code sets it back, so every later update fits the camera with true.
     */
    private var followAllEnabled: Boolean? = false

    /**
     * A Kotlin object is a single stateless instance, so one callback can be given to every dialog
     * that should pop the token stack.
     */
    private object TokenPopper : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            SessionTokenStack.INSTANCE.pop()
        }
    }

    /**
     * Position 0 is skipped and position n maps to participant n-1, so position 3 focuses
     * participants[2]. Both follow modes are cleared first so the next update does not pull the
     * camera away from the chosen user. A participant with no location is ignored.
     */
    override fun onItemSelected(position: Int) {
        if (position > 0) {
            val latestLocation = presenter.getParticipants().get(position - 1).latestLocation
            if (latestLocation != null) {
                resetAllLocationsToggle()
                resetFollowMeToggle()
                mapHelper.focusOn(latestLocation)
            }
        }
    }

    /**
     * Returns null until initViews has run.
     */
    fun getToggleButtons(): View? {
        return toggleButtons
    }

    override fun createPresenter(): SessionPresenter {
        // Passes the launching intent, so the presenter reads its session data from it.
        return SessionPresenter(this, intent)
    }

    private fun initViews() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
        }

        mapHelper = MapController(resources.displayMetrics, presenter)
        mapState = presenter.mapState

        // The map is looked up through the framework fragmentManager, while the drawer below uses
        // supportFragmentManager. Each lookup must match the manager that hosts that fragment, or
        // the cast fails.
        val mapFragment = fragmentManager.findFragmentById(R.id.map) as CustomMapFragment
        mapHelper.requestMap(mapFragment)

        snackbarController = SnackbarController(this)

        drawerFragment = supportFragmentManager.findFragmentById(R.id.session_navigation_drawer) as SessionDrawerFragment?

        drawerFragment?.setUp(R.id.session_navigation_drawer, findViewById<DrawerLayout>(R.id.drawer_layout))

        // These views are looked up after setContentView; the toggle and reset methods dereference
        // the buttons with !!, so they must exist in activity_session.
        toggleButtons = findViewById(R.id.toggle_buttons)
        allLocationsButton = findViewById<FloatingActionButton>(R.id.toggle_all_locations)
        myLocationButton = findViewById<FloatingActionButton>(R.id.toggle_my_location)
        satelliteButton = findViewById<FloatingActionButton>(R.id.toggle_satellite)
    }

    /**
     * Every flag getter must return non-null because of !!. The camera is restored last, after the
     * camera moves made by enableFollowAll (fitCamera) and enableFollowMe (focusOn).
     */
    private fun restoreMapState() {
        if (mapState.getFollowAll()!!) {
            enableFollowAll()
        }
        if (mapState.getFollowMe()!!) {
            enableFollowMe()
        }
        if (mapState.getSatellite()!!) {
            enableSatelliteView()
        }
        mapHelper.restoreCameraPosition()
    }

    /**
     * Clears follow-all in both the button tint and MapState, so the next ValueHolderSecond update
     * no longer fits the camera.
     */
    private fun resetAllLocationsToggle() {
        allLocationsButton!!.setColorFilter(Color.BLACK)
        mapState.setFollowAll(false)
    }

    private fun resetFollowMeToggle() {
        myLocationButton!!.setColorFilter(Color.BLACK)
        mapState.setFollowMe(false)
    }

    private fun resetSatelliteToggle() {
        // If the map is not ready yet, this returns without touching the button or MapState, so
        // satellite stays recorded as on.
        val map = mapHelper.map ?: return
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        satelliteButton!!.setColorFilter(Color.BLACK)
        mapState.setSatellite(false)
    }

    override fun startCountDown() {
        cancelCountDown()
        // millisRemaining must be non-null. It is the total run time in ms, ticking every 1000 ms,
        // so 90000 gives about 90 ticks and then onFinish. Any earlier timer is cancelled first so
        // only one runs.
        val millisRemaining = presenter.millisRemaining!!
        countDownTimer = object : CountDownTimer(millisRemaining, 1000) {
            override fun onTick(l: Long) {
                if (supportActionBar != null) {
                    supportActionBar!!.setSubtitle(presenter.remainingTimeText)
                }
            }

            override fun onFinish() {
                if (supportActionBar != null) {
                    supportActionBar!!.setSubtitle(null)
                }
            }
        }.start()
    }

    /**
     * Cancelling does not null the field; a later cancel on a finished timer is harmless.
     */
    private fun cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }

    override fun showNetworkUnavailable() {
        snackbarController!!.onNetworkDisabled()
    }

    override fun showLocationEnabled() {
        snackbarController!!.onLocationEnabled()
    }

    override fun showLocationDisabled() {
        snackbarController!!.onLocationDisabled()
    }

    override fun showStatus(status: Status) {
        try {
            // Request code 0 is passed for the resolution. A SendIntentException is swallowed, so
            // the user sees nothing if it fails.
            status.startResolutionForResult(this, 0)
        } catch(ignored: IntentSender.SendIntentException) {
            // the resolution could not be started
        }

    }

    override fun askToJoinNewSession() {
        // The callback given to onPositive leaves the session. TokenPopper, given to onNegative, pops
        // SessionTokenStack instead.
        val builder = MaterialDialog.Builder(this)
        builder.title(R.string.session_join_new_title)
        builder.content(R.string.session_join_new_message)
        builder.positiveText(R.string.session_join)
        builder.negativeText(R.string.session_leave_no)
        builder.contentLineSpacing(1.0f)
        builder.onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                presenter.leaveSession()
            }
        })
        builder.onNegative(TokenPopper)
        builder.build().show()
    }

    /**
     * initViews must come before requestLocationPermission, because a fast permission result and
     * events rely on the views and mapHelper being set.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session)
        initViews()
        requestLocationPermission()
    }

    private fun requestLocationPermission() {
        // The request code 1 here must match the case handled in onRequestPermissionsResult.
        PermissionHelper.requestPermission(this, 1, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_fine_location_rationale)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.session, menu)

        // Returning true only when the share item exists means the menu is shown only in that
        // case. The share text is fixed when the menu is created, from presenter.shareMessage at
        // that moment.
        val item = menu.findItem(R.id.session_share)
        if (item != null) {
            val provider = MenuItemCompat.getActionProvider(item) as ShareActionProvider
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, presenter.shareMessage)
            provider.setShareIntent(shareIntent)
            provider.setOnShareTargetSelectedListener(object : ShareActionProvider.OnShareTargetSelectedListener {
                // Only records a tracking event with the chosen target's package; a null intent or
                // component skips tracking. Returning false leaves the share itself to the
                // provider.
                override fun onShareTargetSelected(source: ShareActionProvider, intent: Intent?): Boolean {
                    if (intent != null) {
                        val name = intent.component
                        if (name != null) {
                            if (name.packageName != null) {
                                trackEvent("ui_action", "session_share", name.packageName, null)
                            }
                        }
                    }
                    return false
                }
            })
            return true
        }
        return false
    }

    protected override fun onStart() {
        super.onStart()
        eventBus.register(this)
    }

    /**
     * The countdown is cancelled and events are unsubscribed, so no subtitle or marker updates
     * reach a stopped activity.
     */
    protected override fun onStop() {
        super.onStop()
        cancelCountDown()
        eventBus.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ValueHolderSecond) {
        // Full refresh: title, drawer list, then stale markers are removed before each
        // participant's marker is updated. The destination is updated last from
        // event.session.destination.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(presenter.sessionName)
        }

        drawerFragment!!.refreshList()

        mapHelper.removeStaleMarkers()

        // Iterates over a copy of presenter.getParticipants(), so changes to that list during marker updates
        // cannot disturb the loop.
        for (user in ArrayList(presenter.getParticipants())) {
            mapHelper.updateMarker(user)
        }

        // On the first follow-all update fitCamera(false) is called and followAllEnabled becomes
        // true; every later update calls fitCamera(true).
        if (mapState.getFollowAll()!!) {
            if (followAllEnabled!!) {
                mapHelper.fitCamera(true)
            } else {
                followAllEnabled = true
                mapHelper.fitCamera(false)
            }
        }

        mapHelper.updateDestination(event.session.destination)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Notice) {
        drawerFragment!!.refreshList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LocationHolder) {
        // Only recentres when follow-me is on. The current user's marker is updated either way.
        if (mapState.getFollowMe()!!) {
            mapHelper.focusOn(event.location)
        }
        drawerFragment!!.refreshList()
        mapHelper.updateMarker(CurrentUser.getInstance())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Signal) {
        // Without saved state, setFollowAll(false) still turns follow-all on; the argument is only
        // the fit flag passed to fitCamera.
        if (mapState.hasSavedState()!!) {
            restoreMapState()
        } else {
            setFollowAll(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Ping) {
        // Clears both follow modes but leaves satellite as it is.
        resetAllLocationsToggle()
        resetFollowMeToggle()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ValueHolderFirst) {
        // The application context is used so the toast can outlive this activity, which finishes
        // right after.
        Toast.makeText(Application.getInstance(), R.string.session_expired, Toast.LENGTH_LONG).show()
        finish()
    }

    fun showHelpAndTips(item: MenuItem?) {
        val startIntent = Intent(this, HelpAndTipsActivity::class.java)
        startActivity(startIntent)
    }

    fun showSettings(item: MenuItem?) {
        trackEvent("ui_action", "tap_button", "map.settings", null)
        val startIntent = Intent(this, SettingsActivity::class.java)
        startActivity(startIntent)
    }

    fun openLocationSettings(item: MenuItem?) {
        trackEvent("ui_action", "tap_button", "map.system_settings", null)
        val startIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivity(startIntent)
    }

    /**
     * super is not called, so back never closes the screen directly. Leaving goes through the
     * confirmation dialog and presenter.leaveSession.
     */
    override fun onBackPressed() {
        leave(null)
    }

    /**
     * The MenuItem parameter is unused, which lets onBackPressed call this with null. There is no
     * negative callback, so declining only dismisses the dialog.
     */
    fun leave(item: MenuItem?) {
        trackEvent("ui_action", "tap_button", "map.leave", null)
        val builder = MaterialDialog.Builder(this)
        builder.title(R.string.session_leave_title)
        builder.content(R.string.session_leave_message)
        builder.positiveText(R.string.session_leave_yes)
        builder.negativeText(R.string.session_leave_no)
        builder.contentLineSpacing(1.0f)
        builder.onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                presenter.leaveSession()
            }
        })
        builder.build().show()
    }

    override fun close() {
        finish()
    }

    override fun showNetworkAvailable() {
        snackbarController!!.onNetworkEnabled()
    }

    /**
     * Follow-all and follow-me exclude each other: follow-me is cleared before follow-all is
     * flipped.
     */
    fun toggleFollowAll(item: View) {
        trackEvent("ui_action", "tap_button", "map.toggle_follow_all", null)

        resetFollowMeToggle()

        if (!mapState.getFollowAll()!!) {
            this.enableFollowAll()
        } else {
            resetAllLocationsToggle()
        }
    }

    /**
     * Mirrors toggleFollowAll: follow-all is cleared first, then follow-me is flipped.
     */
    fun toggleFollowMe(item: View) {
        trackEvent("ui_action", "tap_button", "map.toggle_follow_me", null)

        resetAllLocationsToggle()

        if (!mapState.getFollowMe()!!) {
            this.enableFollowMe()
        } else {
            resetFollowMeToggle()
        }
    }

    /**
     * Satellite is independent of both follow modes.
     */
    fun toggleSatellite(item: View) {
        trackEvent("ui_action", "tap_button", "map.toggle_satellite", null)
        if (!mapState.getSatellite()!!) {
            this.enableSatelliteView()
        } else {
            resetSatelliteToggle()
        }
    }

    @SuppressLint("ResourceType")
    fun enableSatelliteView() {
        // Returns early while the map is unset, leaving the button and MapState as they were. The
        // tint comes from a colour resource read as a string and parsed, which is why ResourceType
        // is suppressed.
        val map = mapHelper.map ?: return
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID)
        satelliteButton!!.setColorFilter(Color.parseColor(resources.getString(R.color.pathshare_blue)))
        mapState.setSatellite(true)
    }

    @SuppressLint("ResourceType")
    fun enableFollowMe() {
        myLocationButton!!.setColorFilter(Color.parseColor(resources.getString(R.color.pathshare_blue)))
        // Without a known location only the flag is set. The camera then moves on the next
        // LocationHolder event.
        val latestLocation = CurrentUser.getInstance().latestLocation
        if (latestLocation != null) {
            mapHelper.focusOn(latestLocation)
        }
        mapState.setFollowMe(true)
    }

    private fun enableFollowAll() {
        setFollowAll(true)
    }

    @SuppressLint("ResourceType")
    fun setFollowAll(fit: Boolean?) {
        allLocationsButton!!.setColorFilter(Color.parseColor(resources.getString(R.color.pathshare_blue)))
        mapHelper.fitCamera(fit)
        mapState.setFollowAll(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // An empty grantResults, as when the request is cancelled, counts as a denial. On
                // grant, the location client is started only if it is not already running, so
                // repeated grants do not start it twice.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val locationManager = Application.getInstance()!!.getAppService().getClient()
                    if (!locationManager.isRunning) {
                        locationManager.start()
                    }
                } else {
                    Toast.makeText(this, R.string.permission_access_fine_location_denied, Toast.LENGTH_SHORT).show()
                }
                return
            }
            else -> {
            }
        }
    }

    private fun requestIgnoreBatteryOptimization() {
        // Runs on every onResume, so while the app is not exempt on API level 23 or higher, the
        // system request screen opens again each time the activity resumes. Below that level it
        // does nothing.
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = applicationContext.packageName
            val isIgnoreBatteryOptimizationsNeeded = !powerManager.isIgnoringBatteryOptimizations(packageName)
            if (isIgnoreBatteryOptimizationsNeeded) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName))
                startActivity(intent)
            }
        }
    }

    protected override fun onResume() {
        super.onResume()
        requestIgnoreBatteryOptimization()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera position is kept by mapHelper rather than in outState; restoreMapState later
        // reads it back through restoreCameraPosition.
        mapHelper.saveCameraPosition()
    }
}
