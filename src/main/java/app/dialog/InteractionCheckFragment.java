package app.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.callback.ApiCallback;

import app.interaction.ContingentState;
import app.interaction.InteractionCallback;
import app.interaction.InteractionChecker;
import app.interaction.InteractionListener;

import app.model.MedicationEntry;

import app.util.AppLog;
import app.util.AppUtils;

import com.cynorex.papp.DialogHelper;
import com.cynorex.papp.R;

import cyreno.model.DrugItem;
import cyreno.model.Interaction;
import cyreno.model.Monograph;
import cyreno.model.ParcelableBase;
import cyreno.model.Reminder;
import cyreno.model.Substance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Runs the interaction check for a list of medications and handles the further steps depending on the result.
 * Depending on the outcome it shows an error dialog, the list of medications that could not be checked,
 * the contingent step in {@link ContingentFragment} or the check results.
 */
public class InteractionCheckFragment extends DialogFragment implements InteractionListener,
        ContingentFragment.ContingentListener, UnmatchedMedicineFragment.UnmatchedListener {

  private static final String MEDICATION_LIST = "MedList";

  /*
   * Closes this fragment after an error message was acknowledged.
   */
  private void onErrorAcknowledged(DialogInterface dialog, int btnId) {
    dismiss();
  }

  /*
   * Close the dialog.
   */
  private static void dismissDialog(DialogInterface dialog, int btnId) {
    dialog.dismiss();
  }

  private enum ErrorType {
    NO_ERROR,
    NO_INTERNET,
    RESPONSE_HAS_ERROR,
    TOO_FEW_MEDS,
    TOO_MANY_MEDS
  }

  private ContingentState contingentState;
  /**
   * Holds the PZNs requested for checking. It is replaced by the response's PZNs in
   * filterOutNotFoundPzns and shrinks by the missing ones in onCheckResult.
   */
  private final Set checkedPzns = new HashSet<>();
  private List medList; // medications to check

  private final ArrayList medsNotInDb = new ArrayList<>();
  private final ArrayList medsNoIfap = new ArrayList<>();
  private final ArrayList medsNoPzn = new ArrayList<>();
  private final ArrayList medsNotInTherafox = new ArrayList<>();

  private ArrayList checkItems;
  private Date checkDate;

  /**
   * Show different custom dialogs depending on the result of the interaction check.
   */
  private void showErrorFor(ErrorType errorType) {
      // Runs on the UI thread, posted from loadCheckedMedications. A fragment that was closed or
      // re-created meanwhile shows nothing; its re-created instance runs a check of its own.
      if (!isAdded()) return;
      AlertDialog.Builder alertBuilder =
              null;
      switch (errorType) {
      // if errorCode does not indicate errors, start a contingent check
      case NO_ERROR:
        // The progress indicator stays up here; showContingentStep dismisses it only when no
        // stored check exists.
        showContingentStep();
        break;
      // no network connection, close and show the info dialog
      case NO_INTERNET:
        ProgressDialog.dismissProgress();
        dismiss();
        DialogHelper.showInfoDialog(getActivity());
        break;
      // the interaction request failed
      case RESPONSE_HAS_ERROR:
        ProgressDialog.dismissProgress();
        // show error dialog
        alertBuilder = AppUtils.createAlertBuilder(getContext())
                  .setMessage(R.string.failed_to_send_request)
                  .setPositiveButton(R.string.ok,
                          this::onErrorAcknowledged);
        break;
      // cant run an interaction check with fewer than two medications
      case TOO_FEW_MEDS:
        // The unmatched list is shown first, so the user sees why fewer than two remain.
        showUnknownMedications(); // so user knows which are not found
        ProgressDialog.dismissProgress();
        alertBuilder = AppUtils.createAlertBuilder(getContext())
                  .setTitle(R.string.not_enough_medications)
                  .setMessage(R.string.add_at_least_two_medications)
                  .setPositiveButton(R.string.ok,
                          InteractionCheckFragment::dismissDialog);
        break;
      // cant run an interaction check with too many medications
      case TOO_MANY_MEDS:
        ProgressDialog.dismissProgress();
        // show appropriate error dialog
        alertBuilder = AppUtils.createAlertBuilder(getContext())
                  .setTitle(R.string.too_many_medications)
                  .setMessage(R.string.keep_only_45_medications)
                  .setPositiveButton(R.string.ok,
                          this::onErrorAcknowledged);
        break;
    }

    if (alertBuilder != null) {
      alertBuilder.show();
    }
  }

  /**
   * Sorts the medications into those that can be checked and those that cannot,
   * then requests the interaction data for the checkable PZNs.
   * The result is reported to the callback.
   */
  private void classifyMedications(ApiCallback callback) {
    medsNotInDb.clear();
    medsNoIfap.clear();
    medsNoPzn.clear();
    checkedPzns.clear();

    // Runs on the executor thread; medList must be non-null.
    for (MedicationEntry medication : (List<MedicationEntry>) medList) {
      // if the medication has no PZN or is not of type "M", add it to medsNoPzn list
      if (!AppUtils.isNotBlank(medication.getPzn())
              || !medication.getType().equals("M")) {
        medsNoPzn.add(medication);
        continue;
      }

      // Only entries with a non-blank PZN, type "M" and the drug-database original flag count. PZNs
      // go into a Set, so two entries with the same PZN count once toward the minimum of two.
      if (medication.isDefaultState()) {
        checkedPzns.add(medication.getPzn());
      } else {
        // else put this medication in the list where "medications that have no IFAP" are stored
        medsNoIfap.add(medication);
      }
    }

    // The network reply comes back through this callback, which then calls callback.onResult.
    InteractionCallback interactionCallback = (hasError, interactedPzns, reminder) ->
            onInteractionChecked(callback, hasError, interactedPzns, reminder);

    ErrorType errorCode = null;

    if (checkedPzns.size() < 2) {
      // return "too few meds to check" error (needs to be at least two)
      errorCode = ErrorType.TOO_FEW_MEDS;
    } else if (AppUtils.isNetworkAvailable(getContext())) {
      InteractionChecker.requestInteractions(getContext(), checkedPzns, interactionCallback);
      return; // exit because other operations are done asynchronously
    } else {
      // show internet error dialog
      errorCode = ErrorType.NO_INTERNET;
    }

    callback.onResult(errorCode);
  }

  /**
   * Handles the response of the interaction request and reports the result to the callback.
   */
  private void onInteractionChecked(ApiCallback callback,
                                    boolean hasError,
                                    Set responsePzns,
                                    Reminder reminder) {

    ErrorType errorType;

    if (hasError) {
      errorType = ErrorType.RESPONSE_HAS_ERROR;
    } else {
      // contingentState is set only on a successful response. NO_ERROR is reachable only from
      // here, so showContingentStep never sees it unset.
      contingentState = new ContingentState(getContext(), reminder);
      // PZNs that were requested but are missing in the response were not found
      filterOutNotFoundPzns(responsePzns);
      // Between 2 and 45 PZNs inclusive are accepted.
      if (checkedPzns.size() < 2) {
        errorType = ErrorType.TOO_FEW_MEDS;
      } else if (checkedPzns.size() > 45) {
        errorType = ErrorType.TOO_MANY_MEDS;
      } else {
        errorType = ErrorType.NO_ERROR;
      }
    }
    callback.onResult(errorType);
  }


  private void filterOutNotFoundPzns(Set responsePzns) {
    // This must run before checkedPzns is replaced, because it compares against the requested set.
    // Each medList entry with a missing PZN is added separately.
    for (MedicationEntry medication : (List<MedicationEntry>) medList) {
      if (AppUtils.isNotBlank(medication.getPzn())) {
        if (checkedPzns.contains(medication.getPzn())
                && !responsePzns.contains(medication.getPzn())) {
          medsNotInDb.add(medication);
        }
      }
    }

    checkedPzns.clear();
    // From here on checkedPzns equals the response set.
    checkedPzns.addAll(responsePzns);
  }

  /*
   * Classifies the medications and shows the outcome on the UI thread.
   */
  private void loadCheckedMedications(Handler uiHandler) {
    classifyMedications(
            errorCode -> {
              // Results can arrive on the executor thread or on the request's callback thread, so
              // UI work is posted to the main looper.
              uiHandler.post(
                () -> showErrorFor((ErrorType) errorCode)
              );
            }
    );
  }

  /**
   * Loads a stored check if there is one, otherwise shows the contingent details.
   */
  private void showContingentStep() {
    if (InteractionChecker.hasStoredCheck(getContext(), checkedPzns)) {

      // A stored check skips the contingent step; the progress indicator stays up while it loads.
      InteractionChecker.loadStoredCheck(getContext(), checkedPzns, this);

    } else {

      ProgressDialog.dismissProgress();

      Bundle args = new Bundle();
      // These keys must match the ones read in ContingentFragment.onViewCreated.
      args.putBoolean("has_global_contingent", contingentState.hasGlobalContingent());
      args.putBoolean("personal_contingent_available", contingentState.isPersonalContingentAvailable());
      args.putInt("personal_contingent_amount", contingentState.getPersonalContingentAmount());
      args.putSerializable("contingent_until_date", contingentState.getContingentUntilDate());
      args.putSerializable("new_contingent_at_date", contingentState.getNewContingentAtDate());
      args.putString("additional_info", contingentState.getAdditionalInfo());

      // The reply can come after the screen was left, when the state is saved already.
      getChildFragmentManager()
          .beginTransaction()
          .setReorderingAllowed(true)
          .replace(R.id.content_container, ContingentFragment.class, args)
          .commitAllowingStateLoss();
    }

  }

  /**
   * Helper method for showing InteractionCheckFragment.
   *
   * @param fragmentManager FragmentManager instance
   * @param medList medications to check
   */

  public static void show(FragmentManager fragmentManager, List medList) {
    InteractionCheckFragment dialogFragment = new InteractionCheckFragment();
    // medList is kept only in this field and in the bundle written by onSaveInstanceState. The cast there requires
    // it to be an ArrayList.
    dialogFragment.medList = medList;
    dialogFragment.show(fragmentManager, "InteractionCheckDialog");
  }

  /**
   * Called when the user confirms the contingent step; runs the check.
   */
  @Override
  public void onContingentAction() {
    ProgressDialog.showProgress(getContext());
    // start the "check" process
    InteractionChecker.runCheck(getContext(), checkedPzns, this);
  }

  @Override
  public void onCheckFailed() {
    showErrorFor(ErrorType.RESPONSE_HAS_ERROR);
  }

  @Override
  public void showCheckItems() {
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("check_items", checkItems);
    bundle.putSerializable("check_date", checkDate);

    getChildFragmentManager()
        .beginTransaction()
        .setReorderingAllowed(true)
        .replace(R.id.content_container, CheckedItemsFragment.class, bundle)
        .commitAllowingStateLoss();
  }

  @Override
  public void onCheckResult(boolean allFound, ArrayList missingPzns, ArrayList checkItems, Date checkDate) {
    if (!isAdded()) return;
    // Dismisses the progress indicator from onContingentAction or from showContingentStep.
    ProgressDialog.dismissProgress();

    AlertDialog.Builder alertBuilder =
            null;
    // When everything was found, checkItems is not stored and only the success alert is shown.
    if (allFound) {
      alertBuilder = AppUtils.createAlertBuilder(getContext())
                .setMessage(R.string.check_was_successful)
                .setPositiveButton(R.string.ok,
                        InteractionCheckFragment::dismissDialog);
    } else {
      // remove the PZNs that are missing in the result
      for (String missingPzn : (ArrayList<String>) missingPzns) {
        checkedPzns.remove(missingPzn);
      }

      for (MedicationEntry medication : (List<MedicationEntry>) medList) {
        if (AppUtils.isNotBlank(medication.getPzn())) {
          if (missingPzns.contains(medication.getPzn())) {
            medsNotInTherafox.add(medication);
          }
        }
      }

      this.checkItems = checkItems;
      this.checkDate = checkDate;

      // mark the medications of the check items that belong to active medication entries
      List servicePzns = new ArrayList<>();
      for (MedicationEntry medication : (List<MedicationEntry>) medList) {
        if (medication.isActive()) {
          // A blank or null PZN of an active entry is added too.
          servicePzns.add(medication.getPzn());
        }
      }

      for (ParcelableBase item : (ArrayList<ParcelableBase>) checkItems) {
        if (item instanceof Substance) {
          continue;
        }

        // Every item that is not a Substance must be a DrugItem, or this cast throws.
        DrugItem checkItem = (DrugItem) item;
        if (checkItem instanceof Interaction) {
          Interaction interaction = (Interaction) checkItem;
          if (servicePzns.contains(interaction.getMedication1().getCode()))
            interaction.getMedication1().setSelected(true);
          if (servicePzns.contains(interaction.getMedication2().getCode()))
            interaction.getMedication2().setSelected(true);
        } else if (checkItem instanceof Monograph) {
          Monograph monograph = (Monograph) checkItem;
          for (DrugItem.Medication medication : (List<DrugItem.Medication>) monograph.getMedications()) {
            if (servicePzns.contains(medication.getCode()))
              medication.setSelected(true);
          }
        }
      }

      // every medication could be checked
      if (medsNoPzn.isEmpty() && medsNotInDb.isEmpty() && medsNotInTherafox.isEmpty() && medsNoIfap.isEmpty()) {
        showCheckItems();
        // return to avoid showing a dialog if everything was found
        return;
      }

      // show all unknown medications
      showUnknownMedications();

      // With two or more checked PZNs, only the unmatched list is shown and no alert follows.
      if (checkedPzns.size() < 2) {
        // there are not enough checked medications to show the interactions
        alertBuilder = AppUtils.createAlertBuilder(getContext())
                  .setTitle(R.string.not_enough_medications)
                  .setMessage(R.string.add_at_least_two_medications)
                  .setPositiveButton(R.string.ok, InteractionCheckFragment::dismissDialog);
      }
    }

    if (alertBuilder != null) {
      alertBuilder
                .show();
    }
  }

  // Shows the fragment listing the medications that could not be checked
  private void showUnknownMedications() {
    Bundle args = new Bundle();

    args.putParcelableArrayList("meds_no_pzn", medsNoPzn);
    args.putParcelableArrayList("meds_not_in_db", medsNotInDb);
    args.putParcelableArrayList("meds_not_in_therafox", medsNotInTherafox);
    args.putParcelableArrayList("meds_no_ifap_original", medsNoIfap);
    args.putInt("checked_pzn_count", checkedPzns.size());

    getChildFragmentManager()
        .beginTransaction()
        .setReorderingAllowed(true)
        .replace(R.id.content_container, UnmatchedMedicineFragment.class, args)
        .commitAllowingStateLoss();
  }

  @Override
  public void onSaveInstanceState(Bundle saveInstanceState) {
    super.onSaveInstanceState(saveInstanceState);
    saveInstanceState.putParcelableArrayList(MEDICATION_LIST, (ArrayList) medList);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.logOnCreate(getClass().getSimpleName());
    setStyle(STYLE_NORMAL, R.style.DialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppLog.logOnCreateView(getClass().getSimpleName());
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_dialog_interaction_check, container, false);

    if (savedInstanceState != null) {
      // The typed overload exists from API 33; older versions use the untyped one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        medList = savedInstanceState.getParcelableArrayList(MEDICATION_LIST, MedicationEntry.class);
      } else {
        medList = savedInstanceState.getParcelableArrayList(MEDICATION_LIST);
      }
    }

    Toolbar myToolbar = view.findViewById(R.id.toolbar);

    AppUtils.applyToolbarDefaults(myToolbar);
    myToolbar.setNavigationOnClickListener(this::onNavigateBack);

    // Dismissed later by whichever branch of showErrorFor or showContingentStep ends the flow.
    ProgressDialog.showProgress(getContext());

    Handler uiHandler = new Handler(Looper.getMainLooper());
    // Each view creation starts a new single-thread executor for the classification.
    Executors.newSingleThreadExecutor().execute(() -> loadCheckedMedications(uiHandler));

    return view;
  }

  private void onNavigateBack(View view) {
    dismiss();
  }

}
