/*
 * Walks through the intro slides with the Next menu action, checking each slide's title, text,
 * picture and finish button. It then closes the screen with the finish button, or with Skip. The
 * fields are built anew for each test method, so each test starts on the first slide of a new
 * activity.
 */
package ch.albenor.pathshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.ui.activities.IntroSlideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroSlideActivityTest {

    private final IntroSlideActivity intro = Robolectric.buildActivity(IntroSlideActivity.class).setup().get();
    private final ViewPager pager = intro.findViewById(R.id.pager);
    /**
     * The options menu is taken once, and its actions are performed directly by item id.
     */
    private final Menu menu = shadowOf(intro).getOptionsMenu();

    private View page() {
        int position = pager.getCurrentItem();
        // instantiateItem gives the fragment for the current position; its view is the page on
        // screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void eightSlidesWithTitleTextAndPictureNextMovesOnFinishCloses() {
        String[] titles = {"Share your location", "Invite friends", "See everyone", "Follow the group",
                "Time limited", "Battery friendly", "Stay informed", "Ready"};
        // Only the start of each slide's text is checked.
        String[] texts = {"Create", "Send", "All", "Follow", "Every", "Tracking", "Get", "Start"};
        int[] pictures = {R.drawable.intro_screen_1, R.drawable.intro_screen_2, R.drawable.intro_screen_3,
                R.drawable.intro_screen_4, R.drawable.intro_screen_5, R.drawable.intro_screen_6,
                R.drawable.intro_screen_7, R.drawable.intro_screen_8};
        assertEquals(8, pager.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(i, pager.getCurrentItem());
            View page = page();
            TextView title = page.findViewById(R.id.intro_title);
            assertEquals(titles[i], title.getText().toString());
            assertTrue(((TextView) page.findViewById(R.id.intro_text)).getText().toString().startsWith(texts[i]));
            // The picture is compared by the drawable resource it was created from.
            assertEquals(pictures[i], shadowOf(((ImageView) page.findViewById(R.id.intro_picture)).getDrawable())
                    .getCreatedFromResId());
            View finish = page.findViewById(R.id.intro_finish_button);
            // Only the last slide, index 7, hides the title and shows the finish button; every
            // other slide shows the title and hides the button.
            assertEquals(i == 7 ? View.GONE : View.VISIBLE, title.getVisibility());
            assertEquals(i == 7 ? View.VISIBLE : View.GONE, finish.getVisibility());
            // Next is also pressed on the last slide: it reports the action as handled, but the
            // pager stays at 7 and the screen stays open, as the checks after the loop show.
            assertTrue(menu.performIdentifierAction(R.id.action_next, 0));
        }
        assertEquals(7, pager.getCurrentItem());
        assertFalse(intro.isFinishing());
        // The finish button on the last page closes the screen.
        page().findViewById(R.id.intro_finish_button).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void skipCloses() {
        // Skip closes the screen from the first slide.
        assertTrue(menu.performIdentifierAction(R.id.action_skip, 0));
        assertTrue(intro.isFinishing());
    }
}
