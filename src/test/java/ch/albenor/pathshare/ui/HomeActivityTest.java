package ch.albenor.pathshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageButton;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.ui.activities.HomeActivity;
import ch.albenor.pathshare.ui.activities.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensWithStartButtonsAndStartWithoutUserOpensSignup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertNotNull(Application.getInstance());
        Host.initFirebase();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        ImageButton mapStart = home.findViewById(R.id.map_start_button);
        Button textStart = home.findViewById(R.id.text_start_button);
        assertNotNull(mapStart);
        assertNotNull(textStart);

        shadowOf(home).clearNextStartedActivities();
        textStart.performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
    }
}
