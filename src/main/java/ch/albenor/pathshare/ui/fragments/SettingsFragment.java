/*
 * Edits the current user's settings: name, email, speed unit, whether speed is shown, and the
 * default session duration through a DurationPicker. onCreateView binds views and listeners, and
 * onResume either fills them from the CurrentUser singleton or disables most controls when there
 * is no session token. Save writes the switch and picker values into CurrentUser and then calls
 * load with success and error handlers. While the request runs the form is disabled. On success it
 * shows a toast and finishes the activity; on error it shows a toast, restores the name read
 * before the request and re-enables the form.
 */
package ch.albenor.pathshare.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.ui.DurationPicker;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private CurrentUser userSession;
    private TextView userNameField;
    private TextView emailField;
    private SwitchCompat unitsSwitch;
    private SwitchCompat speedSwitch;
    private DurationPicker durationPicker;
    private MenuItem saveMenuItem;
    private View progressBar;
    private TextView durationText;
    private AnalyticsTracker tracker;

    /**
     * saveMenuItem must already have been set by onCreateOptionsMenu, or this throws.
     */
    private void disableForm() {
        progressBar.setVisibility(View.VISIBLE);
        saveMenuItem.setEnabled(false);
        userNameField.setEnabled(false);
        emailField.setEnabled(false);
        unitsSwitch.setEnabled(false);
        durationPicker.setPickersEnabled(false);
        speedSwitch.setEnabled(false);
    }

    private AnalyticsTracker getTracker() {
        if (tracker == null) {
            tracker = new AnalyticsTracker(getActivity());
        }
        return tracker;
    }

    /**
     * Uses getView(), so it only works while the fragment's view exists.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void bindListeners(View fragmentView) {
        // Tapping the km/h or mph label sets the switch (unchecked for km/h, checked for mph).
        // When this changes the state, onUnitsChanged also fires and a second event is logged.
        fragmentView.findViewById(R.id.settings_kmh).setOnClickListener(view -> onKmhSelected(view));
        fragmentView.findViewById(R.id.settings_mph).setOnClickListener(view -> onMphSelected(view));
        unitsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onUnitsChanged(compoundButton, isChecked));
        speedSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onSpeedBroadcastChanged(compoundButton, isChecked));
    }

    private void bindViews(View fragmentView) {
        progressBar = fragmentView.findViewById(R.id.progress_bar);
        userNameField = fragmentView.findViewById(R.id.settings_user_name_field);
        emailField = fragmentView.findViewById(R.id.settings_email_name_field);
        unitsSwitch = fragmentView.findViewById(R.id.settings_units_switch);
        speedSwitch = fragmentView.findViewById(R.id.settings_show_speed_switch);
        durationText = fragmentView.findViewById(R.id.duration_text);
        bindDurationPicker(fragmentView);
    }

    private void onKmhSelected(View view) {
        getTracker().trackEvent("ui_action", "tap_toggle", "settings.speed_unit", null);
        unitsSwitch.setChecked(false);
    }

    private void onMphSelected(View view) {
        getTracker().trackEvent("ui_action", "tap_toggle", "settings.speed_unit", null);
        unitsSwitch.setChecked(true);
    }

    private void onUnitsChanged(CompoundButton compoundButton, boolean isChecked) {
        getTracker().trackEvent("ui_action", "tap_toggle", "settings.speed_unit", null);
    }

    private void onSpeedBroadcastChanged(CompoundButton compoundButton, boolean isChecked) {
        getTracker().trackEvent("ui_action", "tap_toggle", "settings.broadcast_speed", null);
    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean onSaveClicked(MenuItem item) {
        getTracker().trackEvent("ui_action", "tap_button", "settings.save", null);
        saveSettings();
        return true;
    }

    private void onSaveSuccess(JSONObject parsed) {
        // The toast uses the application context, so it can show even if the activity is already
        // gone.
        Toast.makeText(Application.getInstance(), R.string.settings_saved_success, Toast.LENGTH_SHORT).show();
        // The activity is finished only while the fragment is still attached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onSaveError(String previousName, VolleyError e) {
        Toast.makeText(Application.getInstance(), R.string.general_error_connection, Toast.LENGTH_LONG).show();
        userSession.setName(previousName);
        enableForm();
    }

    /**
     * The values are copied into userSession before submitSettings starts the request, and the
     * keyboard is hidden first.
     */
    private void saveSettings() {
        hideKeyboard();
        saveDuration();
        saveUnits();
        saveSpeedBroadcast();
        submitSettings();
    }

    private void saveDuration() {
        userSession.setDefaultDuration(durationPicker.getTotalMinutes());
    }

    private void submitSettings() {
        disableForm();
        // Captured before the request so the error handler can put this name back.
        final String previousName = userSession.getName();
        userSession.load(
                parsed -> onSaveSuccess(parsed),
                e -> onSaveError(previousName, e));
    }

    private void saveSpeedBroadcast() {
        userSession.setShowSpeed(speedSwitch.isChecked());
    }

    private void saveUnits() {
        userSession.setUseMph(unitsSwitch.isChecked());
    }

    private void bindDurationPicker(View fragmentView) {
        NumberPicker hourPicker = fragmentView.findViewById(R.id.settings_duration_hour_picker);
        NumberPicker minutePicker = fragmentView.findViewById(R.id.settings_duration_minute_picker);
        durationPicker = new DurationPicker(hourPicker, minutePicker, durationText, getActivity());
    }

    /**
     * INVISIBLE hides the progress bar but keeps its space in the layout.
     */
    private void enableForm() {
        progressBar.setVisibility(View.INVISIBLE);
        saveMenuItem.setEnabled(true);
        userNameField.setEnabled(true);
        emailField.setEnabled(true);
        unitsSwitch.setEnabled(true);
        durationPicker.setPickersEnabled(true);
        speedSwitch.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the save item exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Inflates with the activity's menu inflater, not the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.settings, menu);
        saveMenuItem = menu.findItem(R.id.settings_save_button);
        saveMenuItem.setOnMenuItemClickListener(menuItem -> onSaveClicked(menuItem));
        // Without a session token the save item stays disabled.
        if (!userSession.hasSessionToken()) {
            saveMenuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // userSession is assigned here and read later by onCreateOptionsMenu and onResume.
        userSession = CurrentUser.getInstance();
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        bindViews(fragmentView);
        bindListeners(fragmentView);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!userSession.hasSessionToken()) {
            userNameField.setEnabled(false);
            emailField.setEnabled(false);
            durationPicker.setPickersEnabled(false);
            unitsSwitch.setEnabled(false);
            speedSwitch.setEnabled(true);
            durationText.setEnabled(false);
        } else {
            // Runs on every resume, so unsaved edits are overwritten with the stored values.
            userNameField.setText(userSession.getName());
            emailField.setText(userSession.getEmail());
            durationPicker.setTotalMinutes(userSession.getDefaultDuration());
            unitsSwitch.setChecked(userSession.getUseMph());
            speedSwitch.setChecked(userSession.getShowSpeed());
        }
    }
}
