/*
 * Wraps a Google Analytics Tracker. The constructor builds the tracker once from the configured
 * tracking ID and dry-run flag, and trackEvent and trackScreen send event and screen-view hits
 * through it.
 */
package ch.albenor.pathshare.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private Context context;
    private Tracker tracker;

    public AnalyticsTracker(final Context context) {
        this.context = context;

        this.initTracker();
    }

    private Context getContext() {
        return this.context;
    }

    private Tracker getTracker() {
        return this.tracker;
    }

    private void initTracker() {

        // Dry-run mode is set on the shared GoogleAnalytics instance before the tracker is
        // created. It reads AppConfig, so Application.onCreate must already have run.
        final GoogleAnalytics googleAnalyticsInstance = GoogleAnalytics.getInstance(this.getContext());
        AppConfig appConfig = AppConfig.INSTANCE;
        googleAnalyticsInstance.setDryRun(appConfig.isAnalyticsDryRun());

        this.tracker = googleAnalyticsInstance.newTracker(appConfig.getAnalyticsTrackingId());

        this.tracker.setAnonymizeIp(true);
        this.tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Only category is always set; action, label and value are added only when non-null. For
     * example, trackEvent("share", null, null, 5L) sends a hit carrying only a category and a
     * value.
     */
    public void trackEvent(final String category, final String action, final String label, final Long value) {

        final Tracker tracker = this.getTracker();

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category);

        if (action != null) {
            builder.setAction(action);
        }

        if (label != null) {
            builder.setLabel(label);
        }

        if (value != null) {
            builder.setValue(value);
        }

        tracker.send(builder.build());
    }

    public void trackScreen(final String screenName) {

        final Tracker tracker = this.getTracker();

        // The screen name stays on the tracker after sending, so later hits from this tracker
        // carry it as well.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
