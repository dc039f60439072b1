/*
 * Launches the home screen under different start intents and user states and checks where it sends
 * the user next. It also covers app start-up, the menu, link handling and the Play services error
 * dialog. Each test resets the current user and session and initialises Firebase. launch() builds
 * the activity through setup and drains the main looper, and next() reads the class of the
 * activity it started. The Play services test installs packages into the shadow package manager to
 * move the availability check to another state before each launch.
 */
package ch.albenor.pathshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;
import ch.albenor.pathshare.ui.activities.HelpAndTipsActivity;
import ch.albenor.pathshare.ui.activities.HomeActivity;
import ch.albenor.pathshare.ui.activities.IntroSlideActivity;
import ch.albenor.pathshare.ui.activities.SessionActivity;
import ch.albenor.pathshare.ui.activities.SessionSetupActivity;
import ch.albenor.pathshare.ui.activities.SettingsActivity;
import ch.albenor.pathshare.ui.activities.SignupActivity;
import ch.albenor.pathshare.ui.activities.WebViewActivity;

import com.microsoft.appcenter.AppCenter;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void reset() {
        // CurrentUser and SessionManager are singletons; clearing them keeps a user or session
        // from one test out of the next.
        CurrentUser.getInstance().clear();
        SessionManager.Companion.getInstance().clearSession();
        Host.initFirebase();
    }

    private static HomeActivity launch(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Idling runs work the activity posted to the main looper during start-up, so the caller
        // sees what it triggered.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String next(HomeActivity home) {
        // If no activity was started, getNextStartedActivity() returns null and this call throws,
        // failing the test.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void appStartsAndFirstLaunchOpensIntroThenStartWithoutUserOpensSignup() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The Application singleton is the instance Robolectric created for the test.
        assertEquals(app, Application.getInstance());
        assertTrue(b.d.b.c_2.isStarted());
        assertTrue(AppCenter.isConfigured());
        assertNotNull(Branch.getInstance());
        assertNotNull(Intercom.client());
        // The app is not in the foreground until one of its activities is launched.
        assertFalse(app.isInForeground());

        HomeActivity home = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(app.isInForeground());
        // With no user, this first launch opens the intro.
        assertEquals(IntroSlideActivity.class.getName(), next(home));

        ((Button) home.findViewById(R.id.text_start_button)).performClick();
        // The start button without a user leads to sign-up.
        assertEquals(SignupActivity.class.getName(), next(home));
    }

    @Test
    public void startWithUserOpensSessionSetupWithoutIntro() {
        // With a public token set, the home screen opens no intro and the map start button goes to
        // session setup.
        CurrentUser.getInstance().setPublicToken("user-public");
        HomeActivity home = launch(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.map_start_button).performClick();
        assertEquals(SessionSetupActivity.class.getName(), next(home));
    }

    @Test
    public void menuOpensSettingsAndHelpAndTermsLinkOpensWebPage() {
        HomeActivity home = launch(new Intent(Intent.ACTION_MAIN));
        // Drops whatever the launch started, so next() sees only the targets opened by the menu.
        shadowOf(home).clearNextStartedActivities();

        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(), next(home));
        assertTrue(menu.performIdentifierAction(R.id.action_help, 0));
        assertEquals(HelpAndTipsActivity.class.getName(), next(home));

        ArrayList<View> terms = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(terms, "Terms of Service", View.FIND_VIEWS_WITH_TEXT);
        terms.get(0).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Terms of Service", web.getStringExtra("title"));
        // The home screen's terms link adds no_layout=true to the URL, unlike the help screen's
        // terms row.
        assertEquals("http://localhost:8089/terms?no_layout=true", web.getStringExtra("url"));
    }

    /** The link's first path segment is the session token: to sign-up without a user, else to the session. */
    @Test
    public void linkPathFirstSegmentIsTheSessionToken() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/abc123/more"));
        // Without a user, a link to /abc123/more goes to sign-up with abc123 as session_token and
        // a toast asking for a user; the rest of the path is not used.
        Intent signup = shadowOf(launch(link)).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertEquals("abc123", signup.getStringExtra("session_token"));
        assertEquals("Please create a user first.", ShadowToast.getTextOfLatestToast());

        // A link with no path segment is handled like a normal launch and opens the intro.
        HomeActivity noToken = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/")));
        assertEquals(IntroSlideActivity.class.getName(), next(noToken));

        CurrentUser.getInstance().setPublicToken("user-public");
        // Once a user exists, the same link opens the session directly.
        Intent session = shadowOf(launch(link)).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("abc123", session.getStringExtra("session_token"));
    }

    /**
     * Offline the device has no Play Store (SERVICE_INVALID): no dialog. The host's part for the
     * other states: a Play Store without Play services (SERVICE_MISSING), and a Google-signed Play
     * services that is too old (SERVICE_VERSION_UPDATE_REQUIRED).
     */
    @Test
    public void missingOrOutdatedPlayServicesShowTheirErrorDialog() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // A plain launch shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Installing the store package at version 1 gives the missing-services state, whose dialog
        // carries the install title.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg("com.android.vending", 1));
        AlertDialog missing = playServicesDialog();
        assertEquals(title(com.google.android.gms.base.R.string.common_google_play_services_install_title),
                shadowOf(missing).getTitle().toString());

        // Adding the services package at version 1000, signed as pkg() signs it, gives the
        // outdated state and the update title.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg("com.google.android.gms", 1000));
        AlertDialog outdated = playServicesDialog();
        assertEquals(title(com.google.android.gms.base.R.string.common_google_play_services_update_title),
                shadowOf(outdated).getTitle().toString());
    }

    private static AlertDialog playServicesDialog() {
        // Resetting first makes getLatestDialog return only a dialog shown by this launch.
        ShadowDialog.reset();
        launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must be showing and must not be cancelable.
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    private static String title(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An installed package signed with Google's release certificate, as the library knows it. */
    private static PackageInfo pkg(String name, int versionCode) throws Exception {
        // Reads the first entry of a static certificate array in the Play services library by
        // reflection. It then reads that entry's bytes through a private getBytes method and uses
        // them as the package's only signature.
        java.lang.reflect.Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Object cert = ((Object[]) certs.get(null))[0];
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(cert))};
        return info;
    }
}
