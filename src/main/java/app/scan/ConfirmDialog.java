/*
 * Completes and stores a scanned medication plan in two steps. showConfirmDialog checks whether
 * the plan already has any name part and a birthdate. If it has both, onSave runs at once.
 * Otherwise a non-cancelable form asks for the missing ones, and onSave runs only after they are
 * filled and the plan is updated in the database. saveRecord then binds the plan to a patient
 * profile, either a new one built from the plan or one the user picks. It makes that profile
 * current, opens the plan's edit dialog and reports the outcome through SaveCallback when that
 * dialog is dismissed.
 */
package app.scan;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ProductChoiceDialogs;

public abstract class ConfirmDialog {

	protected static void showConfirmDialog(Activity context, MedicationPlan plan, Runnable onSave) {
		// The name counts as given when any one of the five parts is not blank, so a plan with
		// only a title skips all name fields.
		final boolean nameGiven = AppUtils.anyNotBlank(
				plan.getPatientTitle(),
				plan.getPatientFirstname(),
				plan.getPatientSuffix(),
				plan.getPatientPreface(),
				plan.getPatientLastname()
		);

		final boolean birthdateGiven = AppUtils.isNotBlank(plan.getPatientBirthdate());

		if(!nameGiven || !birthdateGiven) {
			AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);

			// Inflated with a null parent because the AlertDialog attaches it through setView.
			View view = context.getLayoutInflater().inflate(R.layout.dialog_add_profile, null);

			TextView titleView = view.findViewById(R.id.pazTitel);
			TextView firstNameView = view.findViewById(R.id.pazVorname);
			TextView suffixView = view.findViewById(R.id.pazSuffix);
			TextView prefaceView = view.findViewById(R.id.pazPraefix);
			TextView lastNameView = view.findViewById(R.id.pazName);
			TextView birthdateView = view.findViewById(R.id.pazBirth);

			// Only missing groups stay visible: each field is hidden together with its wrapper so
			// no empty labelled box remains.
			if(nameGiven) {
				view.findViewById(R.id.titel_wrapper).setVisibility(View.GONE);
				titleView.setVisibility(View.GONE);

				view.findViewById(R.id.preafix_wrapper).setVisibility(View.GONE);
				firstNameView.setVisibility(View.GONE);

				view.findViewById(R.id.suffix_wrapper).setVisibility(View.GONE);
				suffixView.setVisibility(View.GONE);

				view.findViewById(R.id.praefix_wrapper).setVisibility(View.GONE);
				prefaceView.setVisibility(View.GONE);

				view.findViewById(R.id.lastname_wrapper).setVisibility(View.GONE);
				lastNameView.setVisibility(View.GONE);
			}

			if(birthdateGiven) {
				view.findViewById(R.id.birth_wrapper).setVisibility(View.GONE);
				birthdateView.setVisibility(View.GONE);
			} else {
				// The field's own key listener is saved and handed to
				// AppUtils.dateFieldClickListener, and focus is turned off so taps go to that
				// click listener instead of direct typing.
				KeyListener keyListener = birthdateView.getKeyListener();
				birthdateView.setFocusable(false);
				birthdateView.setOnClickListener(AppUtils.dateFieldClickListener(context, keyListener));
			}

			// The button's own handler would close the dialog even when a required field is blank;
			// it is replaced after show() so the dialog closes only without errors.
			DialogInterface.OnClickListener onOk =
				(dialog, which) -> {
					boolean anyError = false;
					if(!birthdateGiven) {
						if(AppUtils.isNotBlank(birthdateView.getText().toString())) {
							plan.setPatientBirthdate(birthdateView.getText().toString());
						}else {
							birthdateView.setError(context.getString(R.string.error_Required));
							anyError = true;
						}
					}

					// First and last name are required; title, suffix and preface are copied as
					// entered even when blank. Fields that pass are written to the plan even if
					// another field fails, and are overwritten on the next attempt.
					if(!nameGiven) {
						plan.setPatientTitle(titleView.getText().toString());

						if(AppUtils.isNotBlank(firstNameView.getText().toString())) {
							plan.setPatientFirstname(firstNameView.getText().toString());
						}else {
							firstNameView.setError(context.getString(R.string.error_Required));
							anyError = true;
						}

						plan.setPatientSuffix(suffixView.getText().toString());
						plan.setPatientPreface(prefaceView.getText().toString());

						if(AppUtils.isNotBlank(lastNameView.getText().toString())) {
							plan.setPatientLastname(lastNameView.getText().toString());
						}else {
							lastNameView.setError(context.getString(R.string.error_Required));
							anyError = true;
						}
					}

					// On any error the dialog stays open with per-field errors and a toast; the
					// plan is stored and onSave runs only after a fully valid submission.
					if(anyError) {
						Toast.makeText(context, R.string.error_Many, Toast.LENGTH_SHORT).show();
					}else {
						MedicationDbHelper db = MedicationDbHelper.getInstance(context);
						db.updatePlan(plan, false);
						dialog.dismiss();

						onSave.run();
					}
				};

			// Cancelable is off and there is no negative button, so the dialog can be left only
			// through a successful OK.
			builder
			.setTitle(R.string.title_Profile_Add)
			.setMessage(R.string.message_Profile_Add)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(
				R.string.button_OK,
				null
			);

			// getButton returns the button only after show(); passing a null listener above still
			// makes the builder create the positive button.
			AlertDialog shown = builder.show();
			shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onOk.onClick(shown, DialogInterface.BUTTON_POSITIVE));
		}else {
			onSave.run();
		}
	}

	/**
	 * With autoSave, a new profile is inserted from the plan's patient data, its id is stored in
	 * the plan, and the plan is updated before the profile becomes current. onSave may be null; in
	 * either branch the result is reported only when the edit dialog closes.
	 */
	protected static void saveRecord(Activity context, MedicationPlan plan, SaveCallback onSave, boolean autoSave) {
		if(autoSave) {
			Patient patient = plan.toPatient();
			MedicationDbHelper db = MedicationDbHelper.getInstance(context);
			final long profileId = db.insertProfile(patient);
			plan.setProfileId(profileId);

			db.updatePlan(plan, false);


			AppPreferences.getInstance(context).setCurrentProfile(profileId);
			AppUtils.showEditDialog(context, plan.getPlanId()).setOnDismissListener(dialog -> {
				if(onSave != null) {
					onSave.onResult(true, profileId);
				}
			});
		}else {
			// Without autoSave the user chooses the profile; a null id means no choice was made
			// and is reported as not saved with id -1.
			ProductChoiceDialogs.chooseProfile(context, plan, (profileId) -> {
				if(profileId == null) {
					if(onSave != null) {
						onSave.onResult(false, -1);
					}
				} else {
					AppPreferences.getInstance(context).setCurrentProfile(profileId);

					AppUtils.showEditDialog(context, plan.getPlanId()).setOnDismissListener(dialog -> {
						if(onSave != null) {
							onSave.onResult(true, profileId);
						}
					});
				}
			});
		}
	}
}
