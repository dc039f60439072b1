/*
 * Application subclass that serves as the process-wide hub. onCreate publishes the instance
 * through getInstance, registers the activity and session trackers for lifecycle callbacks and
 * then starts the third-party SDKs. The location service, analytics tracker and Volley request
 * queue are built lazily through Kotlin Lazy holders, so each is created on first use and then
 * shared. Static helpers such as AppConfig read resources through getInstance, so they only work
 * once onCreate has run.
 */
package ch.albenor.pathshare;

import ch.albenor.pathshare.helpers.ActivityTracker;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.helpers.AppConfig;
import ch.albenor.pathshare.helpers.SessionTracker;
import ch.albenor.pathshare.services.LocationService;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.intercom.android.sdk.Intercom;

/*
 * Holds globally accessible information.
 */
public final class Application extends android.app.Application {

    /**
     * Set in onCreate and null until then, so callers of getInstance, AppConfig among them, must
     * not run earlier.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    private final Lazy<LocationService> appService;
    private final Lazy<ActivityTracker> activityTracker;
    private final Lazy<SessionTracker> sessionTracker;
    private final Lazy<AnalyticsTracker> analyticsTracker;
    private final Lazy<RequestQueue> requestQueue;

    /**
     * Each lambda defers its work until the first getValue call. The context lookups must stay
     * inside the lambdas because the base context is attached only after construction.
     */
    public Application() {
        this.appService = LazyKt.lazy(() -> new LocationService(getApplicationContext()));
        this.activityTracker = LazyKt.lazy(ActivityTrackerProvider.INSTANCE);
        this.sessionTracker = LazyKt.lazy(SessionTrackerProvider.INSTANCE);
        this.analyticsTracker = LazyKt.lazy(() -> new AnalyticsTracker(getApplicationContext()));
        this.requestQueue = LazyKt.lazy(() -> Volley.newRequestQueue(getApplicationContext()));
    }

    private final SessionTracker getSessionTracker() {
        return sessionTracker.getValue();
    }

    private final ActivityTracker getActivityTracker() {
        return activityTracker.getValue();
    }

    private final RequestQueue getRequestQueue() {
        return requestQueue.getValue();
    }

    /**
     * Initialize AppCenter
     */
    private final void initAppCenter() {
        AppCenter.start(
                this,
                AppConfig.INSTANCE.getAppCenterSecret(),
                Analytics.class,
                Crashes.class
        );
    }

    /**
     * Initialize Branch.io
     */
    private final void initBranch() {
        io.branch.referral.Branch.getAutoInstance(this);
    }

    private final void initDataSdk() {
        b.d.b.c_2.m(this);
    }

    //region Intercom

    /**
     * Initialize the intercom app
     */

    private final void initIntercom() {
        AppConfig appConfig = AppConfig.INSTANCE;

        Intercom.initialize(
                this,
                appConfig.getIntercomApiKey(),
                appConfig.getIntercomApiId()
        );
    }

    //endregion

    //region Request Queue

    /**
     * Adds the specified request to the global queue.
     */
    public final <T> void addToQueue(final Request<T> request) {

        // Logs the URL before queueing. getRequestQueue creates the Volley queue on its first
        // call.
        VolleyLog.d("Adding request to queue: %s", request.getUrl());

        getRequestQueue().add(request);
    }

    public final <T> void addToQueueWithTag(final Request<T> request, final String tag) {

        // cancelRequests later matches on the tag set here, so requests queued under one tag can
        // be cancelled together.
        request.setTag(tag);
        addToQueue(request);
    }

    public final void cancelRequests(final Object tag) {

        getRequestQueue().cancelAll(tag);
    }

    //endregion

    //region Accessor

    public final AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker.getValue();
    }

    public final LocationService getAppService() {
        return appService.getValue();
    }

    public final String getVersionName() {
        return "2.0.8 (134)";
    }

    /**
     * Delegates to the isActive flag of the activity tracker, which receives the lifecycle
     * callbacks registered in onCreate.
     */
    public final Boolean isInForeground() {
        return getActivityTracker().isActive();
    }

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // Published before anything else runs, since the SDK initialisers below read their keys
        // through AppConfig, which calls getInstance.
        instance = this;

        // Calling the getters here forces both lazy trackers to be created now, so they receive
        // lifecycle events from the first activity on.
        registerActivityLifecycleCallbacks(getActivityTracker());
        registerActivityLifecycleCallbacks(getSessionTracker());

        // initIntercom and initAppCenter both depend on the instance having been set above.
        initDataSdk();
        initIntercom();
        initBranch();
        initAppCenter();
    }
}
