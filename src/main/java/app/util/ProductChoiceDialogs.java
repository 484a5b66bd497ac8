package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import app.callback.ApiCallback;
import app.model.MedicationPlan;
import app.model.Patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Links a MedicationPlan to a stored patient profile. Scored candidates are offered, or a new
 * profile is created from the plan.
 */
public abstract class ProductChoiceDialogs {

	/**
	 * Fragt nach, ob die Daten des ausgewählten Profils überschrieben werden sollen, und gibt die Wahl an den Callback weiter.
	 */
	private static void showConflictDialog( Context context,
	                                        final ApiCallback<ConflictChoice> callback) {

			// Both buttons forward a ConflictChoice. The dialog and button index are ignored.
			DialogInterface.OnClickListener okClickListener = (dialogInterface, i) ->
					onOverrideChosen(callback, dialogInterface, i);
			DialogInterface.OnClickListener cancelClickListener = (dialogInterface, i) ->
					onKeepChosen(callback, dialogInterface, i);

			AppUtils.createAlertBuilder(context)
					.setTitle(R.string.override_product_data_title)
					.setMessage(R.string.override_product_data_message)
					.setPositiveButton(R.string.overwrite, okClickListener)
					.setNegativeButton(R.string.keep, cancelClickListener)
					.setCancelable(false)
					.show();
	}

	/**
	 * The ten fields compared here must stay the same as the ten copied in applyProfileChoice.
	 */
	private static boolean hasProfileChanged(Context context, MedicationPlan originalPlan, long newProfileId) {
		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);

		// Return true if any of these properties are different.
		Patient originalProfile = originalPlan.toPatient();
		Patient newProfile = dbHelper.getProfile(newProfileId);

		return
				   !newProfile.getFirstName().equals(originalProfile.getFirstName())
				|| !newProfile.getLastName().equals(originalProfile.getLastName())
				|| !newProfile.getBirthDate().equals(originalProfile.getBirthDate())
				|| newProfile.getGenderCode() != originalProfile.getGenderCode()
				|| !newProfile.getSize().equals(originalProfile.getSize())
				|| !newProfile.getWeight().equals(originalProfile.getWeight())
				|| !newProfile.getAllergies().equals(originalProfile.getAllergies())
				|| newProfile.isPregnant() != originalProfile.isPregnant()
				|| newProfile.isBreastfeeding() != originalProfile.isBreastfeeding()
				|| !newProfile.getCreatinine().equals(originalProfile.getCreatinine());
	}

	private static void onOverrideChosen(ApiCallback<ConflictChoice> callback, DialogInterface dialog, int which) {
		callback.onResult(ConflictChoice.OVERRIDE);
	}

	private static void onKeepChosen(ApiCallback<ConflictChoice> callback, DialogInterface dialog, int which) {
		callback.onResult(ConflictChoice.DONT_OVVERIDE);
	}

	/**
	 * Übernimmt das Listenelement nach der Entscheidung im Konfliktdialog.
	 * @param context
	 * @param originalPlan Der ursprüngliche Plan.
	 * @param candidateProfiles Die angezeigte Liste der Profile.
	 * @param listIndex Index im candidateProfiles.
	 * @param callback Das Ergebnis wird zurück an die obere UI weitergeleitet.
	 * @param choice Ob die Profildaten überschrieben werden.
	 */
	private static void applyListItem(Context context, MedicationPlan originalPlan, List<Patient> candidateProfiles, int listIndex,
			ApiCallback<Long> callback, ConflictChoice choice) {
		// The index is resolved only once the conflict dialog has been answered.
		applyProfileChoice(context, originalPlan, candidateProfiles.get(listIndex).getId(), callback, choice);
	}

	/**
	 * Activated when user selects a profile from the list. Wenn sich die Daten des gewählten Profils
	 * unterscheiden, wird zuerst gefragt, ob sie überschrieben werden sollen.
	 */
	private static void onItemPicked(List<Patient> candidateProfiles, MedicationPlan originalPlan, MedicationDbHelper dbHelper, Context context, ApiCallback<Long> callback,
			DialogInterface dialog, int which) {
		// id −2 marks the "create new" row that chooseProfile appends. A profile built from the
		// plan itself cannot conflict, so no dialog is shown.
		long newId;
		// If creating new profile.
		if (candidateProfiles.get(which).getId() == -2) {
			Patient entry = originalPlan.toPatient();
			newId = dbHelper.insertProfile(entry);
		}
		else { // If selecting an existing profile.

			// Check if there are any properties in the profile that are different from the selection.
			boolean profileChanged = hasProfileChanged(context, originalPlan, candidateProfiles.get(which).getId());
			// Returns early. The assignment then happens in the conflict dialog's callback with
			// the user's choice.
			if (profileChanged) {
				showConflictDialog(context,  choice -> applyListItem(context, originalPlan, candidateProfiles, which, callback, choice) );
				return;
			}
			// Select existing value with no changes.
			newId = candidateProfiles.get(which).getId();
		}
		applyProfileChoice(context, originalPlan, newId, callback, ConflictChoice.DONT_OVVERIDE);
	}

	/**
	 * Weist dem Plan die gewählte Profil-ID zu und überschreibt auf Wunsch die Profildaten.
	 */
	private static void applyProfileChoice(Context context, MedicationPlan originalPlan, long profileId, ApiCallback<Long> callback,
			ConflictChoice choice) {
		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);

		// The chosen id is stored through setProfileId and the plan is saved before any
		// override of the profile.
		originalPlan.setProfileId(profileId);
		dbHelper.updatePlan(originalPlan, false);

		// Copies the plan's data onto the stored profile, which keeps its own id.
		if (choice == ConflictChoice.OVERRIDE) {
			Patient originalProfile = originalPlan.toPatient();
			Patient newProfile = dbHelper.getProfile(profileId);

			newProfile.setFirstName               (originalProfile.getFirstName());
			newProfile.setLastName                (originalProfile.getLastName());
			newProfile.setBirthDate               (originalProfile.getBirthDate());
			newProfile.setGenderCode              (originalProfile.getGenderCode());
			newProfile.setSize                    (originalProfile.getSize());
			newProfile.setWeight                  (originalProfile.getWeight());
			newProfile.setAllergies               (originalProfile.getAllergies());
			newProfile.setPregnant                (originalProfile.isPregnant());
			newProfile.setBreastfeeding           (originalProfile.isBreastfeeding());
			newProfile.setCreatinine              (originalProfile.getCreatinine());

			dbHelper.updateProfile(newProfile);
		}
		// The callback receives the profile id here. From the conflict dialog the same callback
		// type carries a ConflictChoice.
		callback.onResult(profileId);
	}

	/**
	 * Zeigt die Liste der passenden Profile zur Auswahl an.
	 *
	 * @param context
	 * @param originalPlan
	 * @param callback
	 * @param candidateProfiles Die anzuzeigenden Profile.
	 */
	private static void showCandidateList(Context context, MedicationPlan originalPlan,
			ApiCallback<Long> callback, List<Patient> candidateProfiles) {

		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);

		// Construct the view items in the list.
		CharSequence[] patientProfileArgs =
				new CharSequence[candidateProfiles.size()];
		// Labels match candidateProfiles by index, because `which` in the click listener selects from
		// that list.
		int i = 0;
		for (Patient item : candidateProfiles) {
			patientProfileArgs[i] = (item.getFullName());
			if (AppUtils.isNotBlank(item.getBirthDate()))
				patientProfileArgs[i] = patientProfileArgs[i] + " (" + item.getBirthDate() + ")";
			i++;
		}

		DialogInterface.OnClickListener onProfilePicked = (dialog, which) ->
					onItemPicked(candidateProfiles, originalPlan, dbHelper, context, callback, dialog, which);

		AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);

		// create a custom dialog title
		TextView textView = new TextView(context); // title
		// setPadding takes pixels. setTextSize takes scaled pixels.
		textView.setPadding(24, 24, 24, 24);
		textView.setTextSize(18);
		textView.setText(R.string.choose_same_product); // Title of the popup.
		// Assign custom title to builder.
		builder.setCustomTitle(textView)
				.setItems(patientProfileArgs, onProfilePicked)
				.setCancelable(false)
				.show();

	}

	public static void chooseProfile(Context context, final MedicationPlan originalPlan, ApiCallback<Long> callback) {

		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);
		List<Patient> allProfiles = dbHelper.getAllProfiles();

		List<ScoredProduct> scoredProfiles = new ArrayList<>();

		for (Patient profile : allProfiles) {
			float score = originalPlan.computeMatchScore(profile);
			// Profiles scoring 0 or less are never offered.
			if (score > 0.0f)
				scoredProfiles.add(new ScoredProduct(profile, score));
		}

		if (scoredProfiles.isEmpty()) { // If no match
			// With no candidates, a new profile is created and assigned without asking.
			Toast.makeText(context, R.string.no_suitable_product_found, Toast.LENGTH_LONG).show();
			long newProfileId = dbHelper.insertProfile(originalPlan.toPatient());
			applyProfileChoice(context, originalPlan, newProfileId, callback, ConflictChoice.DONT_OVVERIDE);
		}
		else {
			// Display a dialog with a list of items, sorted by descending score.
			Collections.sort(scoredProfiles);

			// The sort is stable, so equal scores keep the order of getAllProfiles.
			List<Patient> candidateProfiles = new ArrayList<>();
			for (ScoredProduct scoredProfile : scoredProfiles) {
				candidateProfiles.add(scoredProfile.profile);
			}

			// Add new option
			Patient newProfileRow =  Patient.createEmpty();
			// Always appended last. Its label is stored in the last name.
			newProfileRow.setId(-2);
			newProfileRow.setLastName(context.getString(R.string.create_new_product, originalPlan.toPatient().getFullName()));
			candidateProfiles.add(newProfileRow);

			showCandidateList(context, originalPlan, callback, candidateProfiles);
		}
	}

	private static class ScoredProduct implements Comparable {
		Patient profile;
		float score;

		ScoredProduct(Patient profile, float score) {
			this.profile = profile;
			this.score = score;
		}

		public int compareByScore(ScoredProduct other) {
			// The arguments are reversed, so higher scores sort first.
			return Float.compare(other.score, score);
		}


		@Override
		public int compareTo(Object other) {
			// Any other type throws ClassCastException.
			return compareByScore((ScoredProduct) other);
		}

	}

	enum ConflictChoice {
		OVERRIDE,
		DONT_OVVERIDE
	}
}
