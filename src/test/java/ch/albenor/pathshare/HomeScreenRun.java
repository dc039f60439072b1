/*
 * Starts the stub servers, boots under Robolectric the launcher activity named in the package
 * manager's launch intent, prints the app name with that activity's class name, then walks the
 * visible view tree printing every non-empty text.
 */
package ch.albenor.pathshare;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServers;

/**
 * The README's start command, not a test: starts the stand-in servers, runs the app in its host
 * (the manifest's Application and launcher activity) and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRun {

    @Test
    public void run() throws Exception {
        // Servers come up before the activity so the requests it makes during setup find them; the
        // finally block stops them even when launching throws.
        StubServers.start();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Host.initFirebase();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, so the printed views
            // are those of a shown screen.
            Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("== " + app.getString(R.string.app_name) + ": " + launcher.getSimpleName());
            print(home.getWindow().getDecorView());
        } finally {
            StubServers.stop();
        }
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, so texts inside a gone container are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
