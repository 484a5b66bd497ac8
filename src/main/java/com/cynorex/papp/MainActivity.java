package com.cynorex.papp;

import app.info.TabsFragment;
import app.info.AboutFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.ImageSourceHandler;
import app.dialog.OldVersionDialog;
import app.dialog.WhatsNewDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.model.ResultListener;

import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;

import app.scan.DialogFactory;

import app.callback.ApiCallback;

public class MainActivity extends AppCompatActivity implements ResultListener {

    private BottomNavigationView bottomNavigation;
    private MedicationDbHelper dbHelper;
    private ImageSourceHandler resultHandler;

    private MainTab currentTab = MainTab.DEFAULT_TAB;
    private MainPagerAdapter pagerAdapter;
    /**
     * Reports false to the same callback the sync dialog would use, declining the pending link
     * data without showing a dialog.
     */
    private void declinePendingLink() {
        ApiCallback callback = createLoginCallback();
        callback.onResult(false);
    }


    private boolean hasIntentData() {
        return getIntent() != null && getIntent().getData() != null;
    }


    /**
     * Tabs are matched by menu id, and the pager switches without a smooth scroll. Returning false
     * for an unknown id leaves the navigation item unselected.
     */
    private boolean onNavItemSelected(ViewPager2 viewPager, MenuItem menuItem) {
        for (MainTab tab : MainTab.values()) {
            if (menuItem.getItemId() == tab.getMenuId()) {
                viewPager.setCurrentItem(tab.getIndex(), false);
                currentTab = tab;
                return true;
            }
        }
        return false;
    }


    private static void confirmDialogAction(ApiCallback callback, DialogInterface dialog, int which) {
        callback.onResult(true);
    }


    /**
     * The intent data is cleared first so that onResume does not offer the same link again. On
     * success, the profile becomes current and Plans is reselected even if it is already showing.
     */
    private void onSessionResult(boolean success, long profileId) {
        getIntent().setData(null);

        if (success) {
            AppPreferences.getInstance(this).setCurrentProfile(profileId);
            selectTabInternal(MainTab.PLANS, true);
        }
    }

    private void selectTab(MainTab tab) {
        selectTabInternal(tab, false);
    }

    private void selectTabInternal(MainTab targetTab, boolean forceReselect) {
        // The bottom navigation view can only select one visible item.
        // If the user is already on the target tab, simulate a reselection by switching
        // to another tab first. This ensures the callback is triggered.
        if (currentTab.equals(targetTab) && forceReselect) {
            // Any other tab will do: Profiles when the target is Info, otherwise Info.
            bottomNavigation.setSelectedItemId(
                    targetTab.getMenuId() == MainTab.INFO.getMenuId() ? MainTab.PROFILES.getMenuId() : MainTab.INFO.getMenuId()
            );
        }

        bottomNavigation.setSelectedItemId(targetTab.getMenuId());
        currentTab = targetTab;
    }


    private ApiCallback createLoginCallback() {
        return DialogFactory.getInstance().createCallback(this, getIntent(), this::onSessionResult);
    }
    private void goToWelcome() {
        startActivity(new Intent(this, WelcomeScreenActivity.class));
        finish();
    }


    @Override
    public void onResult(ImageSourceHandler handler) {
        resultHandler = handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The registered handler gets the first chance. If it consumes the result, nothing below
        // runs.
        if (resultHandler != null && resultHandler.onActivityResult(requestCode, resultCode, data))
            return;

        // Only request code 206 with RESULT_OK and extras is handled here. A missing tab extra
        // gives -1, which skips the tab change, and unknown indices fall back to DEFAULT_TAB.
        if (requestCode == 206 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            int clickedBottomNavItem = data.getIntExtra("bottom_nav_item_clicked", -1);
            if (clickedBottomNavItem >= 0)
                selectTab(MainTab.fromIndex(clickedBottomNavItem));

            if (data.getExtras().getBoolean("switch_to_active_tab", false)) {
                TabsFragment plansFragment = pagerAdapter.getPlansFragment();
                // The value is null until the adapter has created the Plans page.
                if (plansFragment != null)
                    plansFragment.showFirstPage();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from Plans. From any other tab it returns to Plans.
        if (currentTab == MainTab.PLANS) {
            super.onBackPressed();
        } else {
            selectTab(MainTab.PLANS);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());

        setContentView(R.layout.activity_main);
        AppUtils.configureActionBar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        dbHelper = MedicationDbHelper.getInstance(this);

        // Setup UI components
        bottomNavigation = findViewById(R.id.bottomNav);
        ViewPager2 viewPager = findViewById(R.id.mainFragmentContainer);
        pagerAdapter = new MainPagerAdapter(this, this);
        viewPager.setAdapter(pagerAdapter);
        // Disable user swiping
        viewPager.setUserInputEnabled(false);

        // The limit keeps pages on both sides, so with three tabs every page stays created. For
        // example, from index 0, pages 1 and 2 are kept.
        int targetPageLimit = 2;

        // Keep fragments alive
        viewPager.setOffscreenPageLimit(targetPageLimit);

        // Let the BottomNavigationView control the ViewPager2
        bottomNavigation.setOnItemSelectedListener((MenuItem item) -> onNavItemSelected(viewPager, item));

        // Manually handle fragment visibility and the checked navigation item
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            MenuItem selectedItem = null;
            private Fragment currentFragment = null;

            private void showFragmentAt(ViewPager2 viewPager) {
                // This relies on FragmentStateAdapter tagging fragments "f" plus the item id.
                // Since getItemId is not overridden, the item id equals the position.
                currentFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
                if (currentFragment != null)
                    currentFragment.setHasOptionsMenu(true);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                //Uncheck the previous checked navigation bar item logo
                bottomNavigation.getMenu().getItem(currentTab.getIndex()).setChecked(false);

                if (currentFragment != null) {
                    currentFragment.setHasOptionsMenu(false);
                }

                // Wait for the fragment to be added by
                // posting to the viewpage's message queue
                viewPager.post(() -> showFragmentAt(viewPager));

                //Check the clicked navigation bar item logo
                bottomNavigation.getMenu().getItem(position).setChecked(true);
                selectedItem = bottomNavigation.getMenu().getItem(position);
            }
        });

        selectTab(MainTab.DEFAULT_TAB);

        // Show old preview version warning
        OldVersionDialog.showOldVersionWarning(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (resultHandler == null || !resultHandler.onRequestPermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Open the welcome screen if no pharmacy info is stored
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        // Without stored pharmacy info, the app goes to the welcome screen. The return skips the
        // profile and link checks.
        if (appPreferences.loadPharmacyInfo() == null) {
            goToWelcome();
            return;
        }

        // With no profiles, link data triggers the sync dialog. With profiles, the link is
        // declined and only the what's-new dialog may appear.
        if (dbHelper.isProfileTableEmpty()) {
            if (hasIntentData()) {
                ApiCallback callback = createLoginCallback();
                AppUtils.createAlertBuilder(this)
                        .setTitle(R.string.dialog_sync_title)
                        .setMessage(R.string.dialog_sync_message)
                        .setPositiveButton(R.string.button_cancel, null)
                        .setNegativeButton(R.string.dialog_sync_action,
                                (dialog, which) -> confirmDialogAction(callback, dialog, which))
                        .show();
            }
        } else {
            if (hasIntentData())
                declinePendingLink();
            WhatsNewDialog.showIfNew(this);
        }
    }

    private static class MainPagerAdapter extends FragmentStateAdapter {
        private final MainActivity activity;
        private TabsFragment plansFragment = null;

        public MainPagerAdapter(FragmentActivity fragmentActivity, MainActivity activity) {
            super(fragmentActivity);
            this.activity = activity;
        }

        @Override
        public Fragment createFragment(int position) {
            // plansFragment is cached only when the adapter creates the Plans page through this
            // method.
            Fragment fragment = MainTab.fromIndex(position).createFragment(activity);
            if (position == MainTab.PLANS.getIndex()) {
                plansFragment = (TabsFragment) fragment;
            }
            return fragment;
        }

        public TabsFragment getPlansFragment() {
            return plansFragment;
        }

        @Override
        public int getItemCount() {
            return MainTab.values().length;
        }
    }

    /**
     * Indices must run 0 to n-1 in menu order, because the page change callback uses the pager
     * position directly as the menu item index.
     */
    enum MainTab {
        PROFILES(0, R.id.action_profiles),
        PLANS(1, R.id.action_medication_plan),
        INFO(2, R.id.action_about),;

        private static final MainTab DEFAULT_TAB = PLANS;

        private final int index;
        private final int menuId;

        /**
         * Finds the tab corresponding to the given index.
         *
         * @param index The index to search for.
         * @return The tab or DEFAULT_TAB if no tab has the specified index.
         */
        public static MainTab fromIndex(int index) {
            for (MainTab tab : MainTab.values()) {
                if (tab.getIndex() == index)
                    return tab;
            }
            return DEFAULT_TAB;
        }

        private MainTab(int index, int menuId) {
            this.index = index;
            this.menuId = menuId;
        }

        private static void selectProfilesTab(MainActivity activity) {
            activity.selectTab(PROFILES);
        }

        public Fragment createFragment(MainActivity activity) {
            switch (this) {
                case INFO:
                    return AboutFragment.newInstance(false);
                case PROFILES:
                    return new PlanListFragment();
            }

            // PLANS, and any tab not listed above, gets a TabsFragment whose pending action
            // switches to the Profiles tab.
            TabsFragment fragment = new TabsFragment();
            fragment.setPendingAction(() -> selectProfilesTab(activity));
            return fragment;
        }

        public int getIndex() {
            return index;
        }

        public int getMenuId() {
            return menuId;
        }
    }
}
