/*
 * Shows the current patient's header and a two-tab pager of current and history pages, or an empty
 * state when no patient is found. The patient is looked up each time, from the profile id in
 * AppPreferences, through the repository. updateContent reruns that lookup on view creation, on
 * resume, after the avatar dialog, and whenever a page reports changed plans. Pages are
 * CursorProvider instances told by is_active which tab they serve. A page-change callback moves
 * options-menu ownership to the visible page.
 */
package app.info;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.ImageSourceHandler;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cynorex.papp.CursorProvider;
import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;
import com.cynorex.papp.view.CircularImageView;

import app.model.Patient;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BitmapLoader;

/**
 * The tab fragment for current patient profile data and history.
 *
 */
public class TabsFragment extends Fragment {

    /** The repo. */
    private MedicationDbHelper repository;

    /** The empty state container. */
    private View emptyView;

    /** The main content container. */
    private View contentView;

    /** The header views. */
    private TextView titleView;
    private TextView subtitleView;
    private CircularImageView avatarView;
    private ImageView badgeView;

    /** The tab layout and pager. */
    private TabLayout tabLayout;
    private ViewPager2 pager;
    private TabLayoutMediator tabMediator;

    /** Action run when the main button is clicked. */
    private Runnable pendingAction;

    /**
     * Runs the pending action.
     */
    private void onActionClick(View v) {
        // With no action set through setPendingAction, the main button click does nothing.
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    /**
     * Handles a click on the secondary button.
     */
    private static void onButtonClicked(Button btn, View v) {
        AppUtils.sendBackKey(btn);
    }

    /**
     * Forwards to updateContent.
     */
    private void refresh() {
        updateContent();
    }

    /**
     * Shows the avatar chooser.
     */
    private void showAvatarDialog(View v) {
        // The chooser gets the current patient and calls refresh when it is done, so the header
        // shows a new avatar.
        ImageSourceHandler.create(requireActivity(), loadCurrentEntry(), this::refresh);
    }

    /**
     * Configures a tab.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        // Position 0 is the current tab and position 1 is the history tab, matching the is_active
        // flag set in TabsAdapter.
        tab.setText(position == 0 ?
                getResources().getString(R.string.title_current) :
                getResources().getString(R.string.title_history)
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tabs, container, false);
        repository = MedicationDbHelper.getInstance(getContext());

        emptyView = root.findViewById(R.id.input_state);
        contentView = root.findViewById(R.id.cur_history);
        tabLayout = root.findViewById(R.id.tabs);
        pager = root.findViewById(R.id.pager);

        titleView = root.findViewById(R.id.tv_patient_name);
        subtitleView = root.findViewById(R.id.tv_patient_dob);
        avatarView = root.findViewById(R.id.image_patient_profile);
        badgeView = root.findViewById(R.id.badge_avatar);

        Button actionButton = root.findViewById(R.id.button_save);
        Button btnAux = root.findViewById(R.id.button_discard);

        actionButton.setOnClickListener(this::onActionClick);
        btnAux.setOnClickListener(v -> onButtonClicked(btnAux, v));
        avatarView.setOnClickListener(this::showAvatarDialog);

        TabsAdapter adapter = new TabsAdapter(getChildFragmentManager(), getViewLifecycleOwner().getLifecycle());
        pager.setAdapter(adapter);

        // Swiping is turned off, so pages change only through tab taps or showFirstPage.
        pager.setUserInputEnabled(false);

        pager.setOffscreenPageLimit(1);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private Fragment currentFragment = null;

            private void updateCurrentFragment() {
                // FragmentStateAdapter tags its fragments "f" plus the item id, which by default
                // is the position. This finds the fragment of the page now shown.
                currentFragment = TabsFragment.this.getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
                if (currentFragment != null) {
                    currentFragment.setHasOptionsMenu(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The page being left gives up its menu before the new page claims one, so only
                // one page's menu items show at a time.
                if (currentFragment != null) {
                    currentFragment.setHasOptionsMenu(false);
                }
                // Posting defers the lookup to a later turn of the message queue, giving the newly
                // selected page's fragment time to be added.
                pager.post(this::updateCurrentFragment);
            }
        });

        tabMediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> configureTab(tab, position)
        );
        tabMediator.attach();

        updateContent();

        return root;
    }

    /**
     * Cleans up before destroy.
     */
    @Override
    public void onDestroyView() {
        // The mediator and adapter are released with the view because the adapter was bound to the
        // view's lifecycle.
        tabMediator.detach();
        pager.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Refreshes on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    /**
     * Sets up views, or empty state.
     */
    private void updateContent() {
        Patient current = loadCurrentEntry();

        // If there is no profile for the stored id, the empty state shows. The pager is made
        // invisible rather than gone, so it keeps its place in the layout.
        if (current == null) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            pager.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);

            // The badge shows only when a stored image is loaded; the placeholder image gets no
            // badge.
            if (BitmapLoader.hasBitmap(current.getImagePath())) {
                Bitmap profileImg = BitmapLoader.loadBitmap(current.getImagePath());
                avatarView.setImageBitmap(profileImg);
                badgeView.setVisibility(View.VISIBLE);
            } else {
                avatarView.setImageResource(BitmapLoader.placeholderResId());
                badgeView.setVisibility(View.GONE);
            }

            String name = current.getFullName();
            String dob = current.getBirthDate();

            titleView.setText(name);
            subtitleView.setText(dob);
        }
    }

    /**
     * Returns the current patient.
     */
    private Patient loadCurrentEntry() {
        // Every call asks the repository again, so the result follows any change of the selected
        // profile.
        long currentId = AppPreferences.getInstance(getContext()).getCurrentProfile();
        return repository.getProfile(currentId);
    }

    /**
     * Switches to the first tab.
     */
    public void showFirstPage() {
        pager.setCurrentItem(0);
    }

    /**
     * Sets the callback to run on main action.
     */
    public void setPendingAction(Runnable callback) {
        pendingAction = callback;
    }

    private class TabsAdapter extends FragmentStateAdapter {

        public TabsAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            // Only the first page is marked active; the second page gets false.
            args.putBoolean("is_active", position == 0);

            CursorProvider frag = new CursorProvider();
            frag.setArguments(args);

            // A plan change in either page reloads the header and the visibility state through
            // refresh.
            frag.setOnPlansChangedListener(TabsFragment.this::refresh);

            return frag;
        }

        @Override
        public int getItemCount() {
            // There are always two pages, and configureTab and createFragment both assume
            // positions 0 and 1.
            return 2;
        }
    }
}
