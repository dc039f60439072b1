/*
 * Feedback form screen backed by FeedbackPresenter. A tap on send only calls submit. The
 * TrackingView methods give the presenter the two text fields, an empty-text toast, the busy
 * toggle and a thank-you that closes the screen. It has no state beyond its bound views.
 */
package ch.albenor.pathshare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.view.TrackingView;
import ch.albenor.pathshare.presenters.FeedbackPresenter;

/**
 * View driven by FeedbackPresenter. freeze and unfreeze toggle the progress bar and send button.
 */
public class FeedbackActivity extends PresenterActivity<FeedbackPresenter> implements TrackingView {
  /**
   * These fields are assigned in bindViews during onCreate and stay null before that. Any view
   * method called earlier would fail.
   */
  private Button sendButton;
  private EditText feedbackField;
  private EditText contactField;
  private View progressBar;

  private void setupListeners() {
    this.sendButton.setOnClickListener(view -> this.onSendClicked(view));
  }

  private void bindViews() {
    this.progressBar = this.findViewById(R.id.progress_bar);
    this.contactField = this.findViewById(R.id.feedback_contact_text);
    this.feedbackField = this.findViewById(R.id.feedback_feedback_text);
    this.sendButton = this.findViewById(R.id.feedback_send_button);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void onSendClicked(View view) {
    getPresenter().submit();
  }

  @Override
  public String getContact() {
    // Returns the field's current text, which is an empty string when nothing was typed.
    return this.contactField.getText().toString();
  }

  @Override
  protected FeedbackPresenter createPresenter() {
    return new FeedbackPresenter(this);
  }

  /**
   * Undoes freeze; every freeze needs a matching unfreeze or the send button stays disabled.
   */
  @Override
  public void unfreeze() {
    this.progressBar.setVisibility(View.INVISIBLE);
    this.sendButton.setEnabled(true);
  }

  @Override
  public void freeze() {
    this.progressBar.setVisibility(View.VISIBLE);
    this.sendButton.setEnabled(false);
  }

  @Override
  public String getFeedbackText() {
    return this.feedbackField.getText().toString();
  }

  @Override
  public void showNoTextError() {
    Toast.makeText(this, R.string.feedback_no_text_error_message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before bindViews, because findViewById searches the inflated content.
    // Listeners are attached after binding so that sendButton is no longer null.
    this.setContentView(R.layout.activity_feedback);
    this.bindViews();
    this.setupListeners();
  }

  @Override
  public void thankAndClose() {
    Toast.makeText(this, R.string.feedback_thank_you, Toast.LENGTH_LONG).show();
    // The toast is shown before finish, so it stays on screen after the activity closes.
    this.finish();
  }
}
