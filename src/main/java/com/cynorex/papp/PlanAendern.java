package com.cynorex.papp;

import app.info.TrackInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Screen for viewing, editing and creating a medication plan.
 *
 * <p>When opened with an existing plan it shows the plan in view mode. The fields become editable after pressing the
 * edit button; saving writes the plan to the local database.</p>
 */
public class PlanAendern extends AppCompatActivity {

    /**
     * the user id (current profile)
     */
    private long userId;

    /**
     * whether the current plan is locked or archived (its fields cannot be edited)
     */
    private boolean isLockedOrArchived = false;
    /**
     * whether the options menu is hidden
     */
    private boolean isLocked = false;
    /**
     * id of the current plan (-1 = new plan)
     */
    private long currentPlanId = -1;
    /**
     * whether the form was filled from the current profile (new plan)
     */
    private boolean profileLoaded = false;

    /**
     * True while the screen is opened directly in view mode; the input is not validated then.
     */
    private boolean isDeactivating;

    /**
     * whether a plan is to be reactivated when leaving the screen
     */
    private boolean isReactivation = false;

    /**
     * id of the plan to reactivate (-1 = none)
     */
    private long reactivatePlanId;

    LinearLayout planDetailsLayout;
    TextView statusText;
    TextView titleText;

    EditText planNameEdit;

    EditText creatorNameEdit;
    EditText creatorStreetEdit;
    EditText creatorZipEdit;
    EditText creatorTownEdit;

    EditText creatorPhoneEdit;
    EditText creatorMailEdit;

    EditText patientTitleEdit;
    EditText firstNameEdit;

    EditText suffixEdit;
    EditText prefaceEdit;

    EditText lastNameEdit;
    EditText birthDateEdit;

    Spinner genderSpinner;
    EditText heightEdit;
    EditText weightEdit;

    EditText allergiesEdit;
    CheckBox pregnantCheckBox;
    CheckBox breastfeedingCheckBox;

    EditText creatinineEdit;
    EditText remarksEdit;

    TextView planTitleLabel;

    RelativeLayout editButtonsLayout;
    LinearLayout viewButtonsLayout;

    /**
     * interface to the database
     */
    private MedicationDbHelper planRepository;

    /**
     * Handles the lifecycle event of the activity just after started.
     *
     * @param savedInstanceState An Object of Bundle class;
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(this.getClass().getSimpleName());
        setContentView(R.layout.plan_aendern);

        AppPreferences prefs = AppPreferences.getInstance(this);
        userId = prefs.getCurrentProfile();

        planRepository = MedicationDbHelper.getInstance(this);

        AppUtils.configureActionBar(this);

        planDetailsLayout = this.findViewById(R.id.medication_plan_detail_layout);
        statusText = this.findViewById(R.id.medication_plan_status);
        titleText = this.findViewById(R.id.plan_aendern_title);
        planNameEdit = this.findViewById(R.id.medication_plan_name);
        creatorNameEdit = this.findViewById(R.id.create_plan_title);
        creatorStreetEdit = this.findViewById(R.id.create_plan_street);
        creatorZipEdit = this.findViewById(R.id.create_plan_plz);
        creatorTownEdit = this.findViewById(R.id.create_plan_location);
        creatorPhoneEdit = this.findViewById(R.id.create_creator_phone);
        creatorMailEdit = this.findViewById(R.id.create_plan_contact);
        patientTitleEdit = this.findViewById(R.id.create_plan_startDate);
        firstNameEdit = this.findViewById(R.id.create_plan_notation);
        suffixEdit = this.findViewById(R.id.create_plan_endDate);
        prefaceEdit = this.findViewById(R.id.create_plan_number);
        lastNameEdit = this.findViewById(R.id.create_plan_contraction);
        birthDateEdit = this.findViewById(R.id.create_plan_classification);
        genderSpinner = this.findViewById(R.id.create_plan_code);
        heightEdit = this.findViewById(R.id.create_plan_size);
        weightEdit = this.findViewById(R.id.create_plan_weight);
        allergiesEdit = this.findViewById(R.id.create_plan_allergy);
        pregnantCheckBox = this.findViewById(R.id.create_plan_is_pregnant);
        breastfeedingCheckBox = this.findViewById(R.id.create_plan_is_breastfeeding);
        creatinineEdit = this.findViewById(R.id.create_plan_creatinin);
        remarksEdit = this.findViewById(R.id.create_plan_comment);
        planTitleLabel = this.findViewById(R.id.medication_plan_title_label);
        editButtonsLayout = this.findViewById(R.id.action_buttons_edit);
        viewButtonsLayout = this.findViewById(R.id.action_buttons_save);

        AppUtils.makeMultiline(allergiesEdit);

        ArrayAdapter<CharSequence> genderAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.gender_array));
        genderSpinner.setAdapter(genderAdapter);

        Intent intent = getIntent();
        // -1 means a new plan is being created.
        currentPlanId = intent.getLongExtra("current_plan", -1L);

        // This must come before the mode choice below, because loadPlan sets isLockedOrArchived, which
        // enterEditMode checks.
        if (currentPlanId >= 0) {
            // existing plan
            loadPlan();
        } else {
            // new plan: fill in the creator and profile data
            fillNewPlanForm();
        }

        // This is read before the mode switch below, which invalidates the options menu.
        // onCreateOptionsMenu checks this flag.
        isLocked = intent.getBooleanExtra("is_locked", false);

        // An existing plan opens in view mode by default and a new plan in edit mode, unless the
        // caller passes "deactivate".
        isDeactivating = intent.getBooleanExtra("deactivate", currentPlanId >= 0);
        // The flag stays true only during this first leaveEditMode, so validateInput skips its
        // checks and the form is disabled even with empty required fields. It is cleared
        // afterwards so later saves and mode switches are validated.
        if (isDeactivating) { // start in view mode
            leaveEditMode();
            isDeactivating = false;
        } else {
            enterEditMode();
        }

        reactivatePlanId = intent.getLongExtra("plan_id_to_reactivate", -1);
        // finishWithResult checks this flag. savePlan clears it.
        isReactivation = reactivatePlanId >= 0;

        // Listeners are attached after the form is filled, so the setText calls above do not
        // trigger the deletion warning.
        setupListeners();
    }

    /**
     * Enables a view displayed in gray.
     *
     * @param v View e.g. EditText to be made editable
     */
    private void enableView(View v) {
        v.setEnabled(true);
        if (v instanceof EditText) ((EditText) v).setCursorVisible(true);
    }

    /**
     * Enters the edit mode where the plan details can be modified. For a locked or archived plan the view mode is
     * kept and a dialog is shown instead.
     */
    private void enterEditMode() {
        // For a locked or archived plan, the fields stay disabled and the action dialog is shown;
        // the screen stays in view mode.
        if (isLockedOrArchived) {

            leaveEditMode();

            DialogHelper.showActionDialog(this, currentPlanId, null);
            return;

        } else {
            enableView(creatorNameEdit);
            enableView(creatorStreetEdit);
            enableView(creatorZipEdit);
            enableView(creatorTownEdit);
            enableView(creatorPhoneEdit);
            enableView(creatorMailEdit);
            enableView(patientTitleEdit);
            enableView(firstNameEdit);
            enableView(suffixEdit);
            enableView(prefaceEdit);
            enableView(lastNameEdit);
            enableView(birthDateEdit);
            enableView(genderSpinner);
            enableView(heightEdit);
            enableView(weightEdit);
            enableView(allergiesEdit);
            enableView(pregnantCheckBox);
            enableView(breastfeedingCheckBox);
            enableView(creatinineEdit);
            enableView(remarksEdit);

            // The birth date field is made non-focusable, so it cannot be typed into. Its key
            // listener is captured first and handed to the click listener. leaveEditMode removes
            // that click listener again.
            KeyListener keyListener = birthDateEdit.getKeyListener();
            birthDateEdit.setFocusable(false);
            birthDateEdit.setOnClickListener(AppUtils.dateFieldClickListener(this, keyListener));
        }

        enableView(planNameEdit);
        disableView(planTitleLabel);
        planNameEdit.requestFocus();

        View view = this.getCurrentFocus();
        // The focused view can be null here. A fresh View keeps focusAndShowKeyboard from getting
        // null.
        if (view == null) {
            view = new View(this);
        }
        AppUtils.focusAndShowKeyboard(view);

        viewButtonsLayout.setVisibility(View.GONE);

        editButtonsLayout.setVisibility(View.VISIBLE);

        // This must follow the visibility changes above, because updateMenuItems derives the mode
        // from viewButtonsLayout's visibility.
        invalidateOptionsMenu(); // Display update of action items due to edit mode
    }

    /**
     * Fills the form fields for a new plan from the stored creator data and the current profile.
     */
    private void fillNewPlanForm() {

        // app-specific settings
        AppPreferences prefs = AppPreferences.getInstance(this);
        TrackInfo trackInfo = prefs.loadPharmacyInfo();

        Patient profile = planRepository.getProfile(userId);

        // A new plan has no import details, so the status panel is hidden.
        planDetailsLayout.setVisibility(View.GONE);

        titleText.setText(getString(R.string.patient_data));

        // Plan creator
        creatorNameEdit.setText(trackInfo.getName());
        creatorPhoneEdit.setText(trackInfo.getPhone());
        creatorMailEdit.setText(trackInfo.getEmail());
        creatorStreetEdit.setText(trackInfo.getStreet());
        creatorZipEdit.setText(trackInfo.getPostalCode());
        creatorTownEdit.setText(trackInfo.getCity());

        // Patient profile data
        firstNameEdit.setText(profile.getFirstName());
        lastNameEdit.setText(profile.getLastName());
        birthDateEdit.setText(profile.getBirthDate());
        genderSpinner.setSelection(profile.getGenderCode());
        heightEdit.setText(profile.getSize());
        weightEdit.setText(profile.getWeight());
        allergiesEdit.setText(profile.getAllergies());
        pregnantCheckBox.setChecked(profile.isPregnant());
        breastfeedingCheckBox.setChecked(profile.isBreastfeeding());
        creatinineEdit.setText(profile.getCreatinine());

        // A new plan is labelled with the current date and time; an existing plan uses its last
        // update date.
        planTitleLabel.setText(getString(R.string.fmt_create_plan, MedicationDbHelper.currentDateTime()));

        profileLoaded = true;
    }

    /**
     * Disables (grays out) a view.
     *
     * @param v View e.g. EditText to be disabled
     */
    private void disableView(View v) {
        v.setEnabled(false);
        if (v instanceof EditText) ((EditText) v).setCursorVisible(false);
    }

    /**
     * Leaves the edit mode, disabling all controls for user input. The plan itself is not saved here.
     */
    private void leaveEditMode() {
        // On invalid input the screen stays in edit mode with nothing disabled.
        if (!validateInput()) {
            Toast.makeText(this, R.string.validation_err, Toast.LENGTH_SHORT).show();
            return;
        }

        AppUtils.hideKeyboardDelayed(this, planNameEdit);

        disableView(planNameEdit);

        disableView(creatorNameEdit);
        disableView(creatorStreetEdit);
        disableView(creatorZipEdit);
        disableView(creatorTownEdit);

        disableView(creatorPhoneEdit);
        disableView(creatorMailEdit);

        disableView(patientTitleEdit);
        disableView(firstNameEdit);

        disableView(suffixEdit);
        disableView(prefaceEdit);

        disableView(lastNameEdit);
        disableView(birthDateEdit);
        disableView(genderSpinner);

        disableView(heightEdit);
        disableView(weightEdit);

        disableView(allergiesEdit);
        disableView(pregnantCheckBox);
        disableView(breastfeedingCheckBox);

        disableView(creatinineEdit);
        disableView(remarksEdit);

        disableView(planTitleLabel);

        birthDateEdit.setOnClickListener(null);

        viewButtonsLayout.setVisibility(View.VISIBLE);

        editButtonsLayout.setVisibility(View.GONE);

        // This must follow the visibility changes above, because updateMenuItems reads them.
        invalidateOptionsMenu(); // Display update of action items due to view mode
    }

    /**
     * Loads an existing plan from the database (plan details and profile).
     */
    private void loadPlan() {
        // Load the medication plan metadata and profile

        MedicationPlan plan = planRepository.getPlan(currentPlanId);

        // A locked or archived plan cannot be switched into edit mode.
        isLockedOrArchived = plan.isLockedFlag() || plan.isArchived();

        planNameEdit.setText(plan.getTitle());

        if (AppUtils.isNotBlank(plan.getImportDetails())) {
            planDetailsLayout.setVisibility(View.VISIBLE);
            statusText.setText(plan.getImportDetails());
        } else {
            planDetailsLayout.setVisibility(View.GONE);
        }

        titleText.setText(getString(R.string.plan_details));
        creatorNameEdit.setText(plan.getCreatorName());
        creatorStreetEdit.setText(plan.getCreatorStreet());
        creatorZipEdit.setText(plan.getCreatorPLZ());
        creatorTownEdit.setText(plan.getCreatorTown());

        creatorPhoneEdit.setText(plan.getCreatorPhone());
        creatorMailEdit.setText(plan.getCreatorMail());

        patientTitleEdit.setText(plan.getPatientTitle());
        firstNameEdit.setText(plan.getPatientFirstname());
        suffixEdit.setText(plan.getPatientSuffix());
        prefaceEdit.setText(plan.getPatientPreface());
        lastNameEdit.setText(plan.getPatientLastname());
        birthDateEdit.setText(plan.getPatientBirthdate());
        genderSpinner.setSelection(plan.getPatientSex());
        heightEdit.setText(plan.getPatientHeight());
        weightEdit.setText(plan.getPatientWeight());
        allergiesEdit.setText(plan.getPatientAllergies());
        // The flags are stored as ints. Only 1 checks the box, and collectPlanFromForm writes back
        // 1 or 0.
        pregnantCheckBox.setChecked(plan.getPatientPregnant() == 1);
        breastfeedingCheckBox.setChecked(plan.getPatientBreastfeeding() == 1);
        creatinineEdit.setText(plan.getPatientCreatinine());
        remarksEdit.setText(plan.getPatientFreetext());

        planTitleLabel.setText(getString(R.string.fmt_create_plan, plan.getDateUpdated()));
    }

    /**
     * Handles click on the 'save' button for the edit mode.
     *
     * @param btn the clicked button
     */
    private void onSaveClicked(View btn) {
        // savePlan does nothing when the input is invalid. leaveEditMode then keeps the edit mode
        // for the same reason.
        savePlan();
        leaveEditMode();
    }

    /**
     * Handles click on the 'cancel' button for the edit mode.
     *
     * @param btn the clicked button
     */
    private void onCancelClicked(View btn) {
        finishWithResult();
    }

    /**
     * Handles click on the 'back' button for the view mode.
     *
     * @param btn the clicked button
     */
    private void onBackClicked(View btn) {
        finishWithResult();
    }

    /**
     * Sets up the event listeners for the different elements of the form.
     */
    private void setupListeners() {

        if (profileLoaded) {

            // Watches the profile fields for deleted characters.
            TextWatcher watcher = new TextWatcher() {
                // called after the text is changed
                public void afterTextChanged(Editable s) {
                } //nothing to do here...

                // called before the text is changed
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // This flag belongs to the single watcher shared by the five patient fields, so
                // the hint is shown at most once per screen.
                boolean warned = false;

                // called when the text is being changed
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // This triggers when more characters are removed than inserted, including
                    // replacements. For example, selecting "ab" and typing "x" gives before=2 and
                    // count=1.
                    if (before > count) {
                        // A character was deleted: show the hint once; confirming it closes the screen.
                        if (!warned) {
                            warned = true;
                            // Confirming the hint calls finish() directly, so no result_plan_id is
                            // set for the caller.
                            AppUtils.showInfoTip(((ViewGroup) findViewById(R.id.region_medications).getParent()),
                                R.string.changed_data, R.string.changed_data2,
                                R.string.OK, () -> finishAndToast());
                        }
                    }
                }

                private void finishAndToast() {
                    finish();
                    Toast.makeText(PlanAendern.this, R.string.profile_changed, Toast.LENGTH_LONG).show();
                }
            };
            patientTitleEdit.addTextChangedListener(watcher);
            firstNameEdit.addTextChangedListener(watcher);
            suffixEdit.addTextChangedListener(watcher);
            prefaceEdit.addTextChangedListener(watcher);
            lastNameEdit.addTextChangedListener(watcher);
        }

        findViewById(R.id.button_save).setOnClickListener(v -> onSaveClicked(v));
        findViewById(R.id.button_cancel).setOnClickListener(v -> onCancelClicked(v));
        findViewById(R.id.button_back).setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * show and hide respective menu items depending on the edit mode.
     */
    private void updateMenuItems(Menu menu) {

        // The mode is not stored in a flag. Visible view buttons mean view mode.
        if (viewButtonsLayout.getVisibility() == View.VISIBLE) {
            // hide save, show edit button
            menu.findItem(R.id.menu_item_edit).setVisible(true);
            menu.findItem(R.id.menu_item_save).setVisible(false);
        } else {
            // hide edit, show save button
            menu.findItem(R.id.menu_item_edit).setVisible(false);
            menu.findItem(R.id.menu_item_save).setVisible(true);
        }
    }

    /**
     * Checks the entered form data.
     *
     * @return whether the entered data is valid
     */
    boolean validateInput() {
        if (isDeactivating) {
            return true;
        }
        boolean valid = true;
        // err holds the first invalid field in checking order: title, first name, last name, birth
        // date, creatinine. That field receives focus.
        View err = null;
        if (!AppUtils.isNotBlank(creatorNameEdit.getText().toString())) {
            creatorNameEdit.setError(getString(R.string.required));
            err = creatorNameEdit;
            valid = false;
        }

        if (!AppUtils.isNotBlank(firstNameEdit.getText().toString())) {
            firstNameEdit.setError(getString(R.string.required));
            if (err == null) err = firstNameEdit;
            valid = false;
        }
        if (!AppUtils.isNotBlank(lastNameEdit.getText().toString())) {
            lastNameEdit.setError(getString(R.string.required));
            if (err == null) err = lastNameEdit;
            valid = false;
        }
        if (!AppUtils.isNotBlank(birthDateEdit.getText().toString())) {
            birthDateEdit.setError(getString(R.string.required));
            if (err == null) err = birthDateEdit;
            valid = false;
        }

        // The creatinine value is optional, and a comma is accepted as the decimal separator. For
        // example, "3,5" parses as 3.5 and is valid. "10,5" is outside the inclusive range 0 to
        // 10, and "abc" fails to parse; both set the same error.
        if (AppUtils.isNotBlank(creatinineEdit.getText().toString())) {
            try {
                double d = Double.parseDouble(creatinineEdit.getText().toString().replace(",", "."));
                if (d < 0 || d > 10) {
                    creatinineEdit.setError(getString(R.string.number_between));
                    if (err == null) err = creatinineEdit;
                    valid = false;
                }
            } catch (Exception e) {
                AppLog.printException(e);
                creatinineEdit.setError(getString(R.string.number_between));
                if (err == null) err = creatinineEdit;
                valid = false;
            }
        }

        if (!valid && err != null) {
            err.requestFocus();
        }
        return valid;
    }

    /**
     * Returns the result (i.e. id of the current plan) to the calling activity and closes the screen.
     */
    public void finishWithResult() {
        if (currentPlanId >= 0 && !isReactivation) {
            planRepository.isPlanActive(currentPlanId);
        }

        // On reactivation, leaving the screen deletes the plan shown here and returns the plan to
        // reactivate instead. Its origin comes from "old_plan_id_of_plan_copy" (-1 if absent). It
        // is unarchived unless "old_plan_was_active" is false; that extra defaults to true.
        if (isReactivation) {
            planRepository.deletePlan(currentPlanId);
            planRepository.setOriginPlan(reactivatePlanId,
                getIntent().getLongExtra("old_plan_id_of_plan_copy", -1));
            if (getIntent().getBooleanExtra("old_plan_was_active", true)) {
                planRepository.setPlanArchived(reactivatePlanId, false);
            }
            currentPlanId = reactivatePlanId;
        }

        // The caller reads the plan id under "result_plan_id". It is -1 if a new plan was never
        // saved.
        setResult(Activity.RESULT_OK, new Intent().putExtra("result_plan_id", currentPlanId));
        finish();
    }

    /**
     * Creates a MedicationPlan object from the form entries.
     *
     * @return the new plan
     */
    MedicationPlan collectPlanFromForm() {

        MedicationPlan plan = new MedicationPlan();

        plan.setProfileId(userId);
        plan.setPlanId(currentPlanId);

        plan.setTitle(planNameEdit.getText().toString());
        plan.setCreatorName(creatorNameEdit.getText().toString());
        plan.setCreatorStreet(creatorStreetEdit.getText().toString());
        plan.setCreatorPLZ(creatorZipEdit.getText().toString());
        plan.setCreatorTown(creatorTownEdit.getText().toString());
        plan.setCreatorPhone(creatorPhoneEdit.getText().toString());
        plan.setCreatorMail(creatorMailEdit.getText().toString());
        plan.setPatientTitle(patientTitleEdit.getText().toString());
        plan.setPatientFirstname(firstNameEdit.getText().toString());
        plan.setPatientSuffix(suffixEdit.getText().toString());
        plan.setPatientPreface(prefaceEdit.getText().toString());
        plan.setPatientLastname(lastNameEdit.getText().toString());
        plan.setPatientBirthdate(birthDateEdit.getText().toString());
        plan.setPatientSex(genderSpinner.getSelectedItemPosition());
        plan.setPatientHeight(heightEdit.getText().toString());
        plan.setPatientWeight(weightEdit.getText().toString());
        plan.setPatientAllergies(allergiesEdit.getText().toString());
        plan.setPatientPregnant(pregnantCheckBox.isChecked() ? 1 : 0);
        plan.setPatientBreastfeeding(breastfeedingCheckBox.isChecked() ? 1 : 0);
        plan.setPatientCreatinine(creatinineEdit.getText().toString());
        plan.setPatientFreetext(remarksEdit.getText().toString());
        // Only a plan started as new on this screen, filled from the profile, is saved as locked.
        plan.setLocked(profileLoaded);
        plan.setLocallyModified(true);
        return plan;
    }

    /**
     * Saves the medication plan to the database; for a new plan the new id is stored.
     */
    public void savePlan() {
        if (!validateInput()) {
            Toast.makeText(this, R.string.validation_err, Toast.LENGTH_SHORT).show();
            return;
        }
        // Once the plan is saved, finishWithResult no longer deletes it or switches to the plan to
        // reactivate.
        isReactivation = false;
        MedicationPlan plan = collectPlanFromForm();
        if (currentPlanId >= 0) {
            // Update existing plan.

            MedicationPlan oldPlan = planRepository.getPlan(currentPlanId);
            plan.setListPosition(oldPlan.getListPosition());
            // The stored version is carried over. The second argument is true only when the
            // content differs from the stored plan.
            planRepository.updatePlan(plan, !oldPlan.isContentEqual(plan));

        } else {
            // Create new plan.

            MedicationPlan profileToSave = collectPlanFromForm();
            AppPreferences prefs = AppPreferences.getInstance(this);
            profileToSave.applyPharmacy(prefs.loadPharmacyInfo(), true);
            plan.setImportDetails(profileToSave.getImportDetails());
            plan.markUpdated();

            // From here on the screen treats the plan as existing. Later saves update it, and the
            // result returns this id.
            currentPlanId = planRepository.insertPlan(plan);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Returns the result to the calling activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the default handling is skipped. onBackPressed leads
        // to the same result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Initializes the content of the Activity's options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When is_locked is set, no menu is inflated, so neither edit nor save is offered there.
        if (!isLocked) {
            getMenuInflater().inflate(R.menu.menu_edit_plan, menu);
            updateMenuItems(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the selection of an options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (AppUtils.handleHomeOption(this, item)) return true;

        if (item.getItemId() == R.id.menu_item_edit) {
            enterEditMode();
        } else if (item.getItemId() == R.id.menu_item_save) {
            savePlan();
            leaveEditMode();
        }

        return super.onOptionsItemSelected(item);
    }

}
