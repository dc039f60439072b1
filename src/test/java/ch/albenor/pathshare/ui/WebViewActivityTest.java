/*
 * Opens the in-app web view with a title and URL in its intent and checks the title and the loaded
 * page. It also checks how the web view client handles links to other pages and a failed load.
 */
package ch.albenor.pathshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.ui.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The activity reads its title and URL from the "title" and "url" extras, the same extras the
     * help and home screens send.
     */
    private final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra("title", "FAQ").putExtra("url", "http://localhost:8089/faq")).setup().get();
    private final WebView page = web.findViewById(R.id.web_view);

    @Test
    public void showsTitleAndUrlFromIntent() {
        assertEquals("FAQ", web.getTitle().toString());
        // The title is set on both the activity and its support action bar.
        assertEquals("FAQ", web.getSupportActionBar().getTitle().toString());
        assertEquals("http://localhost:8089/faq", shadowOf(page).getLastLoadedUrl());
    }

    /** The host's part: the WebView engine calls the client on a followed link and on a failed load. */
    @Test
    public void otherLinksOpenOutsideAndLoadErrorShowsConnectionMessage() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning true means the web view does not load the link itself; the activity opens it
        // with an implicit view intent instead, and the last loaded URL stays the FAQ page.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/other"));
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/other", outside.getDataString());
        assertEquals("http://localhost:8089/faq", shadowOf(page).getLastLoadedUrl());

        // A connection error hides the web view as INVISIBLE and shows the general connection
        // error as a toast.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:8089/faq");
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(web.getString(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());
    }
}
