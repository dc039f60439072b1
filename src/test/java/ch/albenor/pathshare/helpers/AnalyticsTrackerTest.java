/*
 * Opens HomeActivity with no user, taps its start button, opens HelpAndTipsActivity, then checks
 * the hits recorded by the app's analytics tracker and that Google Analytics is in dry-run.
 */
package ch.albenor.pathshare.helpers;

import static org.junit.Assert.*;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.ui.activities.HelpAndTipsActivity;
import ch.albenor.pathshare.ui.activities.HomeActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** "Name" for a screen, "category/action/label" for an event hit, oldest first. */
    private static List<String> hits() {
        // The tracker sits in a private field named tracker and is read by reflection; renaming
        // that field breaks this helper.
        Tracker tracker = ReflectionHelpers.getField(Application.getInstance().getAnalyticsTracker(), "tracker");
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : tracker.getHits()) {
            assertEquals("UA-00000000-1", hit.get("&tid"));
            // An event hit with category ui_action, action tap_button and label home.start becomes
            // ui_action/tap_button/home.start; any other hit type contributes its screen name from
            // &cd.
            hits.add("event".equals(hit.get("&t")) ? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") : hit.get("&cd"));
        }
        return hits;
    }

    @Test
    public void screensAndTapsReachTheTrackerInDryRun() {
        Host.initFirebase();
        CurrentUser.getInstance().clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.text_start_button).performClick();
        Robolectric.buildActivity(HelpAndTipsActivity.class).setup();

        // containsAll ignores order and extra hits; the first hits() call only builds the failure
        // message.
        assertTrue(hits().toString(), hits().containsAll(List.of("Home", "ui_action/tap_button/home.start", "HelpAndTips")));
        assertTrue(GoogleAnalytics.getInstance(Application.getInstance()).isDryRunEnabled());
    }
}
