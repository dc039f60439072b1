/*
 * Start screen driven by HomePresenter. Both start buttons log the same tap and ask the presenter
 * to check setup. Each creation runs a new FirebaseRegistrationTask, and each start reads any
 * Branch link through BranchLinkHandler. onNewIntent stores the incoming intent as the current
 * one. The menu handlers open help and settings, and the terms link opens in WebViewActivity.
 */
package ch.albenor.pathshare.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AppConfig;
import ch.albenor.pathshare.helpers.BranchLinkHandler;
import ch.albenor.pathshare.helpers.FirebaseRegistrationTask;
import ch.albenor.pathshare.view.PairingView;
import ch.albenor.pathshare.presenters.HomePresenter;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Start screen. The PairingView callbacks open the next screen or show a Play services error.
 */
public final class HomeActivity extends PresenterActivity<HomePresenter> implements PairingView {
  private ImageButton mapStartButton;
  private Button textStartButton;

  private final void setupStartButtons() {
    // One listener serves both the map image and the text button, so either tap sends the same
    // "home.start" event and presenter call.
    View.OnClickListener startClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        HomeActivity.this.trackEvent("ui_action", "tap_button", "home.start", null);
        getPresenter().checkSetup();
      }
    };

    this.mapStartButton.setOnClickListener(startClickListener);
    this.textStartButton.setOnClickListener(startClickListener);
  }

  private final void bindViews() {
    this.mapStartButton = this.findViewById(R.id.map_start_button);
    this.textStartButton = this.findViewById(R.id.text_start_button);
    ActionBar actionBar = this.getSupportActionBar();
    // getSupportActionBar returns null when the theme has no action bar. Zero elevation removes
    // its shadow so it sits flat on the screen.
    if (actionBar != null) {
      actionBar.setElevation(0.0F);
    }

  }

  @Override
  protected HomePresenter createPresenter() {
    return new HomePresenter(this);
  }

  @Override
  public void openSessionSetup() {
    this.startActivity(new Intent(this, SessionSetupActivity.class));
  }

  @Override
  public void openSignupForSession(String sessionShortToken) {
    Intent intent = new Intent(this, SignupActivity.class);
    // The short token travels as the "session_token" extra, the same key that openSession uses.
    intent.putExtra("session_token", sessionShortToken);
    this.startActivity(intent);
  }

  @Override
  public void openSignup() {
    this.startActivity(new Intent(this, SignupActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_home);
    // An empty title keeps the action bar free of any text.
    this.setTitle("");
    this.bindViews();
    this.setupStartButtons();
    // A new task object is created on every onCreate, so registration runs again whenever the
    // activity is recreated.
    new FirebaseRegistrationTask().execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.home, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent replaces the launch intent, so later getIntent calls return this newer intent
    // instead of the first one.
    this.setIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    this.trackScreen("User");
  }

  @Override
  protected void onStart() {
    super.onStart();
    // This runs on every onStart, including returns from other screens, not only on the first
    // launch.
    new BranchLinkHandler(this).readBranchLink();
  }

  public final void showHelpAndTips(MenuItem item) {
    this.startActivity(new Intent(this, HelpAndTipsActivity.class));
  }

  public final void showPrivacy(View view) {
    this.trackEvent("ui_action", "tap_button", "home.terms", null);
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("title", this.getString(R.string.help_terms));
    // Unlike HelpAndTipsActivity, which reads a string-resource suffix, the terms path here is the
    // literal "/terms?no_layout=true" appended to the base URL.
    intent.putExtra("url", AppConfig.INSTANCE.getBaseApiUrl() + "/terms?no_layout=true");
    this.startActivity(intent);
  }

  public final void showSettings(MenuItem item) {
    this.trackEvent("ui_action", "tap_button", "home.settings", null);
    this.startActivity(new Intent(this, SettingsActivity.class));
  }

  @Override
  public void openSession(String sessionShortToken) {
    Intent intent = new Intent(this, SessionActivity.class);
    intent.putExtra("session_token", sessionShortToken);
    this.startActivity(intent);
  }

  @Override
  public void showPlayServicesError(Integer status) {
    // 1 is the request code handed to the resolution activity. Making the dialog non-cancelable
    // stops back or an outside tap from dismissing it.
    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
    errorDialog.setCancelable(false);
    errorDialog.show();
  }

  @Override
  public void openIntro() {
    startActivity(new Intent(this, IntroSlideActivity.class));
  }
}
