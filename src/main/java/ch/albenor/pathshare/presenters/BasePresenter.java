package ch.albenor.pathshare.presenters;

import android.content.Context;
import android.content.Intent;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.services.notification.SyncRunner;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.view.ActivityView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Abstract base class presenter providing tracking and sync.
 *
 * @param <V> the type of view this presenter can handle
 */
public abstract class BasePresenter<V extends ActivityView> {
    
    /**
     * The view.
     */
    private final V view;
    
    /**
     * Only for derived classes.
     *
     * @param view the view.
     */
    BasePresenter(V view) {
        this.view = view;
    }
    
    // EventBus
    
    private EventBus getEventBus() {
        return EventBus.getDefault();
    }
    
    // Tracking
    
    /**
     * Uses the name provided by derived class.
     */
    private void trackScreen() {
        // A null name from the subclass skips screen tracking entirely.
        String screenName = getScreenName();
        if (screenName != null) {
            logScreen(screenName);
        }
    }
    
    // Derived Presenters
    
    /**
     * @return the application.
     */
    protected Application getApplication() {
        return Application.getInstance();
    }
    
    /**
     * @return the application context.
     */
    protected Context getContext() {
        return getApplication().getApplicationContext();
    }
    
    /**
     * @return the intent provided by the view.
     */
    public Intent getIntent() {
        return getView().getIntent();
    }
    
    /**
     * @return a name for tracking screens.
     */
    protected abstract String getScreenName();
    
    /**
     * @return the view associated with this presenter
     */
    public V getView() {
        return view;
    }
    
    public void onCreate() {
        // NOOP
    }
    
    /**
     * @param intent the current intent.
     */
    public void onNewIntent(Intent intent) {
        // NOOP
    }
    
    public void onPause() {
        // NOOP
    }
    
    public void onResume() {
        // Runs on every resume, so returning to a screen logs it again.
        trackScreen();
    }
    
    public void onStart() {
        try {
            // An EventBusException from this call is swallowed, so onStart never fails on it.
            getEventBus().register(this);
        } catch (EventBusException ignore) {
            // Ignored
        }
    }
    
    public void onStop() {
        // Unlike onStart, nothing is caught here; an exception reaches the caller.
        getEventBus().unregister(this);
    }
    
    /**
     * Syncs all Models.
     */
    public void startSync() {
        // Each call builds a new runner for the current user.
        new SyncRunner(CurrentUser.getInstance()).sync();
    }
    
    // Tracking Helpers
    
    /**
     * Tracks an event.
     *
     * @param category the category
     * @param action   the action
     * @param label    the label
     * @param value    the value
     */
    public void logEvent(String category, String action, String label, Long value) {
        Application application = getApplication();
        // The value may be null; it is passed through unchanged.
        application.getAnalyticsTracker().trackEvent(category, action, label, value);
    }
    
    /**
     * Tracks a screen.
     *
     * @param screenName the name of the screen
     */
    public void logScreen(String screenName) {
        Application application = getApplication();
        application.getAnalyticsTracker().trackScreen(screenName);
    }
}
