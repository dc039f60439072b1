/*
 * Edits the current user's name and email. onCreate fills the fields from CurrentUser. The save
 * menu item hides the keyboard, disables the fields and sends both values through
 * SessionApi2.updateProfile. On success the values are written to CurrentUser and the screen
 * finishes. On failure a long toast shows and the fields are re-enabled for another try.
 * CurrentUser changes only after a successful response, so a failed save leaves the stored profile
 * as it was.
 */
package ch.albenor.pathshare.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.services.SessionApi2;
import ch.albenor.pathshare.session.CurrentUser;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoSettingsActivity extends AppCompatActivity {

    /**
     * Holds the CurrentUser instance that onCreate fetches; the fields are loaded from it and
     * written back into it.
     */
    private CurrentUser userSettings;
    private EditText nameField;
    private EditText emailField;
    private MenuItem saveMenuItem;

    private AnalyticsTracker getAnalytics() {
        return Application.getInstance().getAnalyticsTracker();
    }

    private boolean onSaveClicked(MenuItem item) {
        saveUserDetails();

        // Returning false leaves the click unconsumed, so normal menu handling still runs.
        return false;
    }

    private void onSaveSuccess(JSONObject response) {
        // Uses the application context, so the toast does not depend on this activity, which
        // finishes just below.
        Toast.makeText(Application.getInstance(), R.string.settings_saved_success, Toast.LENGTH_SHORT).show();
        // The values are re-read from the fields, and the fields stayed disabled during the
        // request, so they match what was sent.
        storeEmail();
        storeName();

        finish();
    }

    private void onSaveError(VolleyError error) {
        Toast.makeText(Application.getInstance(), R.string.general_error_connection, Toast.LENGTH_LONG).show();
        // Re-enables exactly the two fields that freeze disabled.
        enableFields();
    }


    private void saveUserDetails() {
        getAnalytics().trackEvent("ui_action", "tap_button", "user_details.save", null);

        hideKeyboard();
        submitUserDetails();
    }

    private void storeEmail() {
        String email = emailField.getText().toString();
        userSettings.setEmail(email);
    }

    private void storeName() {
        String name = nameField.getText().toString();
        userSettings.setName(name);
    }

    private void submitUserDetails() {
        freeze();
        // The request carries two keys, "name" and "email", taken from the field text at submit
        // time.
        Map<String, String> params = new HashMap<>();
        params.put("name", nameField.getText().toString());
        params.put("email", emailField.getText().toString());

        // The callbacks are method references on this activity; onSaveSuccess receives the
        // response object but does not read it.
        new SessionApi2().updateProfile(params, this::onSaveSuccess, this::onSaveError);
    }

    private void loadUserDetails() {
        nameField.setText(userSettings.getName());
        emailField.setText(userSettings.getEmail());
    }

    private void enableFields() {
        nameField.setEnabled(true);
        emailField.setEnabled(true);
    }

    private void freeze() {
        nameField.setEnabled(false);
        emailField.setEnabled(false);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = findViewById(R.id.user_info_settings_view);
        // Uses the window token of the root view to close the soft keyboard, with no extra flags.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSettings = CurrentUser.getInstance();

        setContentView(R.layout.activity_settings_user_info);

        this.nameField = findViewById(R.id.user_name_edit_field);
        this.emailField = findViewById(R.id.user_email_edit_field);

        // Needs both fields found just above; they show the stored values until the user edits
        // them.
        loadUserDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_user, menu);

        this.saveMenuItem = menu.findItem(R.id.user_info_settings_save_button);
        saveMenuItem.setOnMenuItemClickListener(this::onSaveClicked);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        getAnalytics().trackScreen("UserDetails");
    }
}
