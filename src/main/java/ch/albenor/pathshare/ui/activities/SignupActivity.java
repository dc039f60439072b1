/*
 * Signup form for a name and an email. Tapping save logs an event and calls
 * SignupPresenter.submit. The presenter reads the fields and the "session_token" extra through the
 * getters here. It answers through the error toasts, freeze and unfreeze, and the two open
 * methods. openSession goes to SessionActivity with a token and openSessionSetup goes to
 * SessionSetupActivity. Both open methods finish this screen first, so it leaves the back stack.
 */
package ch.albenor.pathshare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.presenters.SignupPresenter;
import ch.albenor.pathshare.view.ItemView;

public class SignupActivity extends PresenterActivity<SignupPresenter> implements ItemView {

    private View progressBar;
    private EditText nameField;
    private EditText emailField;
    private Button saveButton;

    @Override
    protected SignupPresenter createPresenter() {
        return new SignupPresenter(this);
    }

    @Override
    public String getName() {
        return nameField.getText().toString();
    }

    @Override
    public String getSessionToken() {
        // Comes from the intent that launched this screen; it is null when that intent has no such
        // extra.
        return getIntent().getStringExtra("session_token");
    }

    @Override
    public String getEmail() {
        return emailField.getText().toString();
    }

    @Override
    public void showNoNameError() {
        Toast.makeText(this, R.string.user_setup_no_name_error_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showInvalidEmailError() {
        Toast.makeText(this, R.string.user_setup_no_valid_email_error_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openSession(String sessionToken) {
        finish();

        Intent sessionIntent = new Intent(this, SessionActivity.class);
        // Passes the token the presenter handed in, not the one read by getSessionToken.
        sessionIntent.putExtra("session_token", sessionToken);
        startActivity(sessionIntent);
    }

    @Override
    public void openSessionSetup() {
        finish();
        startActivity(new Intent(this, SessionSetupActivity.class));
    }

    @Override
    public void freeze() {
        progressBar.setVisibility(View.VISIBLE);
        nameField.setEnabled(false);
        emailField.setEnabled(false);
        // All inputs stay locked while a request runs, so a second save cannot be sent.
        // unfreeze() undoes exactly these four changes.
        saveButton.setEnabled(false);
    }

    @Override
    public void unfreeze() {
        // INVISIBLE hides the progress bar but keeps its space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
        nameField.setEnabled(true);
        emailField.setEnabled(true);
        saveButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        initViews();
        // Must follow initViews, since it uses the saveButton found there.
        setupSaveButton();
    }

    private void setupSaveButton() {
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        nameField = findViewById(R.id.user_name_field);
        emailField = findViewById(R.id.user_email_field);
        saveButton = findViewById(R.id.save_button);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void onSaveClicked(View view) {
        // Logs through the presenter directly; trackEvent in the base class would do the same
        // call.
        getPresenter().logEvent("ui_action", "tap_button", "user_signup.save", null);
        getPresenter().submit();
    }
}
