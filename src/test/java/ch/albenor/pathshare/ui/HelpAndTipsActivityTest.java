package ch.albenor.pathshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.ui.activities.FeedbackActivity;
import ch.albenor.pathshare.ui.activities.HelpAndTipsActivity;
import ch.albenor.pathshare.ui.activities.IntroSlideActivity;
import ch.albenor.pathshare.ui.activities.WebViewActivity;

import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAndTipsActivityTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a freshly set-up activity.
     */
    private final HelpAndTipsActivity help =
            Robolectric.buildActivity(HelpAndTipsActivity.class).setup().get();

    private Intent tap(String rowText, String event) throws Exception {
        ArrayList<View> rows = new ArrayList<>();
        // Finds views by their text and clicks the first match; if no view carries the text,
        // get(0) throws and the test fails here.
        help.getWindow().getDecorView().findViewsWithText(rows, rowText, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // AnalyticsTracker keeps its Tracker in a private field, read by reflection to reach the
        // recorded hits.
        Field tracker = AnalyticsTracker.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        List<Map<String, String>> hits =
                ((Tracker) tracker.get(Application.getInstance().getAnalyticsTracker())).getHits();
        // The latest hit's "&el" parameter holds the event label, such as "help.terms".
        assertEquals(event, hits.get(hits.size() - 1).get("&el"));
        // Null when the click started no activity.
        return shadowOf(help).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, String title, String url) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
    }

    private static void assertOutside(Intent intent, String url) {
        // The intent is implicit, with no component, so the system picks the app that opens the
        // URL.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(intent.getComponent());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void showsVersionAndCopyrightAndFaqOpensItsPage() throws Exception {
        // Version name, then the version code in brackets.
        assertEquals("2.0.8 (134)", ((TextView) help.findViewById(R.id.app_version_value)).getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.copyright)).getText().toString()
                .startsWith("Copyright \u00A9 " + Calendar.getInstance().get(Calendar.YEAR)));

        assertPage(tap("FAQ", "help.help"), "FAQ", "http://localhost:8089/faq");
    }

    @Test
    public void eachRowLogsItsEventAndOpensItsTarget() throws Exception {
        assertPage(tap("Terms of Service", "help.terms"), "Terms of Service", "http://localhost:8089/terms");
        // Donate opens in the in-app web view even though its URL is external, while Blog and the
        // rows after it go outside.
        assertPage(tap("Donate", "help.donate"), "Donate", "https://example.org/donate");
        assertOutside(tap("Blog", "help.blog"), "https://example.org/blog");
        assertOutside(tap("Homepage", "help.landing_page"), "googlechrome://navigate?url=http://localhost:8089");
        assertOutside(tap("Tell a friend", "help.referral"),
                "googlechrome://navigate?url=http://localhost:8089/referral");
        assertOutside(tap("Rate the app", "help.rate_app"), "market://details?id=ch.albenor.pathshare");
        assertEquals(FeedbackActivity.class.getName(),
                tap("Send feedback", "help.feedback").getComponent().getClassName());
        assertEquals(IntroSlideActivity.class.getName(),
                tap("Show intro", "help.intro").getComponent().getClassName());
    }

    @Test
    public void missingStoreAppIsOnlyLogged() throws Exception {
        shadowOf(help.getApplication()).checkActivities(true);
        assertNull(tap("Rate the app", "help.rate_app"));
    }
}
