/*
 * Collects a title and a duration for a new session and hands submission to SessionSetupPresenter,
 * which answers through freeze, unfreeze, showLongDurationWarning and openSession. Tapping the
 * start menu item calls submit. A DurationPicker built over an hour picker and a minute picker
 * supplies the minutes and is seeded with the presenter's default. On success, openSession
 * finishes this screen and starts SessionActivity with the presenter's token as the
 * "session_token" extra.
 */
package ch.albenor.pathshare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.presenters.SessionSetupPresenter;
import ch.albenor.pathshare.view.ProfileView;
import ch.albenor.pathshare.session.ui.DurationPicker;

public final class SessionSetupActivity
        extends PresenterActivity<SessionSetupPresenter>
        implements ProfileView {

    private View progressBar;

    private EditText titleField;

    /**
     * Created in setupDurationPicker during onCreate; getDuration reads it, so it must not be
     * called before then.
     */
    private DurationPicker durationPicker;

    private MenuItem startMenuItem;

    private TextView durationText;

    @Override
    protected SessionSetupPresenter createPresenter() {
        return new SessionSetupPresenter(this);
    }

    @Override
    public Integer getDuration() {
        return durationPicker.getTotalMinutes();
    }

    @Override
    public void unfreeze() {
        // startMenuItem exists only after onCreateOptionsMenu has run, and both unfreeze and freeze
        // depend on it.
        progressBar.setVisibility(View.INVISIBLE);
        startMenuItem.setEnabled(true);
    }

    @Override
    public void openSession() {
        Toast.makeText(this, R.string.session_setup_started, Toast.LENGTH_SHORT).show();
        // Finishing before starting SessionActivity takes this setup screen off the back stack, so
        // going back from the session does not return to the form.
        finish();

        Intent sessionIntent = new Intent(getApplicationContext(), SessionActivity.class);
        // The token is read from the presenter at the moment the session opens.
        sessionIntent.putExtra("session_token", getPresenter().getToken());
        startActivity(sessionIntent);
    }

    @Override
    public void showLongDurationWarning() {
        // The listener given to onPositive calls requestSession. Nothing else in this dialog reaches the
        // presenter.
        MaterialDialog warningDialog = new MaterialDialog.Builder(this)
                .title(R.string.session_setup_duration_warning_title)
                .content(R.string.session_setup_duration_warning_message)
                .positiveText(R.string.general_proceed)
                .negativeText(R.string.general_cancel)
                .contentLineSpacing(1.0F)
                .onPositive((dialog, which) -> getPresenter().requestSession())
                .build();
        warningDialog.show();
    }

    @Override
    public void freeze() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabling the start item while the progress bar shows blocks a second submit, and
        // unfreeze reverses both changes.
        startMenuItem.setEnabled(false);
    }

    @Override
    public String getSessionTitle() {
        return titleField.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_setup);

        // super.onCreate has already created the presenter and called its onCreate; initViews must
        // follow setContentView because it looks up views in that layout.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.session_setup, menu);

        // Kept in a field because freeze and unfreeze toggle it later.
        this.startMenuItem = menu.findItem(R.id.session_setup_start_button);
        startMenuItem.setOnMenuItemClickListener(item ->
        {
            trackEvent("ui_action", "tap_button", "session_setup.start", null);
            getPresenter().submit();

            // Returning false does not consume the click, so the menu's usual item handling still
            // runs after submit.
            return false;
        });
        return true;
    }

    /**
     * The View parameter is unused; the signature fits a click handler, and each call flips the
     * picker between visible and gone.
     */
    public final void showDurationPicker(View view) {
        View picker = findViewById(R.id.session_setup_duration_picker);
        picker.setVisibility(picker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        titleField = findViewById(R.id.session_setup_title_field);

        durationText = findViewById(R.id.duration_text);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setupDurationPicker();
    }

    private void setupDurationPicker() {
        NumberPicker hourPicker = findViewById(R.id.session_setup_duration_hour_picker);
        NumberPicker minutePicker = findViewById(R.id.session_setup_duration_minute_picker);

        // durationText is passed in here, so initViews must assign it before calling this method.
        this.durationPicker = new DurationPicker(hourPicker, minutePicker, durationText, this);
        durationPicker.setTotalMinutes(getPresenter().getDefaultDuration());
    }
}
