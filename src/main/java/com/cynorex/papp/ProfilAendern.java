package com.cynorex.papp;

import app.info.TrackInfo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ImageSourceHandler;

import app.model.Patient;
import app.model.ResultListener;

import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BitmapLoader;

import java.util.regex.Pattern;

/**
 * Activity to show and edit the profile of a patient, such as name, address and birth date.
 * The profile ID is passed as the "cp" extra; without one, a new profile is created on save.
 * If the meta profile extra is set, the activity edits the pharmacy address stored in the
 * preferences instead of a patient profile.<br/>
 * <br/>
 * The activity starts in edit mode unless the "deactivate" extra is set, in which case all
 * fields are disabled. Saving validates the fields and switches back to view mode.
 */
public class ProfilAendern extends AppCompatActivity implements ResultListener {

    /**
     * Negative when no profile exists yet; set from the "cp" extra, -1 when the extra is absent.
     */
    long profileId;                                 // ID of displayed profile
    private boolean metaProfile;                    // If meta profile mode
    boolean showAsPrinter;                          // If printer mode
    private boolean locked;                         // If profile data is "locked"
    private boolean readOnly = false;               // If demo profile (read-only)

    /*
     Database helper object
     */

    MedicationDbHelper database;

    /*
     Field elements
     */

    private ImageView photoView;
    private ImageView photoDeleteButton;
    private EditText nameField;
    private EditText surnameField;
    private EditText phoneField;
    private EditText emailField;
    private ImageView deletePhotoButton;
    private EditText birthDateField;
    private EditText streetField;
    private EditText zipField;
    private EditText townField;
    private Spinner genderSpinner;
    private EditText sizeField;
    private EditText weightField;
    private EditText allergiesField;
    private CheckBox pregnantCheckBox;
    private CheckBox breastfeedingCheckBox;
    private EditText creatinineField;

    /*
     Layout elements
     */

    private RelativeLayout editLayout;
    private LinearLayout viewLayout;

    /*
     Photo loading
     */

    private String photoPath;                       // Path of patient photo (if any)

    /**
     * Set through onResult. It receives activity and permission results while an image is being
     * picked.
     */
    private ImageSourceHandler resultHandler;               // Result handler

    /**
     * -1 while no temporary row exists.
     */
    private long pendingProfileId = -1;             // ID of new profile that does not have a
                                                    // photo set yet

    /**
     * Should be called after the contained patient information has changed
     * to load and display the modified data.
     */
    private void loadProfile() {
        Patient patient = this.database.getProfile(this.profileId);     // load the patient from the database
        this.fillFields(patient);                                       // display its data
        this.readOnly = patient.isDemoProfile();                        // initialize demo profile flag
        // A demo profile offers only reset or exit. setCancelable(false) keeps the dialog from
        // being dismissed without a choice. Printer mode skips the warning.
        if (patient.isDemoProfile() && (showAsPrinter == false)) {      // if it is a demo profile
                                                                        // (but not in Beipackzettel Printer mode)
            AppUtils.createAlertBuilder(this)                           // => show Warning message
                    .setTitle(R.string.demomodus)
                    .setMessage(R.string.demomodus_beipackzettel)
                    .setPositiveButton(R.string.btn_exit,               // and two buttons for resetting
                            (dialog, which) -> onExitConfirmed(dialog,  // and exiting
                                    which))
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_reset,
                            (dialog, which) -> onResetConfirmed(dialog,
                                    which))
                    .show();
        }
    }

    /**
     * Hides the photo info button and sets the text of the email label.
     */
    private void initTitle() {
        this.deletePhotoButton.setVisibility(View.GONE);
        TextView textView = findViewById(R.id.emailL);
        textView.setText(R.string.ad_title);
    }

    /**
     * Called on the reset button in the demo profile warning dialog
     *
     * @param dialog dialog
     * @param which  dialog button id
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        this.resetFields();
    }

    /**
     * Called on the exit button in the demo profile warning dialog
     *
     * @param dialog dialog
     * @param which  dialog button id
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        this.finish();
    }

    /**
     * Called when the printer hint dialog is dismissed
     *
     * @param dialog dialog
     */
    private void onDialogDismissed(DialogInterface dialog) {
        AppUtils.hideKeyboard(this, this.getCurrentFocus());
    }

    /**
     * Called on the OK button of the printer hint dialog
     *
     * @param dialog dialog
     * @param which  dialog button data
     */
    private void onDialogCancelled(DialogInterface dialog, int which) {
        AppUtils.hideKeyboard(this, this.getCurrentFocus());
    }

    /**
     * Called on an editor action of the email field. On the next button the
     * date field is clicked, which opens the date dialog via its click listener.
     *
     * @param textView textview
     * @param actionId action id
     * @param event    event
     * @return false, so the default handling of the action continues
     */
    private boolean onDateEditorAction(TextView textView, int actionId, KeyEvent event) {
        // performClick opens the dialog only in edit mode, where the click listener is set.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {       // if next button was clicked
            this.birthDateField.performClick();             // => perform click on date field
        }                                                   // (calls the onClick listener)
        return false;
    }

    /**
     * Called after an image from the camera or gallery has been loaded
     *
     * @param id ID of loaded profile
     */
    private void onPhotoLoaded(long id) {
        // The new path is read back from the row the handler updated and kept in photoPath. This
        // is why the photo is not lost when discardPendingPhoto deletes a temporary row right
        // after.
        Patient patient = this.database.getProfile(id);     // load the profile from db
        this.photoPath = patient.getImagePath();     // set the photo path
        this.updatePhotoView();                             // update the photoview
        this.discardPendingPhoto();
    }

    /**
     * Called if image of photo view was clicked.
     *
     * @param view View, ignored
     */
    private void onPhotoClick(View view) {
        long id = this.profileId;                           // id of profile
        // With no saved profile there is no row for the image handler to attach the photo to, so
        // an empty row carrying the current photo path is inserted first. profileId stays
        // negative, so a later save still inserts its own row. The temporary row is tracked in
        // pendingProfileId and has to be removed again; one left by a cancelled picker goes first.
        if (id < 0) {                                       // if no profile created
            this.discardPendingPhoto();
            Patient patient = Patient.createEmpty();        // => create a new profile
            patient.setImagePath(this.photoPath);
            id = this.database.insertProfile(patient);
            this.pendingProfileId = id;
        }
        // The callback lambda needs an effectively final copy because id may be reassigned above.
        // It reloads the row by this id once the image has been stored.
        long finalId = id;
        ImageSourceHandler.create(this,                     // create an image source handler
                this.database.getProfile(id),               // for the given patient
                () -> this.onPhotoLoaded(finalId));         // (with a callback)
    }

    /**
     * Called on the photo info view. Shows an info dialog about deleting the photo.
     *
     * @param view View, ignored
     */
    private void onDeletePhotoClick(View view) {
        AppUtils.createAlertBuilder(this)                               // create an alert dialog, with an ok button
                .setTitle(R.string.ad_photo_delete_question)
                .setMessage(R.string.ad_photo_delete_background)
                .setPositiveButton(R.string.btn_ok, null)
                .show();                                                // and show it
    }

    /**
     * Called by the save button. Validates and saves the currently displayed data.
     *
     * @param view View, ignored
     */
    private void onSaveClick(View view) {

        // A temporary row left by a cancelled photo picker is removed first; the photo path is
        // kept in photoPath.
        this.discardPendingPhoto();

        // This must be read before anything is saved, because once saveProfile inserts the first
        // row the table is no longer empty. An empty table means this is the first setup, which
        // ends by handing over to MainActivity instead of switching to view mode.
        boolean isEmptyDatabase = database.isProfileTableEmpty();

        if (this.metaProfile) {                         // if in meta profile (pharmacy address) mode
            // Same check as in saveProfile, but the data goes to the preferences, not to the
            // database.
            if (this.validateFields() == false) {
                Toast.makeText(this, R.string.info_dateien, Toast.LENGTH_SHORT)
                        .show();
                return;
            }                                           // => save the
            Patient patient = this.buildProfile();      // pharmacy address
            AppPreferences.getInstance(this)            // in shared prefs
                    .savePharmacyInfo(TrackInfo
                            .from(patient));
            if(isEmptyDatabase) {
                // start MainActivity
                setResult(RESULT_OK);
                // RESULT_OK is set before finish so the caller receives it. MainActivity is
                // started afterwards, and the return skips exitEditMode.
                finish();
                Intent intent = new Intent(ProfilAendern.this, MainActivity.class);
                startActivity(intent);
                return;
            }
        } else {                                        // else =>
            if (this.saveProfile() == false) {          // save the profile
                return;                                 // and abort if not successful
            }
            if(isEmptyDatabase) {
                setResult(RESULT_OK);
                finish();
                Intent intent = new Intent(ProfilAendern.this, MainActivity.class);
                startActivity(intent);
                return;
            }
        }
        this.exitEditMode();                            // finally: exit edit mode
    }

    /**
     * Called by the cancel button in the top navigation
     *
     * @param view view, ignored
     */
    private void onCancelClick(View view) {
        this.cancelAndFinish();
    }

    /**
     * Called by the done button in the top navigation
     *
     * @param view view, ignored
     */
    private void onDoneClick(View view) {
        this.finishWithResult();
    }

    /**
     * Sets the values of the patient fields according to the given object.
     *
     * @param patient given patient object
     */
    private void fillFields(Patient patient) {

        this.photoPath = patient.getImagePath();         // set the photo path
        this.updatePhotoView();                                 // update the displayed photo

        // buildProfile reads the same fields back, so any change to this pairing must be made in
        // both places.
        this.nameField.setText(patient.getFirstName());         // set the patient information
        this.surnameField.setText(patient.getLastName());       // and the other fields
        this.phoneField.setText(patient.getPhone());
        this.emailField.setText(patient.getEmail());
        this.birthDateField.setText(patient.getBirthDate());
        this.streetField.setText(patient.getStreet());
        this.zipField.setText(patient.getPostalCode());
        this.townField.setText(patient.getCity());
        this.genderSpinner.setSelection(
                patient.getGenderCode());
        this.sizeField.setText(patient.getSize());
        this.weightField.setText(patient.getWeight());
        this.allergiesField.setText(patient.getAllergies());
        this.pregnantCheckBox.setChecked(patient.isPregnant());
        this.breastfeedingCheckBox.setChecked(patient.isBreastfeeding());
        this.creatinineField.setText(patient.getCreatinine());
        // locked mirrors the demo flag and is written back by buildProfile. A saved demo profile
        // therefore stays one unless resetFields cleared the flag.
        this.locked = patient.isDemoProfile();
    }

    /**
     * Called in initialization, if meta profile mode is set.<br/>
     * <br/>
     * <ul>
     *  <li>changes the label of the surname field</li>
     *  <li>hides the name field and its label</li>
     *  <li>hides the date field and its labels</li>
     * </ul>
     */
    private void hideMetaFields() {
        TextView textView = findViewById(R.id.surnameL);
        textView.setText(R.string.title_activity_pharmacy_address_editor);
        findViewById(R.id.nameL).setVisibility(View.GONE);
        this.nameField.setVisibility(View.GONE);
        findViewById(R.id.birthDateL).setVisibility(View.GONE);
        this.birthDateField.setVisibility(View.GONE);
        findViewById(R.id.workPhoneL).setVisibility(View.GONE);
    }

    /**
     * Hide some fields of the Profile View
     */
    private void hidePrinterFields() {
        this.photoView.setVisibility(View.GONE);
        this.photoDeleteButton.setVisibility(View.GONE);
        findViewById(R.id.birthDateL).setVisibility(View.GONE);
        this.birthDateField.setVisibility(View.GONE);
        findViewById(R.id.workPhoneL).setVisibility(View.GONE);
    }

    /**
     * Discards the newly created and still empty profile.
     * i.e. to not keep a new profile on cancelled take of the image.
     */
    private void discardPendingPhoto() {
        // -1 means no temporary row exists; an id of zero or more was inserted by onPhotoClick.
        // The path is cleared and written with updateProfileImage before the row is deleted.
        // Resetting the id makes a second call do nothing.
        if (this.pendingProfileId >= 0) {                                               // i.e. cancelled pending photo
            Patient patient= this.database.getProfile(this.pendingProfileId);   // remove photo path
            patient.setImagePath(null);
            this.database.updateProfileImage(patient);
            this.database.deleteProfile(this.pendingProfileId);                         // remove the profile
            this.pendingProfileId = -1;
        }
    }

    /**
     * Sets the click listeners:
     * <li>on photo view: onPhotoClick</li>
     * <li>on photo info view: onDeletePhotoClick</li>
     * <li>on save button: onSaveClick</li>
     * <li>on cancel button: onCancelClick</li>
     * <li>on done button: onDoneClick</li>
     */
    private void bindClickListeners() {
        this.photoView.setOnClickListener((view) -> this.onPhotoClick(view));
        this.deletePhotoButton.setOnClickListener((view) -> this.onDeletePhotoClick(view));
        findViewById(R.id.btn_save).setOnClickListener((view) -> this.onSaveClick(view));
        findViewById(R.id.action_cancel).setOnClickListener((view) -> this.onCancelClick(view));
        findViewById(R.id.action_done).setOnClickListener((view) -> this.onDoneClick(view));
    }

    /**
     * Shows the edit or save menu item, dependent
     * if we are in edit or view mode. If the profile is
     * newly created, then no menu item is shown at all.
     *
     * @param menu menu
     */
    private void updateOptionsMenu(Menu menu) {
        if (this.profileId < 0) {                               // i.e. new profile => don't show any button
            return;
        }
                                                                // otherwise => if in view mode
        if (this.viewLayout.getVisibility() == View.VISIBLE) {  // => show the edit menu item
            menu.findItem(R.id.action_edit)
                    .setVisible(true);
            menu.findItem(R.id.action_save)
                    .setVisible(false);
        } else {                                                // else
            menu.findItem(R.id.action_edit)                     // => show the save menu item
                    .setVisible(false);
            menu.findItem(R.id.action_save)
                    .setVisible(true);
        }
    }

    /**
     * Enables some given view
     *
     * @param view view to enable
     */
    private void enableView(View view) {
        view.setEnabled(true);                                  // i.e. remove disabled view properties
        if (view instanceof EditText) {
            ((EditText) view).setCursorVisible(true);
        }
    }

    /**
     * Enables all views, that can be changed
     */
    private void enterEditMode() {
        this.editLayout.setVisibility(View.VISIBLE);
        this.viewLayout.setVisibility(View.GONE);
        this.photoView.setClickable(true);                      // make photo view clickable
                                                                // show the photo delete button
        if (BitmapLoader.exists(this.photoPath) && showAsPrinter == false) {
            this.photoDeleteButton.setVisibility(View.VISIBLE);
        }
        this.enableView(this.nameField);
        this.nameField.requestFocus();
        // getCurrentFocus may return null; a new detached View is passed in that case so the call
        // never gets null.
        AppUtils.focusAndShowKeyboard(this.getCurrentFocus() == null ?
                new View(this) : this.getCurrentFocus());

        this.enableView(this.surnameField);
        this.enableView(this.phoneField);
        this.enableView(this.emailField);
        this.enableView(this.birthDateField);
        this.enableView(this.streetField);
        this.enableView(this.zipField);
        this.enableView(this.townField);
        this.enableView(this.genderSpinner);
        this.enableView(this.sizeField);
        this.enableView(this.weightField);
        this.enableView(this.allergiesField);
        this.enableView(this.pregnantCheckBox);
        this.enableView(this.breastfeedingCheckBox);
        this.enableView(this.creatinineField);
        // The date is not typed. The field stops being focusable, and its original key listener is
        // handed to the click listener, which opens the date dialog. exitEditModeChecked removes
        // that click listener again.
        KeyListener listener = this.birthDateField.getKeyListener();    // disable editing date field
        this.birthDateField.setFocusable(false);                        // and edit it via click listener instead
        this.birthDateField.setOnClickListener(AppUtils.dateFieldClickListener(this, listener));

        this.invalidateOptionsMenu();                                   // update the options menu
    }

    /**
     * Resets all field elements to an empty value.
     */
    private void resetFields() {
        this.fillFields(Patient.createEmpty());      // set empty data
        // This must follow fillFields, which sets locked from the patient. Data saved after a
        // reset is then a normal profile.
        this.locked = false;                        // not locked anymore
    }

    /**
     * Disables some given view.
     *
     * @param view view to disable
     */
    private void disableView(View view) {
        view.setEnabled(false);                                 // i.e. disable the view ...
        if (view instanceof EditText) {                         // if text field
            ((EditText) view).setCursorVisible(false);          // => disable cursor
        }
    }

    /**
     * Hides all views, that can be current shown in edit mode
     */
    private void exitEditMode() {
        this.exitEditModeChecked(false);
    }

    /**
     * Hides all views, that can be current shown in edit mode
     *
     * @param fromCreate if called from create event, then does not validate the fields
     */
    private void exitEditModeChecked(boolean fromCreate) {

        // fromCreate skips validation so view mode can be entered at start. When validation fails
        // the activity stays in edit mode.
        if (fromCreate == false &&                                  // if not in create mode
                this.validateFields() == false) {                   // and validation fails
            Toast.makeText(                                         // => show error message
                    this,                                           //  to fill in all fields
                    R.string.info_dateien,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The keyboard is hidden before the fields are disabled.
        AppUtils.hideKeyboard(this, this.nameField);

        this.editLayout.setVisibility(View.GONE);
        this.viewLayout.setVisibility(View.VISIBLE);
        this.photoView.setClickable(false);                         // make photo view not clickable
        this.photoDeleteButton.setVisibility(View.GONE);            // hide the photo delete button

        this.disableView(this.nameField);
        this.disableView(this.surnameField);
        this.disableView(this.phoneField);
        this.disableView(this.emailField);
        this.disableView(this.birthDateField);
        this.disableView(this.streetField);
        this.disableView(this.zipField);
        this.disableView(this.townField);
        this.disableView(this.genderSpinner);
        this.disableView(this.sizeField);
        this.disableView(this.weightField);
        this.disableView(this.allergiesField);
        this.disableView(this.pregnantCheckBox);
        this.disableView(this.breastfeedingCheckBox);
        this.disableView(this.creatinineField);
        this.birthDateField.setOnClickListener(null);       // remove the date field click listener

        this.invalidateOptionsMenu();                               // update the options menu
    }

    /**
     * Updates the photo view to display the current file (if the file exists).
     */
    private void updatePhotoView() {
        // This also runs from fillFields before the mode is set. exitEditModeChecked hides the
        // delete button again when view mode is entered.
        if (BitmapLoader.exists(this.photoPath)) {              // if the path is set and the file exists
            Bitmap bitmap = BitmapLoader.load(this.photoPath);  // => load the file into a bitmap
            this.photoView.setImageBitmap(bitmap);              //    and set it on the photo view
            this.photoDeleteButton.setVisibility(View.VISIBLE); //    and show the photo delete button
        } else {                                                // else
            this.photoView.setImageResource(                    // => show the default photo view
                    BitmapLoader.placeholderResource());
            this.photoDeleteButton.setVisibility(View.GONE);    // and hide the photo delete button
        }
    }

    /**
     * Loads the stored pharmacy information (if any) into the fields.
     */
    private void loadMetaProfile() {
        AppPreferences preferences = AppPreferences.getInstance(this);
        TrackInfo pharmacyInfo = preferences.loadPharmacyInfo();
        if (pharmacyInfo == null) {
            return;
        }
        // Only the photo path and these six fields are restored. When nothing is stored, the
        // fields keep their layout contents and the photo view is not updated.
        this.photoPath = pharmacyInfo.getImagePath();
        this.updatePhotoView();
        this.surnameField.setText(pharmacyInfo.getName());
        this.phoneField.setText(pharmacyInfo.getPhone());
        this.emailField.setText(pharmacyInfo.getEmail());
        this.streetField.setText(pharmacyInfo.getStreet());
        this.zipField.setText(pharmacyInfo.getPostalCode());
        this.townField.setText(pharmacyInfo.getCity());
    }

    /**
     * Saves the profile data in the database.
     *
     * @return false if the validation failed
     */
    public boolean saveProfile() {

        if (this.validateFields() == false) {               // if check not successful
            Toast.makeText(this, R.string.info_dateien,     // => show toast message
                    Toast.LENGTH_SHORT).show();
            return false;                                   // and abort
        }
        Patient patient = this.buildProfile();              // => create a patient object
        long id = this.profileId;                           // get id

        // A new profile becomes the current profile in the preferences, and its id is kept so
        // later saves update it. An existing profile keeps its id and is overwritten with the
        // displayed data.
        if (id < 0) {                                       // if no profile set
            id = this.database.insertProfile(patient);      // create a new database entry
            this.profileId = id;                            // from now on the profile exists
            AppPreferences prefs = AppPreferences.getInstance(this);
            prefs.setCurrentProfile(id);                    // set it as current profile
        } else {                                            // else
            patient.setId(id);                              // => set the old profile id
            this.database.updateProfile(patient);           // and update the data
        }
        return true;
    }

    @Override
    public void onResult(ImageSourceHandler handler) {
        this.resultHandler = handler;
    }

    /**
     * Checks if the important fields are filled and valid, i.e.:
     * <li>first name</li>
     * <li>last name</li>
     * <li>date of birth</li>
     * <li>email (meta profile only)</li>
     * <li>creatinine, if set</li>
     *
     * @return boolean
     */
    public boolean validateFields() {
        // All checks run even after one fails, so every invalid field shows its error at once.
        // Each failure overwrites focus, so the last failing check in this order wins: name before
        // surname before birth date before email before creatinine.
        boolean valid = true;
        View focus = null;
        // Creatinine is optional and is checked only outside meta mode. A decimal comma is accepted,
        // so "7,5" becomes 7.5. Values from 0 to 10 inclusive pass; "10.5", "-1" or text that
        // cannot be parsed set the error.
        if (this.metaProfile == false && AppUtils.isNotBlank(this.creatinineField.getText().toString())) {
            try {
                double creatinine = Double.parseDouble(this.creatinineField.getText().toString().replace(",", "."));
                if (creatinine < 0 || creatinine > 10) {
                    this.creatinineField.setError(this.getString(R.string.info_kreatinint));
                    valid = false;
                    focus = this.creatinineField;
                }
            } catch (Exception e) {
                AppLog.printException(e);
                this.creatinineField.setError(this.getString(R.string.info_kreatinint));
                valid = false;
                focus = this.creatinineField;
            }
        }
        // Email is required and must be well-formed only in meta mode.
        if (this.metaProfile) {
            if (AppUtils.isNotBlank(this.emailField.getText().toString()) == false) {
                this.emailField.setError(this.getString(R.string.info_email_leer));
                valid = false;
                focus = this.emailField;
            } else if (AppUtils.isValidEmail(this.emailField.getText().toString()) == false) {
                this.emailField.setError(this.getString(R.string.info_email_wrong));
                valid = false;
                focus = this.emailField;
            }
        }
        // Birth date is required outside meta mode. Only the form dd.mm.yyyy with leading zeros is
        // checked: "05.03.1990" passes and "5.3.1990" fails. The digits are not checked as a
        // calendar date.
        if (this.metaProfile == false && AppUtils.isNotBlank(this.birthDateField.getText().toString()) == false) {
            this.birthDateField.setError(this.getString(R.string.info_email_leer));
            valid = false;
            focus = this.birthDateField;
        } else if (this.metaProfile == false && Pattern.matches("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}",
                this.birthDateField.getText().toString()) == false) {
            this.birthDateField.setError(this.getString(R.string.info_date_wrong));
            valid = false;
            focus = this.birthDateField;
        }
        // Surname is required in both modes; in meta mode its label is replaced by hideMetaFields.
        if (AppUtils.isNotBlank(this.surnameField.getText().toString()) == false) {
            this.surnameField.setError(this.getString(R.string.info_email_leer));
            valid = false;
            focus = this.surnameField;
        }
        if (this.metaProfile == false && AppUtils.isNotBlank(this.nameField.getText().toString()) == false) {
            this.nameField.setError(this.getString(R.string.info_email_leer));
            valid = false;
            focus = this.nameField;
        }
        if (valid == false && focus != null) {
            focus.requestFocus();
        }
        return valid;
    }

    public void cancelAndFinish() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        if (prefs.loadPharmacyInfo() == null) {                     // if no pharmacy information is stored
                                                                    // => show a hint
            Toast toast = Toast.makeText(
                    this.getApplicationContext(),
                    R.string.login_cancel_message,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        // A temporary row from an unfinished photo selection is removed before leaving.
        this.discardPendingPhoto();
        this.finish();
    }

    public void finishWithResult() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        if (prefs.loadPharmacyInfo() == null) {                     // if no pharmacy information is stored
                                                                    // => show a hint
            Toast toast = Toast.makeText(
                    this.getApplicationContext(),
                    R.string.login_cancel_message,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        this.discardPendingPhoto();
        // Unlike cancelAndFinish, this reports RESULT_OK to the caller.
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Builds and returns a profile-object of the displayed information
     *
     * @return profile
     */
    Patient buildProfile() {
        // Fields are passed in the same pairing as fillFields reads them, and the spinner position
        // is taken as the gender code.
        Patient patient = new Patient(                                          // create a patient object
                this.nameField.getText().toString(),                   // and fill it with the data
                this.surnameField.getText().toString(),
                this.phoneField.getText().toString(),
                this.emailField.getText().toString(),
                this.birthDateField.getText().toString(),
                this.streetField.getText().toString(),
                this.zipField.getText().toString(),
                this.townField.getText().toString(),
                this.genderSpinner.getSelectedItemPosition(),
                this.sizeField.getText().toString(),
                this.weightField.getText().toString(),
                this.allergiesField.getText().toString(),
                this.creatinineField.getText().toString(),
                this.photoPath);
        patient.setPregnant(this.pregnantCheckBox.isChecked());
        patient.setBreastfeeding(this.breastfeedingCheckBox.isChecked());
        patient.setDemoProfile(this.locked);
        return patient;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The image handler gets the result first. The default handling runs only when no handler
        // was registered through onResult or it does not handle the request.
        if (resultHandler == null
                || resultHandler.onActivityResult(requestCode, resultCode, resultData) == false) {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Back is routed to cancelAndFinish, which removes a temporary photo profile before finishing.
     */
    @Override
    public void onBackPressed() {
        // super is not called
        this.cancelAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logOnCreate(getClass().getSimpleName());

        this.setContentView(R.layout.content_ad_profil_aendern);

        AppUtils.configureActionBar(this);

        /*
         * get field elements
         */

        this.photoView = this.findViewById(R.id.photoView);
        this.photoDeleteButton = this.findViewById(R.id.photoDeleteButton);
        this.nameField = this.findViewById(R.id.nameT);
        this.surnameField = this.findViewById(R.id.surnameT);
        this.phoneField = this.findViewById(R.id.phoneT);
        this.emailField = this.findViewById(R.id.emailT);
        this.deletePhotoButton = this.findViewById(R.id.photoInfoButton);
        this.birthDateField = this.findViewById(R.id.birthDateT);
        this.streetField = this.findViewById(R.id.cityT);
        this.zipField = this.findViewById(R.id.zipT);
        this.townField = this.findViewById(R.id.stateT);
        this.genderSpinner = this.findViewById(R.id.s_sex);
        this.sizeField = this.findViewById(R.id.sizeT);
        this.weightField = this.findViewById(R.id.mobileT);
        this.allergiesField = this.findViewById(R.id.workPhoneT);
        this.pregnantCheckBox = this.findViewById(R.id.c_schwanger);
        this.breastfeedingCheckBox = this.findViewById(R.id.c_stillzeit);
        this.creatinineField = this.findViewById(R.id.ratingt);

        /*
         * get layout elements
         */

        this.editLayout = this.findViewById(R.id.editLayout);
        this.viewLayout = this.findViewById(R.id.viewLayout);

        /*
         * multiline text field
         */

        AppUtils.makeMultiline(this.allergiesField);

        /*
         * assign click listeners
         */

        this.bindClickListeners();

        /*
         * update gender spinner
         */

        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        this.getResources().getStringArray(R.array.Geschlecht));
        // The adapter must be set before the profile is loaded below. fillFields selects the
        // spinner entry by gender code, which is used as a position in this array.
        this.genderSpinner.setAdapter(adapter);

        /*
         * get the database helper
         */

        this.database = MedicationDbHelper.getInstance(this);

        /*
         * load profile
         */

        Intent intent = this.getIntent();                           // get the patient ID
        // -1 when no id is passed, which makes saveProfile insert a new row.
        this.profileId = intent.getLongExtra("cp", -1);
        boolean startInViewMode = intent.getBooleanExtra("deactivate", false);
        this.showAsPrinter = intent.getBooleanExtra("show_as_printer", false); // true if Beipackzettel Printing Mode
        this.metaProfile = intent.getBooleanExtra("is_meta_profil", false);
        if (this.metaProfile) {
            this.hideMetaFields();
            this.loadMetaProfile();
        } else {
            if (this.profileId >= 0) {                                   // if ID is set (i.e. not -1)
                this.loadProfile();                                     // => load the given patient
            } else {                                                    // else
                this.fillFields(Patient.createEmpty());     // => set empty patient and allow editing
            }
            this.initTitle();
        }

        /*
         * hide the cancel button if no pharmacy information is stored
         */

        if (AppPreferences.getInstance(this).loadPharmacyInfo() == null) {
            // Without stored pharmacy info the cancel button is hidden. cancelAndFinish and
            // finishWithResult show the login hint in the same case.
            this.findViewById(R.id.action_cancel).setVisibility(View.GONE);
        }

        /*
         * perform showAsPrinter actions
         */

        if (this.showAsPrinter) {                                               // if Beipackzettel printer mode
            // This runs after the profile is loaded, because updatePhotoView may already have made
            // the delete button visible. The hint dialog hides the keyboard that enterEditMode
            // opens for the name field.
            this.hidePrinterFields();                                           // => hide some fields
            AppUtils.createAlertBuilder(this)                                   // and show a hint
                    .setMessage(R.string.ad_beipackzettel_drucken)
                    .setOnDismissListener(dialog -> onDialogDismissed(dialog))
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> onDialogCancelled(dialog, which))
                    .show();
        }

        /*
         * add listeners
         */

        if (this.showAsPrinter == false && this.metaProfile == false) {
            // Next on the email field opens the date dialog only here. In printer and meta mode
            // the date field is hidden.
            this.emailField.setOnEditorActionListener((view, actionId, event) -> this.onDateEditorAction(view, actionId, event));
        }

        /*
         * open in edit mode
         */

        if (startInViewMode) {
            // Opens in view mode without validation, so an empty or incomplete profile can still
            // be shown.
            this.exitEditModeChecked(true);
        } else {
            this.enterEditMode();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for an existing profile. updateOptionsMenu returns early in
        // the same case, since findItem on the empty menu would return null.
        if (this.profileId >= 0) {                                      // if an ID is set
            getMenuInflater().inflate(R.menu.menu_ad_profil_aendern, menu); // load the menu file
        }
        this.updateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {         // extends the onKeyDown method
        // The back key is handled here as well and consumed, so the default back handling does not
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {                     // if back was pressed
            this.cancelAndFinish();                                 // => execute cancel
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppUtils.handleHomeOption(this, item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_edit) {
            this.enterEditMode();
        } else if (item.getItemId() == R.id.action_save) {
            // exitEditMode runs its own validation, so edit mode is only left when the fields are
            // valid.
            this.saveProfile();
            this.exitEditMode();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Same delegation as in onActivityResult, for the permission request made while picking an
        // image.
        if (resultHandler == null
                || resultHandler.onRequestPermissionsResult(code, permissions, grantResults) == false) {
            super.onRequestPermissionsResult(code, permissions, grantResults);
        }
    }

}
