/*
 * Runs an onboarding ViewPager whose page count is the number of about_titles entries, minus one
 * when profiles already exist, which drops the highest-index page. Each page change redraws the
 * dot indicator. On the last page it also hides Next and relabels Skip as begin. Next on the last
 * page sets RESULT_OK and opens ProfilAendern for the meta profile, while Skip on the last page
 * finishes with RESULT_CANCELED.
 */
package com.cynorex.papp;

import app.util.AppLog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

public class WelcomeScreenActivity extends AppCompatActivity {

    private ViewPager pager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private WelcomePagerAdapter pagerAdapter;
    private Button skipButton;
    private Button nextButton;

    /**
     * Set in onCreate before the adapter is created. The adapter, the dots and both buttons read
     * it.
     */
    private int pageCount;

    private void updateDots(int position) {
        // All dots are rebuilt on each call. Both colour arrays are indexed by the selected page,
        // so each needs an entry for every page.
        dots = new TextView[pageCount];
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Every dot first gets the inactive colour of the selected page, and then the selected
            // dot is recoloured below.
            dots[i].setTextColor(colorsInactive[position]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > position) {
            dots[position].setTextColor(colorsActive[position]);
        }
    }

    private void setFullscreen() {
        // The layout flags let content extend under the status bar, which is then made
        // transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            // On the last page, Next is hidden and Skip becomes the begin button that closes the
            // screen.
            if (position == pageCount - 1) {
                nextButton.setVisibility(View.GONE);
                skipButton.setText(getString(R.string.begin));
            } else {
                nextButton.setVisibility(View.VISIBLE);
                skipButton.setText(getString(R.string.skip));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public class WelcomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new OnboardingPageFragment built from its index.
            return OnboardingPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    private void finishWithResult(boolean setProfile) {
        // Only the begin-via-Next path opens the meta profile editor and reports RESULT_OK.
        if(setProfile) {
            setResult(RESULT_OK);
            Intent intent = new Intent(this, ProfilAendern.class);
            intent.putExtra("is_meta_profil", true);
            startActivity(intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private int nextIndex(int offset) {
        return pager.getCurrentItem() + offset;
    }

    private void onSkipClick(View v) {
        // Before the last page, Skip jumps to index pageCount, which ViewPager clamps to the last
        // page. For example, with 4 pages, Skip on page 1 jumps to page 3, and Skip on page 3
        // finishes with RESULT_CANCELED.
        if(nextIndex(1) < pageCount) {
            pager.setCurrentItem(pageCount);
        } else {
            finishWithResult(false);
        }
    }

    private void onNextClick(View v) {
        int next = nextIndex(1);
        // Next advances one page. On the last page, next equals pageCount, so the screen finishes
        // with RESULT_OK.
        if(next < pageCount) {
            pager.setCurrentItem(next);
        } else {
            finishWithResult(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());

        pageCount = getResources().getStringArray(R.array.about_titles).length;

        MedicationDbHelper dbHandler = MedicationDbHelper.getInstance(this);
        // When profiles already exist, pageCount is reduced by one, so the highest-index page is
        // never shown.
        if(!dbHandler.isProfileTableEmpty()) {
            pageCount--;
        }

        setFullscreen();

        setContentView(R.layout.activity_welcome_screen);

        pager = findViewById(R.id.viewPager);
        dotsLayout = findViewById(R.id.dotsLayout);
        skipButton = findViewById(R.id.skipButton);
        nextButton = findViewById(R.id.nextButton);

        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        // ViewPager does not report the initial page, so it is selected manually. This draws the
        // dots and sets the button labels after the views are bound.
        pageChangeListener.onPageSelected(0);

        skipButton.setOnClickListener(this::onSkipClick);
        nextButton.setOnClickListener(this::onNextClick);
    }
}
