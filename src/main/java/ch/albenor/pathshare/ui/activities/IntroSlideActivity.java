/*
 * Intro walkthrough: a ViewPager pages through eight IntroSlideFragment slides, each built from
 * its position. Every page change invalidates the options menu so it is rebuilt for the new slide.
 * The menu handler moves to the next slide, or closes the activity on skip or finish. Up navigates
 * to HomeActivity.
 */
package ch.albenor.pathshare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.ui.fragments.IntroSlideFragment;

public class IntroSlideActivity extends AppCompatActivity {
  private ViewPager pager;

  public void exitIntro(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro_slide);

    this.pager = findViewById(R.id.pager);

    FragmentManager fragmentManager = getSupportFragmentManager();
    SlidesAdapter adapter = new SlidesAdapter(fragmentManager);
    this.pager.setAdapter(adapter);
    // Refresh the menu so its actions match the current slide
    this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        invalidateOptionsMenu();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.intro_slide, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = new Intent(this, HomeActivity.class);
        // navigateUpTo returns to HomeActivity rather than to whichever screen opened the intro.
        androidx.core.app.NavUtils.navigateUpTo(this, upIntent);

        return true;

      case R.id.action_next:
        // ViewPager clamps the index to the last slide, so next on slide 7 of 0–7 leaves the pager
        // where it is.
        this.pager.setCurrentItem(this.pager.getCurrentItem() + 1);

        return true;

      case R.id.action_skip:
      case R.id.action_finish:
        // exitIntro never reads its View argument, so null is acceptable here.
        this.exitIntro(null);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * FragmentStatePagerAdapter destroys off-screen slide fragments and keeps only their saved
   * state. Slides are rebuilt through getItem as the user pages back and forth.
   */
  private class SlidesAdapter extends FragmentStatePagerAdapter {
    SlidesAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // Fixed slide count, so getItem only receives positions 0 to 7.
      return 8;
    }

    @Override
    public Fragment getItem(int position) {
      return IntroSlideFragment.newInstance(position);
    }
  }
}
