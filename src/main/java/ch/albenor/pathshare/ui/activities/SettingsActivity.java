/*
 * Settings screen that picks its fragment by whether CurrentUser holds a session token and places
 * it in R.id.container. Each row handler logs an analytics event and then opens either the system
 * location settings or UserInfoSettingsActivity. The up arrow finishes the activity. The analytics
 * tracker is taken from the Application singleton on each use.
 */
package ch.albenor.pathshare.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.ui.fragments.NoUserSettingsFragment;
import ch.albenor.pathshare.ui.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    private AnalyticsTracker getAnalytics() {
        return Application.getInstance().getAnalyticsTracker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getFragmentManager();
        // Users with a token get SettingsFragment, others get NoUserSettingsFragment; the choice
        // is made once per onCreate, so it reflects the token only at that moment.
        Fragment settingsFragment = CurrentUser.getInstance().hasSessionToken() ? new SettingsFragment() : new NoUserSettingsFragment();
        // replace removes any fragment already in the container, so the container holds only the
        // chosen one.
        fragmentManager.beginTransaction().replace(R.id.container, settingsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate, and here it simply closes the
        // screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a sub-screen counts as another Settings view.
        getAnalytics().trackScreen("Settings");
    }

    public void showDurationPicker(View view) {
        View durationPickerView = findViewById(R.id.settings_default_duration_picker);
        boolean visible = durationPickerView.getVisibility() == View.VISIBLE;

        durationPickerView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void showSystemSettings(View view) {
        getAnalytics().trackEvent("ui_action", "tap_row", "settings.system_settings", null);

        // ACTION_LOCATION_SOURCE_SETTINGS opens the device's location settings page.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    public void showUserSettings(View view) {
        getAnalytics().trackEvent("ui_action", "tap_row", "settings.user_settings", null);

        Intent intent = new Intent(this, UserInfoSettingsActivity.class);
        startActivity(intent);
    }
}
