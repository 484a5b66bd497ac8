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
	 * The ten fields compared here must stay the same as the ten copied in applyProductChoice.
	 */
	private static boolean hasProductChanged(Context context, MedicationPlan originalPlan, long newProfileId) {
		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);

		// Return true if any of these properties are different.
		Patient originalProduct = originalPlan.toPatient();
		Patient newProduct = dbHelper.getProfile(newProfileId);

		return
				   !newProduct.getFirstName().equals(originalProduct.getFirstName())
				|| !newProduct.getLastName().equals(originalProduct.getLastName())
				|| !newProduct.getBirthDate().equals(originalProduct.getBirthDate())
				|| newProduct.getGenderCode() != originalProduct.getGenderCode()
				|| !newProduct.getSize().equals(originalProduct.getSize())
				|| !newProduct.getWeight().equals(originalProduct.getWeight())
				|| !newProduct.getAllergies().equals(originalProduct.getAllergies())
				|| newProduct.isPregnant() != originalProduct.isPregnant()
				|| newProduct.isBreastfeeding() != originalProduct.isBreastfeeding()
				|| !newProduct.getCreatinine().equals(originalProduct.getCreatinine());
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
	 * @param mappedProducts Die angezeigte Liste der Profile.
	 * @param listIndex Index im mappedProducts.
	 * @param callback Das Ergebnis wird zurück an die obere UI weitergeleitet.
	 * @param choice Ob die Profildaten überschrieben werden.
	 */
	private static void applyListItem(Context context, MedicationPlan originalPlan, List<Patient> mappedProducts, int listIndex,
			ApiCallback<Long> callback, ConflictChoice choice) {
		// The index is resolved only once the conflict dialog has been answered.
		applyProductChoice(context, originalPlan, mappedProducts.get(listIndex).getId(), callback, choice);
	}

	/**
	 * Activated when user selects a product from the list. Wenn sich die Daten des gewählten Profils
	 * unterscheiden, wird zuerst gefragt, ob sie überschrieben werden sollen.
	 */
	private static void onItemPicked(List<Patient> mappedProducts, MedicationPlan originalPlan, MedicationDbHelper dbHelper, Context context, ApiCallback<Long> callback,
			DialogInterface dialog, int which) {
		// id −2 marks the "create new" row that chooseProduct appends. A profile built from the
		// plan itself cannot conflict, so no dialog is shown.
		long newId;
		// If creating new product.
		if (mappedProducts.get(which).getId() == -2) {
			Patient entry = originalPlan.toPatient();
			newId = dbHelper.insertProfile(entry);
		}
		else { // If selecting an existing product.

			// Check if there are any properties in the product that are different from the selection.
			boolean productChanged = hasProductChanged(context, originalPlan, mappedProducts.get(which).getId());
			// Returns early. The assignment then happens in the conflict dialog's callback with
			// the user's choice.
			if (productChanged) {
				showConflictDialog(context,  choice -> applyListItem(context, originalPlan, mappedProducts, which, callback, (ConflictChoice) choice) );
				return;
			}
			// Select existing value with no changes.
			newId = mappedProducts.get(which).getId();
		}
		applyProductChoice(context, originalPlan, newId, callback, ConflictChoice.DONT_OVVERIDE);
	}

	/**
	 * Weist dem Plan die gewählte Profil-ID zu und überschreibt auf Wunsch die Profildaten.
	 */
	private static void applyProductChoice(Context context, MedicationPlan originalPlan, long newItemId, ApiCallback<Long> callback,
			ConflictChoice overrideProductParams) {
		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);

		// The chosen id is stored through setCreationTime and the plan is saved before any
		// override of the profile.
		originalPlan.setCreationTime(newItemId);
		dbHelper.updatePlan(originalPlan, false);

		// Copies the plan's data onto the stored profile, which keeps its own id.
		if (overrideProductParams == ConflictChoice.OVERRIDE) {
			Patient originalProduct = originalPlan.toPatient();
			Patient newProduct = dbHelper.getProfile(newItemId);

			newProduct.setFirstName               (originalProduct.getFirstName());
			newProduct.setLastName                (originalProduct.getLastName());
			newProduct.setBirthDate               (originalProduct.getBirthDate());
			newProduct.setGender                  (originalProduct.getGenderCode());
			newProduct.setSize                    (originalProduct.getSize());
			newProduct.setWeight                  (originalProduct.getWeight());
			newProduct.setAllergies               (originalProduct.getAllergies());
			newProduct.setPregnant                (originalProduct.isPregnant());
			newProduct.setBreastfeeding           (originalProduct.isBreastfeeding());
			newProduct.setCreatinine              (originalProduct.getCreatinine());

			dbHelper.updateProfile(newProduct);
		}
		// The callback receives the profile id here. From the conflict dialog the same callback
		// type carries a ConflictChoice.
		callback.onResult(newItemId);
	}

	/**
	 * Zeigt die Liste der passenden Profile zur Auswahl an.
	 *
	 * @param context
	 * @param originalPlan
	 * @param callback
	 * @param mappedProducts Die anzuzeigenden Profile.
	 */
	private static void showCandidateList(Context context, MedicationPlan originalPlan,
			ApiCallback<Long> callback, List<Patient> mappedProducts) {

		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(context);

		// Construct the view items in the list.
		CharSequence[] patientProfileArgs =
				new CharSequence[mappedProducts.size()];
		// Labels match mappedProducts by index, because `which` in the click listener selects from
		// that list.
		int i = 0;
		for (Patient item : mappedProducts) {
			patientProfileArgs[i] = (item.getFullName());
			if (AppUtils.isNotBlank(item.getBirthDate()))
				patientProfileArgs[i] = patientProfileArgs[i] + " (" + item.getBirthDate() + ")";
			i++;
		}

		DialogInterface.OnClickListener onProductPicked = (dialog, which) ->
					onItemPicked(mappedProducts, originalPlan, dbHelper, context, callback, dialog, which);

		AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);

		// create a custom dialog title
		TextView textView = new TextView(context); // title
		// setPadding takes pixels. setTextSize takes scaled pixels.
		textView.setPadding(24, 24, 24, 24);
		textView.setTextSize(18);
		textView.setText(R.string.choose_same_product); // Title of the popup.
		// Assign custom title to builder.
		builder.setCustomTitle(textView)
				.setItems(patientProfileArgs, onProductPicked)
				.setCancelable(false)
				.show();

	}

	public static void chooseProduct(Context context, final MedicationPlan originalPlan, ApiCallback<Long> callback) {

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
			applyProductChoice(context, originalPlan, newProfileId, callback, ConflictChoice.DONT_OVVERIDE);
		}
		else {
			// Display a dialog with a list of items, sorted by descending score.
			Collections.sort(scoredProfiles);

			// The sort is stable, so equal scores keep the order of getAllProfiles.
			List<Patient> mappedProducts = new ArrayList<>();
			for (ScoredProduct scoredProduct : scoredProfiles) {
				mappedProducts.add(scoredProduct.product);
			}

			// Add new option
			Patient newRowProduct =  Patient.createEmpty();
			// Always appended last. Its label is stored in the last name.
			newRowProduct.setId(-2);
			newRowProduct.setLastName(context.getString(R.string.create_new_product, originalPlan.toPatient().getFullName()));
			mappedProducts.add(newRowProduct);

			showCandidateList(context, originalPlan, callback, mappedProducts);
		}
	}

	private static class ScoredProduct implements Comparable {
		Patient product;
		float score;

		ScoredProduct(Patient product, float score) {
			this.product = product;
			this.score = score;
		}

		public int compareByScore(ScoredProduct transaction) {
			// The arguments are reversed, so higher scores sort first.
			return Float.compare(transaction.score, score);
		}


		@Override
		public int compareTo(Object obj) {
			// Any other type throws ClassCastException.
			return compareByScore((ScoredProduct) obj);
		}

	}

	enum ConflictChoice {
		OVERRIDE,
		DONT_OVVERIDE
	}
}
