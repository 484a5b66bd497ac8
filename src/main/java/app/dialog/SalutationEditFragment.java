/*
 * Shows a full-screen dialog that sets the salutation line and the title text for the current
 * profile. The constructor fetches the database helper, the current profile and the pharmacy info
 * once. onCreateView loads two lists of Pair2 entries and preselects the first of each. Tapping a
 * field opens a list dialog: picking a value writes it back to the field, and removing one deletes
 * it from the database at once. Save stores both values for the profile and hands them, with the
 * extra text, to the listener.
 */
package app.dialog;

import app.info.TrackInfo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import java.util.ArrayList;
import java.util.List;

import common.Pair2;

public class SalutationEditFragment extends DialogFragment {
    private final MedicationDbHelper repository;
    private final SalutationSaveListener saveListener;
    private final Patient currentProfile;
    private final TrackInfo pharmacyInfo;
    private final MedicationPlan plan;
    /**
     * Holds the full title text. The title view shows only the truncated form, and save uses this
     * value.
     */
    private String selectedValue;

    public interface SalutationSaveListener {
        void save(String salutation, String title, String extra);
    }

    public SalutationEditFragment(Context context, MedicationPlan plan, SalutationSaveListener saveListener) {
        repository = MedicationDbHelper.getInstance(context);
        this.saveListener = saveListener;
        AppPreferences prefs = AppPreferences.getInstance(context);
        // The profile is looked up once here and used for every later read, delete and save.
        currentProfile = repository.getProfile(prefs.getCurrentProfile());
        pharmacyInfo = prefs.loadPharmacyInfo();
        this.plan = plan;
    }

    /**
     * Used by the framework when it re-creates the shown dialog. What the dialog was given is gone,
     * so it closes again (onCreate) and builds no view.
     */
    public SalutationEditFragment() {
        // A null repository marks a framework re-creation, which onCreate and onCreateView check.
        repository = null;
        saveListener = null;
        currentProfile = null;
        pharmacyInfo = null;
        plan = null;
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void deleteRecipientMail(String label) {
        repository.deleteRecipMailFor(label, currentProfile);
    }

    /**
     * The dialog lists the second element of each Pair2 as its label.
     */
    private void openSalutationPicker(List inputItems, TextView targetView, View view) {
        List<String> labels = new ArrayList<>();
        for (Pair2 item : (List<Pair2>) inputItems) {
            labels.add((String) item.getSecond());
        }
        StringListEditDialog dialog = new StringListEditDialog(targetView.getText().toString(), labels);
        // The chosen text only goes into the field. It is stored when save is pressed.
        dialog.setConfirmListener(text -> targetView.setText(text));
        // A removed entry is deleted from the database right away, not on save.
        dialog.setRemoveListener(label -> deleteRecipientMail(label));
        dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
    }

    private void showSelected(TextView targetView, String value) {
        selectedValue = value;
        // The full value is kept for saving, while only the truncated text is shown.
        targetView.setText(AppUtils.truncateAtMarker(value));
    }

    private boolean deleteSalutation(String value) {
        // The repository's boolean result is returned to ListEditorFragment through its validator.
        return repository.deleteSalutationFor(value, currentProfile);
    }

    private void openTitleDialog(List inputItems, TextView targetView, View view) {
        List<String> labels = new ArrayList<>();
        for (Pair2 item : (List<Pair2>) inputItems) {
            labels.add((String) item.getSecond());
        }
        // The editor opens with the currently selected full title value.
        ListEditorFragment dialog = new ListEditorFragment(selectedValue, labels, false);
        dialog.setResultCallback(value -> showSelected(targetView, value));
        dialog.setValidator(value -> deleteSalutation(value));
        dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
    }

    private void onSaveClicked(TextView salutationView, EditText extraText, View view) {
        // Without a save listener the button neither stores anything nor closes the dialog.
        if (saveListener != null) {
            String salutation = salutationView.getText().toString();
            String extra = extraText != null ? extraText.getText().toString() : null;
            // A blank salutation is not stored. It is still passed to the listener.
            if (AppUtils.isNotBlank(salutation)) {
                repository.saveRecipMail(salutation, currentProfile.getId());
            }
            // The title is stored even when it is null, which happens when the salutation list was
            // empty and nothing was picked.
            repository.saveAthinaSalutation(selectedValue, currentProfile.getId());
            saveListener.save(salutation, selectedValue, extra);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());
        setStyle(STYLE_NORMAL, R.style.FullscreenDialog);
        if (repository == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logOnCreateView(getClass().getSimpleName());
        super.onCreateView(inflater, container, savedInstanceState);
        if (repository == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_salutation_edit, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar_salutation_edit);
        AppUtils.applyToolbarDefaults(toolbar);
        toolbar.setTitle(R.string.check_activity_salutation);
        toolbar.setNavigationOnClickListener(v -> onCloseClicked(v));
        TextView salutationView = view.findViewById(R.id.edit_salutation);
        TextView titleView = view.findViewById(R.id.edit_title_doc);
        EditText extraText = view.findViewById(R.id.edit_extra);
        Button saveBtn = view.findViewById(R.id.save_salutation);
        // Both lists are read fresh each time the view is built.
        List mailList = repository.getRecipMails(currentProfile);
        List salutationList = repository.buildSalutationsWithMessage(pharmacyInfo, currentProfile, plan);
        if (mailList != null && !mailList.isEmpty()) {
            // The first stored mail entry becomes the initial salutation text.
            salutationView.setText((CharSequence) ((Pair2) mailList.get(0)).getSecond());
        }
        if (salutationList != null && !salutationList.isEmpty()) {
            // The first entry's full text becomes selectedValue, and the field shows it truncated.
            selectedValue = (String) ((Pair2) salutationList.get(0)).getSecond();
            titleView.setText(AppUtils.truncateAtMarker((String) ((Pair2) salutationList.get(0)).getSecond()));
        }
        // The lambdas capture these lists, so the picker dialogs offer the entries loaded here.
        salutationView.setOnClickListener(v -> openSalutationPicker(mailList, salutationView, v));
        titleView.setOnClickListener(v -> openTitleDialog(salutationList, titleView, v));
        saveBtn.setOnClickListener(v -> onSaveClicked(salutationView, extraText, v));
        return view;
    }
}
