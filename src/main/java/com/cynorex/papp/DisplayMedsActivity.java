/*
 * Shows one medication plan of the current profile and lets the user add entries by barcode scan,
 * typed code or editor, and edit, copy, revive, share or reorder the plan. planId and profileId
 * are set in onCreate and held as shared state; the pager's PlanFragment reports plan switches
 * back through setPlanIdAndRefresh, and refreshAllViews re-reads the plan from MedicationDbHelper
 * to redraw the header, image, status icon, menu and page. A code entry flows through the category
 * dialog, the chooser, a scan or input dialog, startPznSave on a worker thread, a DrugSearchHelper
 * lookup, and PlanSaveCallback into onSaveFinished. Leaving goes through finishWithResult, which
 * hands the caller the bottom-nav choice and a tab-switch flag.
 */
package com.cynorex.papp;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;

import app.dialog.InteractionCheckFragment;
import app.dialog.ListPickerDialog;
import app.dialog.ListType;
import app.dialog.MedicationPicker;
import app.dialog.ProgressDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.cynorex.papp.view.CircularImageView;
import com.cynorex.papp.view.NonSwipeableViewPager;

import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BitmapLoader;
import app.util.DrugSearchHelper;

import app.callback.ApiCallback;

import java.util.List;

public class DisplayMedsActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Pager positions and indexes into the adapter's fragment array; getCount() is 1, so only
     * position 0 is ever created by the pager.
     */
    private final static int ACTIVE_PLAN_TAB = 0;
    private final static int OTHER_PLANS_TAB = 1;
    /**
     * Used for both the medication editor and the observation editor; a RESULT_OK answer only
     * triggers refreshAfterEdit.
     */
    private final static int ADD_MED_REQUEST = 2;
    /**
     * Shares the value 2 with ADD_MED_REQUEST without clashing, because permission results and
     * activity results arrive through different callbacks.
     */
    private final static int ZXING_INTENT_PERMISSIONS_REQUEST = 2;
    /**
     * The plan editor answers with "result_plan_id"; a missing or negative id closes this screen,
     * any other id reloads it.
     */
    private final static int EDIT_PLAN_REQUEST = 3;
    /**
     * Request code for the barcode scan; it is also handed to the result parser together with the
     * result intent.
     */
    private final static int ZXING_INTENT = 49374;

    private SectionsPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;
    /**
     * Package-private because PlanSaveCallback reads it directly.
     */
    MedicationDbHelper database;
    private long profileId;
    private Patient currentProfile;
    /**
     * Package-private for PlanSaveCallback; changed by the fragment's plan listener and by the
     * plan editor's result, and every refresh reads it.
     */
    long planId;
    /**
     * Holds the chosen section across the permission request and the scan activity, because
     * neither callback carries it back.
     */
    private String pendingScanSectionName;
    private CircularImageView profileKeyview;
    private ImageView plan_iconView;
    /**
     * Stays -1 unless a bottom-nav item was picked; finishWithResult only adds it to the result
     * when it is zero or more.
     */
    private int itemClickedOnBottomNav = -1;
    /**
     * Set only by the revive action, just before finishing.
     */
    private boolean isSwitchToActiveTabNeeded = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());
        setContentView( R.layout.activity_display_content );
        final Intent intent = getIntent();


        database = MedicationDbHelper.getInstance(this);
        // A missing "current_plan" extra leaves planId at 0.
        planId = intent.getIntExtra(
                "current_plan",
                0
        );
        profileId = AppPreferences.getInstance(this).getCurrentProfile();
        // Loaded once here; later refreshes reuse this object and do not reload the profile.
        currentProfile = database.getProfile(profileId);
        profileKeyview = findViewById(R.id.profileKeyView);
        final ImageView plan_changeView = findViewById(R.id.plan_changeView);
        plan_iconView = findViewById(R.id.plan_iconView);
        // Must follow the lookup of plan_iconView, which it writes; it returns without touching
        // the icon if the plan does not exist.
        updateStatusIcon();

        plan_changeView.setOnClickListener(
                this::onPlanEditClick
        );
        final TabLayout tabLayout = findViewById(R.id.tabs);
        // The tab strip stays hidden but is still wired to the pager and filled with one tab per
        // page; getCount() returns 1, so there is a single tab.
        tabLayout.setVisibility( View.GONE );

        // Uses the platform fragment manager because this legacy pager adapter works with
        // android.app.Fragment.
        pagerAdapter = new SectionsPagerAdapter( getFragmentManager() );
        viewPager = findViewById( R.id.displayContainer );
        viewPager.setAdapter( pagerAdapter );

        AppUtils.configureActionBar( this );

        // Together with the tab listener below this links pager and tabs both ways: page changes
        // select tabs, tab selections move the pager.
        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(
                        tabLayout
                )
        );

        tabLayout.addOnTabSelectedListener( this );

        tabLayout.removeAllTabs();
        for ( int i = 0; i < pagerAdapter.getCount(); i++ ) {
            tabLayout.addTab(
                    tabLayout.newTab().setText(
                            pagerAdapter.getPageTitle( i )
                    )
            );
        }
        // An empty plan opens the medication list tip; dismissing it calls onTipDismissed.
        if (database.getMedsForPlan(planId).size() == 0) {
            ListPickerDialog.showList(this, ListType.MEDS_LIST);
            ListPickerDialog.setCancelListener(this::onTipDismissed);
        }
        final BottomNavigationView bottomNavigationView =
                findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setOnItemSelectedListener(
                this::onBottomNavItemSelected
        );
        final Handler handler = new Handler( Looper.getMainLooper() );
        // Posted on the main looper so the label animation runs on the UI thread five seconds
        // after creation.
        handler.postDelayed( this::animateAmLabel, 5000L );
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home/up option is handled first and ends the method if consumed.
        if (AppUtils.handleHomeOption(this, item))
            return true;

        if ( item.getItemId() == R.id.action_revive_plan ) {
            // Un-archives the plan, then finishes with the flag that asks the caller to switch to
            // its active tab.
            database.setPlanArchived( planId, false );

            isSwitchToActiveTabNeeded = true;
            finishWithResult();
            return true;
        } else if (item.getItemId() == R.id.action_editPlanAllowChanges) {
            // Both this and the copy action open the same plan options dialog; they differ only in
            // the flag later passed to duplicatePlan.
            showPlanOptions(true);
            return true;
        }else if ( item.getItemId() == R.id.action_create_plan_copy ) {
            showPlanOptions(false);
            return true;
        }else if (item.getItemId() == R.id.action_selectMed) {
            // Adding a medication or an observation is diverted to the plan options dialog when
            // the plan is locked.
            runIfPlanEditable(this::onAddMedicationClicked);
            return true;
        } else if (item.getItemId() == R.id.action_add_observation) {
            runIfPlanEditable(this::openObservationEditor);
            return true;
        } else if (item.getItemId() == R.id.action_change_plan) {
            // Passing true here sends "deactivate" as false to the plan editor.
            openPlanEditor(true);
            return true;
        } else if (item.getItemId() == R.id.action_show_datamatrix) {
            final Intent intent = new Intent(this, ShowDatamatrix.class);
            intent.putExtra("planId", planId);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_sort_list) {
            openReorderMeds();
            return true;
        } else if (item.getItemId() == R.id.action_send) {
            shareMedicationList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //-------select medication-------

    private void saveMedicationFromPzn(final String rawPzn, final String section) {
        final DrugSearchHelper drugSearch = new DrugSearchHelper(this);

        if (!drugSearch.ensureOnline()) {
            ProgressDialog.dismissProgress();
            return;
        }

        final MedicationEntry prescription = new MedicationEntry();
        prescription.setPzn(rawPzn);
        prescription.setPlanId(planId);
        prescription.setSectionName(section);

        final DrugSearchHelper.EntryListener listener = new PlanSaveCallback(this);

        drugSearch.loadDrugDetails(
                prescription,
                true,
                true,
                false,
                listener
        );
    }

    //force the pager adapter to notify the fragements to get their content updated
    private void refreshAfterEdit() {
        // Uses -1 as the position, while saves through PlanSaveCallback pass on the listener's value.
        onSaveFinished(-1);
    }

    /**
     * Shows the toast first, even when the activity is already destroyed, then stops if it is.
     * Otherwise the adapter refresh pushes planId into the fragment, the pager returns to page 0,
     * and the active fragment scrolls to the given position when it exists.
     */
    final void onSaveFinished(final int position) {
        final Toast customToastCountSelected =
                Toast.makeText(
                        getApplicationContext(),R.string.selMedClickPath,
                        Toast.LENGTH_SHORT
                );
        customToastCountSelected.show();

        if (isDestroyed())
            return;

        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0);
            final PlanFragment active = pagerAdapter.getFragmentAt(0);
            if (active != null)
                active.scrollToPosition(position);
        }
    }

    // Refreshes all relevant UI components of the activity.
    private void refreshAllViews() {
        updatePlanHeader();
        updateProfileImage();
        updateStatusIcon();
        invalidateOptionsMenu();
        pagerAdapter.notifyDataSetChanged();
    }
    //-------Display tabs------
    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Also refreshes the adapter, so every tab selection recreates the page for the current
        // planId.
        viewPager.setCurrentItem(tab.getPosition());
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Inner class, so it reads and writes the activity's planId and calls its refresh methods.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Sized by getCount(), which returns 1, so only slot 0 exists and getFragmentAt returns null for
         * any higher index.
         */
        private final PlanFragment[] fragments = new PlanFragment[getCount()];

        /**
         * Given to each fragment as its plan-id listener: when the fragment switches plans, the
         * activity takes the new id and redraws everything.
         */
        private void setPlanIdAndRefresh(long id) {
            planId = id;
            refreshAllViews();
        }

        /**
         * Given to each fragment as its pending action; it redraws only the header texts.
         */
        private void refreshHeader() {
            updatePlanHeader();
        }

        public SectionsPagerAdapter(final FragmentManager fm) { super( fm ); }

        /**
         * Both known positions build the same fragment type and differ only in the "is_active"
         * flag; any other position yields null. The arguments carry the activity's planId and
         * profileId as they are at creation time.
         */
        @Override
        public Fragment getItem(final int position) {
            final PlanFragment planFragment;
            final Bundle args = new Bundle();
            args.putLong("current_plan", planId);
            args.putLong("current_profil", profileId);

            switch (position) {
                case ACTIVE_PLAN_TAB:
                    args.putBoolean("is_active", true);
                    planFragment = new PlanFragment();

                    break;
                case OTHER_PLANS_TAB:
                    args.putBoolean("is_active", false);
                    planFragment = new PlanFragment();

                    break;
                default:
                    return null;
            }

            planFragment.setPlanIdListener(
                    this::setPlanIdAndRefresh
            );
            planFragment.setPendingAction(
                    this::refreshHeader
            );
            planFragment.setArguments(args);
            // Kept so that notifyDataSetChanged and getFragmentAt can reach the fragment later.
            fragments[position] = planFragment;

            return planFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case ACTIVE_PLAN_TAB:
                    return getResources().getString(R.string.main_tab_aktueller_plan);
                case OTHER_PLANS_TAB:
                    return getResources().getString(R.string.main_tab_andere_plaene);
            }
            return null;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (PlanFragment planFragment: fragments) {
                if (planFragment != null)
                    planFragment.setPlanId(planId);
            }
        }

        /**
         * Returns null both for a slot whose fragment was not created yet and for an index past
         * the array.
         */
        PlanFragment getFragmentAt(final int idx) {
            return ( idx < fragments.length ? fragments[idx] : null );
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    //-------Take Action After Return----

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Each branch acts only on RESULT_OK; other request codes are ignored.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ADD_MED_REQUEST:
                if (resultCode == RESULT_OK) {
                    refreshAfterEdit();
                }
                break;
            case ZXING_INTENT:
                if (resultCode == RESULT_OK) {
                    // The scanned contents are saved into the section remembered before the scan
                    // started.
                    startPznSave(
                            H3.ScanIntentResult.parseActivityResult(
                                    requestCode,
                                    resultCode,
                                    intent
                            ).getContents(),
                            pendingScanSectionName
                    );
                }
                break;
            case EDIT_PLAN_REQUEST:
                if ( resultCode == RESULT_OK ) {
                    // Overwrites planId with the editor's answer; -1 when the extra is absent.
                    planId = intent.getLongExtra(
                            "result_plan_id",
                            -1
                    );

                    if ( planId < 0 ) {
                        finishWithResult();
                    }else {
                        // Reloads with the new id; the OTHER_PLANS_TAB lookup always returns null
                        // here because the fragment array has one slot.
                        refreshAllViews();
                        PlanFragment planFragment = pagerAdapter.getFragmentAt(ACTIVE_PLAN_TAB);
                        if ( planFragment != null ) planFragment.setPlanId(planId);

                        planFragment = pagerAdapter.getFragmentAt(OTHER_PLANS_TAB);
                        if ( planFragment != null ) planFragment.setPlanId(planId);
                    }
                }
                break;
        }
    }

    /**
     * The field's text is passed on untrimmed; an empty field is passed on as an empty string.
     */
    private void savePznFromInput(final EditText txtPzn, final String section,
                                  final DialogInterface dialog,
                                  final int whichButton) {
        startPznSave(txtPzn.getText().toString(), section);
    }
    private static void cancelDialog(final DialogInterface dialog, final int whichButton) {
        dialog.cancel();
    }

    @Override
    protected void onPause() {
        // Closes the tip dialog and drops listeners registered on the shared database helper
        // whenever the screen leaves the foreground.
        super.onPause();
        ListPickerDialog.dismiss();
        database.clearListeners();
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Rechecks the camera permission directly instead of reading grantResults.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ZXING_INTENT_PERMISSIONS_REQUEST:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Continues the scan with the section stored in scanWithCamera.
                    startBarcodeScan(pendingScanSectionName);
                } else {
                    // On refusal the category dialog is offered again, unless the plan is locked,
                    // which shows the plan options instead.
                    runIfPlanEditable(this::onCameraPermissionDenied);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final BottomNavigationView bottomNavigationView =
                findViewById(R.id.bottom_navigation_view);

        final Menu menu = bottomNavigationView.getMenu();
        menu.getItem( MainActivity.MainTab.PLANS.getIndex() ).setChecked( true );
        refreshAllViews();
    }

    /**
     * A single-method callback taking a new plan id; setPlanIdAndRefresh has the same shape.
     */
    interface PlanIdListener {
        void onPlanId(final long newId);
    }

    /**
     * Records the picked item's tab index, then always finishes; an unknown item leaves the index
     * at -1, so no nav extra is sent.
     */
    private boolean onBottomNavItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.bottomNav_profiles)
            itemClickedOnBottomNav = MainActivity.MainTab.PROFILES.getIndex();
        else if (item.getItemId() == R.id.bottomNav_plans)
            itemClickedOnBottomNav = MainActivity.MainTab.PLANS.getIndex();
        else if (item.getItemId() == R.id.bottomNav_info)
            itemClickedOnBottomNav = MainActivity.MainTab.INFO.getIndex();

        finishWithResult();
        return true;
    }

    /**
     * The cast is valid because the animator is built with ofInt.
     */
    private static void applyAnimatedWidth(final TextView view, final ValueAnimator animator) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (Integer) animator.getAnimatedValue();
        view.setLayoutParams(layoutParams);
    }

    // shrinks the label down to the width of "am:"
    private void animateAmLabel() {
        final String am = "am:";
        final TextView amLabel =
                findViewById( R.id.drugAm);
        amLabel.measure(0, 0);
        final Rect rect = new Rect();
        amLabel.getPaint().getTextBounds(am,0,am.length(),rect);
        final int[] sizes = new int[]{
                amLabel.getWidth(),
                amLabel.getPaddingStart() + rect.right + amLabel.getPaddingEnd()
        };

        final ValueAnimator animator = ValueAnimator.ofInt( sizes );
        animator.addUpdateListener(
                valueAnimator -> applyAnimatedWidth(amLabel, valueAnimator)
        );

        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Opens the category dialog; the chosen section then goes to the add-medication chooser.
     */
    private void onAddMedicationClicked() {
        showMedChoiceDialog( this::showAddMedicationChooser );
    }

    /**
     * Same flow as onAddMedicationClicked, so a refused camera permission leads back to choosing a
     * section and method.
     */
    private void onCameraPermissionDenied() {
        showMedChoiceDialog( this::showAddMedicationChooser );
    }

    /**
     * CREATED hides the icon, LOCKED, COPIED and ARCHIVED show their drawable; any other state
     * leaves the icon as it was.
     */
    private void updateStatusIcon() {
        final MedicationPlan currentPlan = database.getPlan( planId );
        if (currentPlan == null) return;
        final MedicationPlan.PlanState state = currentPlan.getState();
        if ( state == MedicationPlan.PlanState.CREATED ) {
            plan_iconView.setVisibility(View.GONE);
        } else if ( state == MedicationPlan.PlanState.LOCKED ) {
            plan_iconView.setVisibility(View.VISIBLE);
            plan_iconView.setImageResource (R.drawable.ic_lock_black_24dp);
        } else if ( state == MedicationPlan.PlanState.COPIED ) {
            plan_iconView.setVisibility(View.VISIBLE);
            plan_iconView.setImageResource (R.drawable.ic_edit_black_24dp);
        } else if ( state == MedicationPlan.PlanState.ARCHIVED ) {
            plan_iconView.setVisibility(View.VISIBLE);
            plan_iconView.setImageResource (R.drawable.ic_archive_black_24dp_scaled);
        }
    }

    private void updatePlanHeader() {
        final MedicationPlan currentPlan = database.getPlan( planId );
        // A plan that no longer exists closes the screen instead of drawing the header.
        if (currentPlan == null) {
            finishWithResult();
            return;
        }

        final TextView name = findViewById(R.id.name_profileView);
        name.setText( currentPlan.getFullName() );

        final TextView header = findViewById(R.id.datum_planView);
        header.setText( currentPlan.getDateUpdated() );

        final TextView title = findViewById(R.id.plan_titleView);
        title.setText( currentPlan.getTitle() );
    }

    private void updateProfileImage() {
        // Uses the stored image path when BitmapLoader accepts it as a bitmap, otherwise the
        // default image.
        if (BitmapLoader.isBitmap(currentProfile.getImagePath())) {
            final Bitmap bitmap =
                    BitmapLoader
                            .toBitmap(currentProfile.getImagePath());
            profileKeyview.setImageBitmap(bitmap);
        }else{
            profileKeyview.setImageResource(BitmapLoader.getDefaultImage());
        }
    }

    /**
     * Always answers RESULT_OK; the nav index and the tab-switch flag are added only when set.
     */
    private void finishWithResult() {
        final Intent originIntent = new Intent();
        if ( itemClickedOnBottomNav >= 0 )
            originIntent.putExtra(
                    "bottom_nav_item_clicked",
                    itemClickedOnBottomNav
            );
        if (isSwitchToActiveTabNeeded) {
            originIntent.putExtra("switch_to_active_tab", isSwitchToActiveTabNeeded);
        }

        setResult(RESULT_OK, originIntent);
        finish();
    }

    // Method to show the medication choice dialog
    private void showMedChoiceDialog(final ApiCallback<String> callback) {
        AppUtils.createAlertBuilder(this)
                .setTitle(R.string.title_med_category)
                .setMessage(R.string.med_add_msg)
                .setPositiveButton(R.string.lbl_btn_medsAllTimes,
                        (dialog, which) -> {
                            // Handle "All times" option
                            callback.onResult(new MedicationCategory.PermanentCategory().toString());
                        })
                .setNegativeButton(R.string.lbl_btn_medsAsNeeded,
                        (dialog, which) -> {
                            // Handle "As Needed" option
                            callback.onResult(new MedicationCategory.AsNeededCategory().toString());
                        })
                .setNeutralButton(R.string.noneOfTheAbove,
                        (dialog, which) -> {
                            // Handle "None of the above" option
                            pickMedication(callback, dialog, which);
                        })
                .show();
    }

    /**
     * Opens InteractionCheckFragment with all entries of the current plan through the support
     * fragment manager.
     */
    private void shareMedicationList() {
        final List<MedicationEntry> medsInPlan =
                database.getMedsForPlan(planId);

        InteractionCheckFragment.show(getSupportFragmentManager(), medsInPlan);
    }

    private void pickMedication(ApiCallback<String> callback, DialogInterface dialog, int which) {
        // The picker receives the current plan and the permanent category; a null answer means
        // nothing was picked and is dropped.
        MedicationPicker.show(DisplayMedsActivity.this,
                planId, new MedicationCategory.PermanentCategory(), sectionName ->
                        applyIfNotNull(callback, sectionName));
    }

    private static void applyIfNotNull(ApiCallback<String> callback, String section) {
        if (section != null)
            callback.onResult(section);
    }

    /**
     * Item i of options runs choiceListeners[i], so the two arrays must keep the same length and
     * order. The third option opens the medication editor for the section.
     */
    private void showAddMedicationChooser(final String section) {
        // Define the options
        final CharSequence[] options = new CharSequence[] {
                getString(R.string.med_add_scan),
                getString(R.string.title_med_add_key),
                getString(R.string.lbl_btn_cancelMedsAdd)
        };

        // Create listeners for each option
        final DialogInterface.OnClickListener[] choiceListeners = new DialogInterface.OnClickListener[]{
                (dialog, which) -> scanWithCamera(section, dialog, which),
                (dialog, which) -> openCodeInput(section, dialog, which),
                (dialog, which) -> onEditOptionSelected(section, dialog, which)
        };
        final AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder
                .setTitle(R.string.med_add_bottomsheet_title)
                .setCancelable(true)
                .setItems(
                        options,
                        (dialog, which) -> dispatchChoice(choiceListeners, dialog, which)
                );

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void runIfPlanEditable(final Runnable action) {
        // Reads the plan without a null check before testing the locked flag; locked plans get the
        // plan options dialog instead of the action.
        if (database.getPlan(planId).isLockedFlag())
            showPlanOptions(true);
        else
            action.run();
    }

    private void showPlanOptions(final boolean isSwitchedFromAll) {
        // Any item click in the dialog starts a plan copy with the given flag.
        DialogHelper.createItemDialog(this, planId,
                (dialog, which) -> createPlanCopy(isSwitchedFromAll, dialog, which)).show();
    }

    private void startPznSave(final String rawPzn, final String section) {
        // Logs the raw code, shows the progress dialog on the UI thread, then moves the lookup and
        // save onto a new thread.
        AppLog.warnAndSave(this, "saveMedFromPZN", rawPzn);
        ProgressDialog.showProgress(this);
        new Thread(() -> saveMedicationFromPzn(rawPzn, section)).start();
    }

    private void openMedikationEditor(final String section) {
        final Intent intent = new Intent(this, MedikationAendern.class);
        intent.putExtra("plan_id", planId);
        intent.putExtra("section", section);
        startActivityForResult(intent, ADD_MED_REQUEST);
        // Moves the pager to page 0 right after launching the editor.
        viewPager.setCurrentItem(0);
    }

    private void openObservationEditor() {
        final Intent intent = new Intent(this, MedikationAendern.class);
        intent.putExtra("plan_id", planId);
        intent.putExtra("add_observation", true);
        startActivityForResult(intent, ADD_MED_REQUEST);
        viewPager.setCurrentItem(0);
    }

    /**
     * "deactivate" is the inverse of the flag: the header edit icon passes false, so the editor
     * gets true, while the menu action passes true and the editor gets false.
     */
    private void openPlanEditor(final boolean isSwitchedFromAll) {
        final Intent planWindow = new Intent(this,
                PlanAendern.class);
        planWindow.putExtra("current_plan", planId);
        planWindow.putExtra("deactivate", !isSwitchedFromAll);
        startActivityForResult(planWindow, EDIT_PLAN_REQUEST);
    }

    /**
     * Reads whether the source plan is active and the first plan created from it before
     * duplicatePlan runs, so both describe the database before the copy exists; createdFrom is -1
     * when no such plan is found. The editor opens on the new copy, and the source details are
     * added only for a source id of zero or more.
     */
    static void openPlanCopyEditor(DisplayMedsActivity activity,
                                   long planToReactivate, boolean isSwitchedFromAll) {
        final MedicationDbHelper database = MedicationDbHelper.getInstance(activity);

        final boolean isActive = database.isPlanActive( planToReactivate );
        final List<MedicationPlan> plans = database.getPlansByOriginId( planToReactivate );
        final long createdFrom = ( plans.size() > 0 ) ?
            plans.get( 0 ).getPlanId() : -1;

        final long newPlanId = database.duplicatePlan(
                planToReactivate,
                isSwitchedFromAll
        );

        final Intent planWindow = new Intent(activity,
                PlanAendern.class);
        planWindow.putExtra("current_plan", newPlanId);
        planWindow.putExtra("deactivate", false);
        if ( planToReactivate >= 0 ) {
            planWindow.putExtra("plan_id_to_reactivate", planToReactivate);
            planWindow.putExtra("old_plan_id_of_plan_copy", createdFrom);
            planWindow.putExtra("old_plan_was_active", isActive);
        }
        // The editor's result comes back under EDIT_PLAN_REQUEST, which either
        // reloads this screen or closes it.
        activity.startActivityForResult(planWindow, EDIT_PLAN_REQUEST);
    }

    /**
     * Started without a result; onResume's refresh picks up the new order.
     */
    private void openReorderMeds() {
        final Intent reorderWindow = new Intent(this,
                ReorderMedsActivity.class);
        reorderWindow.putExtra("plan_id", planId);
        startActivity(reorderWindow);
    }

    /**
     * Without camera permission the section is stored and the request continues in
     * onRequestPermissionsResult; with it the scan starts at once.
     */
    private void scanWithCamera(final String section,
                                final DialogInterface dialog,  final int which) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingScanSectionName = section;
            ActivityCompat.requestPermissions(
                    DisplayMedsActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_INTENT_PERMISSIONS_REQUEST
            );
        } else {
            startBarcodeScan( section );
        }
    }

    private void openCodeInput(final String section,
                               final DialogInterface dialog,  final int which) {
        showCodeInputDialog( section );
    }

    private void onEditOptionSelected(final String section,
                                      final DialogInterface dialog,  final int which) {
        openMedikationEditor( section );
    }

    private static void dispatchChoice(final DialogInterface.OnClickListener[] choiceListeners,
                                       final DialogInterface dialog, final int which) {
        // The which value is the tapped item's index, which selects the matching listener.
        choiceListeners[which].onClick(dialog, which);
    }

    private void onPlanEditClick(final View view) {
        openPlanEditor(false);
    }

    private void createPlanCopy(final boolean isSwitchedFromAll,
                                          final DialogInterface dialog,
                                          final int which) {
        openPlanCopyEditor(this, planId, isSwitchedFromAll);
    }

    private void showCodeInputDialog(final String section) {
        // Offline, an info dialog replaces the input dialog.
        if (!AppUtils.isNetworkAvailable(this)) {
            DialogHelper.showInfoDialogAlternate(this);
            return;
        }
        final AlertDialog.Builder alertDialog = AppUtils.createAlertBuilder(this);
        final EditText txtPzn = new EditText(this);
        txtPzn.setInputType(InputType.TYPE_CLASS_NUMBER);
        alertDialog
                .setTitle(R.string.title_med_add_key)
                .setView(txtPzn)
                .setCancelable(true)
                .setPositiveButton(R.string.meds_save,
                        (dialog, whichButton) ->
                                savePznFromInput(
                                        txtPzn,
                                        section,
                                        dialog,
                                        whichButton
                                )
                )
                .setNegativeButton(R.string.cancel,
                        (dialog, whichButton) ->
                                cancelDialog(
                                        dialog,
                                        whichButton
                                )
                );

        // The watcher is added after show() because the dialog's buttons exist only once it is
        // shown.
        final AlertDialog dialog = alertDialog.show();
        AppUtils.focusAndShowKeyboard(txtPzn);
        txtPzn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // More than 8 characters disables Save and marks the field; for example, 9 digits
                // disable it and deleting one enables it again. The field starts empty with Save
                // enabled.
                if (s.length() > 8){
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    txtPzn.setError(getString(R.string.noInfoPZNLength, String.valueOf(8)));
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    txtPzn.setError(null);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    private void startBarcodeScan(final String section) {
        // Stored again here because this method is also reached directly from scanWithCamera, not
        // only after a permission request.
        pendingScanSectionName = section;

        if (!AppUtils.isNetworkAvailable(this)) {
            // Offline, an info dialog is shown and no scan starts.
            DialogHelper.showInfoDialogAlternate(this);
        } else {
            final Intent intent = new Intent("me.sudar.zxing.SCAN");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The scan intent is limited to this app's own package, reads only Code 39 barcodes,
            // and answers under ZXING_INTENT.
            intent.setPackage(this.getPackageName());
            intent.putExtra("me.sudar.zxing.settings.VIBRATE", true);
            intent.putExtra("me.sudar.zxing.settings.BEEP", false);

            final int toolbarColor = getResources().getColor(R.color.colorForScannerBackground);
            final int infoBoxColor = getResources().getColor(R.color.colorWhite);

            intent.putExtra("me.sudar.zxing.settings.ICON_ID", R.drawable.arrow_back);
            intent.putExtra("me.sudar.zxing.settings.TOOLBAR_COLOR", toolbarColor);
            intent.putExtra("me.sudar.zxing.settings.INFO_BOX_COLOR", infoBoxColor);
            intent.putExtra("me.sudar.zxing.settings.INFO", getResources().getString(R.string.Titel_Scanner_BC_PZN));

            intent.putExtra("SCAN_FORMATS", "CODE_39"); // Specific Code39
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivityForResult(intent, ZXING_INTENT);
        }
    }

    private void onTipDismissed(final DialogInterface dialog) {
        // Sends a back key event through the profile image view.
        AppUtils.sendBackKey(profileKeyview);
    }
}
