/*
 * Help menu screen that hosts HelpTipsFragment in its container. Each public method taking a View
 * is a row action. It first logs a "ui_action"/"tap_row" analytics event with its own label, then
 * opens WebViewActivity with title and URL extras, another app screen, or an external ACTION_VIEW
 * link. Every resume records a screen view, and the up button simply finishes the activity.
 */
package ch.albenor.pathshare.ui.activities;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.AnalyticsTracker;
import ch.albenor.pathshare.helpers.AppConfig;
import ch.albenor.pathshare.ui.fragments.HelpTipsFragment;

public class HelpAndTipsActivity extends AppCompatActivity {
  /**
   * The tracker is looked up on each call rather than cached, so events go to whichever tracker
   * the Application holds at that moment.
   */
  private AnalyticsTracker analytics() {
    return Application.getInstance().getAnalyticsTracker();
  }

  public void donate(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.donate", null);

    // The page title and address go in as the "title" and "url" extras, the same keys that showFaq
    // and showPrivacy use.
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("title", getString(R.string.help_donate));
    intent.putExtra("url", getString(R.string.donate_url));
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help_tips);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    FragmentManager fragmentManager = getFragmentManager();
    HelpTipsFragment fragment = new HelpTipsFragment();
    // replace swaps out any fragment already in the container, so recreating the activity does not
    // stack a second copy. This uses the platform FragmentManager, not the AndroidX one.
    fragmentManager.beginTransaction()
        .replace(R.id.container, fragment)
        .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up finishes the activity, which returns to whichever screen started it rather than to a
        // fixed parent.
        this.finish();

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    analytics().trackScreen("HelpAndTips");
  }

  public void rateApp(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.rate_app", null);

    Uri uri = Uri.parse(getString(R.string.market_url));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

    // If no installed app handles the market URI, startActivity throws ActivityNotFoundException.
    // It is logged as a warning and the tap has no further effect.
    try {
      this.startActivity(intent);
    } catch (ActivityNotFoundException exception) {
      Log.w(HelpAndTipsActivity.class.getSimpleName(), "Unable to find market app", exception);
    }
  }

  public void showBlog(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.blog", null);

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.blog_url)));

    this.startActivity(intent);
  }
  public void showFaq(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.help", null);

    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("title", getString(R.string.help_faq));
    // The URL is the configured API base plus a string-resource suffix, so it follows whichever
    // environment AppConfig points at.
    intent.putExtra("url", AppConfig.INSTANCE.getBaseApiUrl() + getString(R.string.faq_url_suffix));
    this.startActivity(intent);
  }

  public void showFeedback(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.feedback", null);
    this.startActivity(new Intent(this, FeedbackActivity.class));
  }

  public void showHomepage(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.landing_page", null);
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("googlechrome://navigate?url=" + AppConfig.INSTANCE.getBaseApiUrl()));
    this.startActivity(intent);
  }

  public void showIntro(View v) {
    analytics().trackEvent("ui_action", "tap_row", "help.intro", null);
    this.startActivity(new Intent(this, IntroSlideActivity.class));
  }

  public void showPrivacy(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.terms", null);
    Intent intent = new Intent(this, WebViewActivity.class);
    intent.putExtra("title", getString(R.string.help_terms));
    intent.putExtra("url", AppConfig.INSTANCE.getBaseApiUrl() + getString(R.string.terms_url_suffix));
    this.startActivity(intent);
  }

  public void showReferral(View view) {
    analytics().trackEvent("ui_action", "tap_row", "help.referral", null);
    // Same scheme as showHomepage, with the referral path resource appended to the base URL.
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(
            "googlechrome://navigate?url=" + AppConfig.INSTANCE.getBaseApiUrl() + getString(
                R.string.referral_url))
    );
    this.startActivity(intent);
  }
}
