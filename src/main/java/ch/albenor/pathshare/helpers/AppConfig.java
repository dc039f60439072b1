/*
 * Singleton that reads service settings from string resources through the Application instance and
 * converts some of them. It builds the API v2 URL from the base URL, parses the dry-run flag from
 * text and parses the Pusher port from a number string. Every getter calls
 * Application.getInstance, so none can be used before Application.onCreate has set it. Each call
 * reads the resource afresh.
 */
package ch.albenor.pathshare.helpers;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;

/**
 * Central access to the app config values, which are stored in the string resources.
 */
public final class AppConfig {

    //region Services

    public final String getAppCenterSecret() {
        Application app = Application.getInstance();
        return app.getString(R.string.app_center_secret);
    }

    /**
     * Appends "/api/v2" to the base URL, so a base of "B" gives "B/api/v2". A trailing slash in
     * the resource would produce a double slash.
     */
    public final String getApiV2Url() {
        return getBaseApiUrl() + "/api/v2";
    }

    public final String getBaseApiUrl() {
        Application app = Application.getInstance();
        return app.getString(R.string.base_api_url);
    }

    public final String getAnalyticsTrackingId() {
        Application app = Application.getInstance();
        return app.getString(R.string.google_analytics_tracking_id);
    }

    public final String getHost() {
        Application app = Application.getInstance();
        return app.getString(R.string.host);
    }

    public final String getIntercomApiId() {
        Application app = Application.getInstance();
        return app.getString(R.string.intercom_api_id);
    }

    public final String getIntercomApiKey() {
        Application app = Application.getInstance();
        return app.getString(R.string.intercom_api_key);
    }

    public final boolean isAnalyticsDryRun() {
        Application app = Application.getInstance();
        // Only the text "true", in any letter case, enables dry run. Any other value, including
        // "yes" or "1", gives false.
        return "true".equalsIgnoreCase(app.getString(R.string.google_analytics_dry_run));
    }

    //endregion

    //region Pusher

    public final String getPusherApiKey() {
        Application app = Application.getInstance();
        return app.getString(R.string.pusher_api_key);
    }

    public final String getPusherHost() {
        Application app = Application.getInstance();
        return app.getString(R.string.pusher_host);
    }

    public final int getPusherPort() {
        Application app = Application.getInstance();
        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer, so
        // a malformed port makes the PusherManager constructor fail.
        return Integer.parseInt(app.getString(R.string.pusher_port));
    }

    //endregion

    private AppConfig() {

    }

    /**
     * Together with the private constructor, this field makes it the only instance.
     */
    public static final AppConfig INSTANCE = new AppConfig();

}
