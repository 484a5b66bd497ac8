package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.cynorex.papp.ProfilAendern;
import com.cynorex.papp.R;

import app.model.ContactCard;
import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.FileUris;
import app.util.PdfReportGenerator;

import java.util.List;

/**
 * Full-screen form for one personId. It picks a name, a sender card (field title) and a recipient
 * card (field salutation) from stored options. Each pick is written to the database immediately,
 * not on save. Save, remove and cancel are reported to the edit listener.
 */
public class PrinterEditDialog extends DialogFragment {
	private final com.cynorex.papp.MedicationDbHelper database;
	private final long personId;
	private final boolean readOnly;
	private ContactCard title;
	private ContactCard salutation;
	private String name;
	private PrinterEditListener editListener;
	private DialogInterface.OnDismissListener dismissListener;

	public PrinterEditDialog(Context context, long personId) {
		// This constructor always produces an editable dialog.
		this.readOnly = false;
		this.personId = personId;
		this.database = com.cynorex.papp.MedicationDbHelper.getInstance(context);
	}

	/**
	 * Used by the framework when it re-creates the shown dialog. What the dialog was given is gone,
	 * so it closes again (onCreate) and builds no view.
	 */
	public PrinterEditDialog() {
		this.readOnly = false;
		this.personId = 0;
		this.database = null;
	}

	private void onBackClicked(View v) {
		dismiss();
	}

	private void applyTitle(TextView titleText, ContactCard newTitle) {
		titleText.setText(newTitle.toString());
		title = newTitle;
		database.setSenderAddress(newTitle, personId);
	}

	private void showInfoDialog(View view) {
		AppUtils.createAlertBuilder(requireActivity())
				.setTitle(R.string.area_permission_title)
				.setMessage(R.string.area_info_message)
				.setPositiveButton(R.string.reorder_help_ok, null)
				.show();
	}

	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		if (editListener != null) {
			editListener.onCancel();
		}
		Toast.makeText(requireActivity(), R.string.message_deleted_plan_edited, Toast.LENGTH_LONG).show();
	}

	/**
	 * The name field and output button are visible only while the switch is on. Each switch-on
	 * repeats the profile and demo checks below.
	 */
	private void updateVisibility(MedicationPlan plan, TextInputLayout nameLayout, Button outputButton, CompoundButton compoundButton, boolean isChecked) {
		int newVisibility = View.GONE;
		if (isChecked) {
			newVisibility = View.VISIBLE;

			PdfReportGenerator printer = new PdfReportGenerator(requireActivity(), plan.getPlanId(), null);
			Patient profile = database.getProfile(plan.getCreationTime());
			// The profile editor opens only for a locked plan with legacy output and a non-demo
			// profile.
			if (plan.isLockedFlag() && printer.isLegacyOutput() && !profile.isDemoProfile()) {
				Intent intent = new Intent(requireActivity(), ProfilAendern.class);
				intent.putExtra("cp", plan.getCreationTime());
				intent.putExtra("deactivate", true);
				intent.putExtra("show_as_printer", true);
				startActivity(intent);
			}
			//  SHOW alert if demo profile is used
			if (profile.isDemoProfile()) {
				AppUtils.createAlertBuilder(requireActivity())
						.setTitle(R.string.area_title_demo_pdf)
						.setMessage(R.string.area_info_message_demo_pdf)
						.setPositiveButton(R.string.reorder_demo_understood, null)
						.setNegativeButton(R.string.action_delete_trial, this::onDeleteConfirmed)
						.show();
			}
		}
		nameLayout.setVisibility(newVisibility);
		outputButton.setVisibility(newVisibility);
	}

	private void onPrinterSelected(Activity activity, PdfReportGenerator.ReportDocument document) {
		ProgressDialog.dismissProgress();
		FileUris.openFile(activity, document.getFile());
	}

	private static void onPickerDismissed(PdfReportGenerator printer, DialogInterface dialog) {
		printer.cancel();
	}

	private void openPrinterPicker(View view) {
		Activity activity = requireActivity();
		PdfReportGenerator printer = new PdfReportGenerator(activity, personId, (result) -> activity.runOnUiThread(() -> onPrinterSelected(activity, (PdfReportGenerator.ReportDocument) result)));
		// The generator runs on its own thread; cancelling the progress dialog cancels it.
		ProgressDialog.showProgressWithCancel(activity, (dialog) -> onPickerDismissed(printer, dialog));
		printer.start();
	}

	private void onSaveClicked(SwitchCompat isF1Switch, EditText commentText, View view) {
		if (editListener != null) {
			editListener.onSave(name, salutation, title, isF1Switch.isChecked(), commentText.getText().toString());
		}
	}

	private void onRemoveClicked(View view) {
		if (editListener != null) {
			editListener.onRemove(name, salutation, title);
		}
	}

	private void onCancelClicked(View view) {
		if (editListener != null) {
			editListener.onCancel();
		}
	}

	private void deleteTitle(ContactCard item) {
		database.deleteAddress(item.getRecordId());
	}

	/**
	 * Edits the sender card (title) with the sender address list; results are stored through
	 * setSenderAddress.
	 */
	private void showSalutationPicker(List allTitles, TextView titleText, View view) {
		ItemEditFragment dialog = new ItemEditFragment(title, allTitles);
		dialog.setSaveCallback(
				(result) -> applyTitle(titleText, result));
		dialog.setDeleteCallback((result) -> deleteTitle(result));
		dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
	}

	private void applySalutation(TextView salutationText, ContactCard selectedSalutation) {
		salutationText.setText(selectedSalutation.toString());
		salutation = selectedSalutation;
		database.setRecipientAddress(selectedSalutation, personId);
	}

	private void deleteSalutation(ContactCard selectedSalutation) {
		database.deleteAddress(selectedSalutation.getRecordId());
	}

	/**
	 * Edits the recipient card (salutation) with the recipient address list; results are stored
	 * through setRecipientAddress.
	 */
	private void showTitlePicker(List allSalutations, TextView salutationText, View view) {
		ItemEditFragment dialog = new ItemEditFragment(salutation, allSalutations);
		dialog.setSaveCallback(
				(result) -> applySalutation(salutationText, result));
		dialog.setDeleteCallback((result) -> deleteSalutation(result));
		dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
	}

	private void applyName(TextView nameText, String newName) {
		nameText.setText(AppUtils.replaceMarkerWithString(requireActivity(), newName));
		name = newName;
		database.setLastSalutation(newName, personId);
	}

	/**
	 * The validator's verdict is the boolean returned by deleteSalutationByText for this person.
	 */
	private boolean isNameAvailable(String text) {
		return database.deleteSalutationByText(text, personId);
	}

	private void showNamePicker(List allNames, long lastSalutationId, TextView nameText, View view) {
		// Reloads options into the same list object captured in onCreateView, so each opening sees
		// current database state. lastSalutationId receives lastNameId from onCreateView.
		allNames.clear();
		allNames.addAll(database.getSalutationOptions(personId, lastSalutationId));
		ListEditorFragment dialog = new ListEditorFragment(name, allNames, true);
		dialog.setResultCallback((newName) -> applyName(nameText, newName));
		dialog.setValidator((text) -> isNameAvailable(text));
		dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
	}

	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	public void setEditListener(PrinterEditListener listener) {
		this.editListener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			// Forces the dialog window to fill the screen each time the fragment starts.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logOnCreate(getClass().getSimpleName());
		setStyle(STYLE_NORMAL, R.style.FullscreenDialog);
		if (database == null) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logOnCreateView(getClass().getSimpleName());
		super.onCreateView(inflater, container, savedInstanceState);
		if (database == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_printer_dialog, container, false);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		AppUtils.applyToolbarDefaults(toolbar);
		toolbar.setTitle(R.string.title_prescription_header);
		toolbar.setNavigationOnClickListener((v) -> onBackClicked(v));

		// Resizes the layout so fields stay above the soft keyboard.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		TextView nameText = rootView.findViewById(R.id.ubValue);
		TextView salutationText = rootView.findViewById(R.id.addValue);
		TextView titleText = rootView.findViewById(R.id.topValue);

		View labelHelpIcon = rootView.findViewById(R.id.labelHelp);

		SwitchCompat isF1Switch = rootView.findViewById(R.id.switchF1);
		TextInputLayout namesLayout = rootView.findViewById(R.id.labelNameLayout);
		EditText commentText = rootView.findViewById(R.id.commentText);

		Button printerButton = rootView.findViewById(R.id.prescription_button);

		// retrieve related DB entries for selected patient
		MedicationPlan selPlan = database.getPlan(personId);
		List allTitles = database.getSenderAddresses(personId);
		List allSalutations = database.getRecipientAddresses(personId);
		long lastTitleId = database.getLastSenderId(personId);
		long lastSalutationId = database.getLastRecipId(personId);
		long lastNameId = database.getLastSalId(personId);
		title = database.getAddress(lastTitleId);
		salutation = database.getAddress(lastSalutationId);
		// Without a stored last sender, the card comes from the profile matching the plan's
		// creation time. Without a stored recipient, it comes from the plan itself.
		if (title == null) {
			title = ContactCard.fromPatient(database.getProfile(selPlan.getCreationTime()));
		}
		if (salutation == null) {
			salutation = ContactCard.fromPlanCreator(selPlan);
		}

		List allNames = database.getSalutationOptions(personId, lastNameId);
		// Requires getSalutationOptions to return at least one entry; an empty list throws
		// IndexOutOfBoundsException.
		name = (String) allNames.get(0);

		titleText.setOnClickListener((view) -> showSalutationPicker(allTitles, titleText, view));
		salutationText.setOnClickListener((view) -> showTitlePicker(allSalutations, salutationText, view));
		nameText.setOnClickListener((view) -> showNamePicker(allNames, lastNameId, nameText, view));

		labelHelpIcon.setOnClickListener(this::showInfoDialog);

		CompoundButton.OnCheckedChangeListener checkChangeListener = (compoundButton, isChecked) -> updateVisibility(selPlan, namesLayout, printerButton, compoundButton, isChecked);
		isF1Switch.setOnCheckedChangeListener(checkChangeListener);

		printerButton.setOnClickListener(this::openPrinterPicker);

		// Only the displayed text goes through replaceMarkerWithString; the raw name is what is
		// stored and passed on save.
		nameText.setText(AppUtils.replaceMarkerWithString(requireActivity(), name));
		salutationText.setText(salutation.toString());
		titleText.setText(title.toString());

		rootView.findViewById(R.id.saveButton).setOnClickListener((v) -> onSaveClicked(isF1Switch, commentText, v));
		rootView.findViewById(R.id.deleteButton).setOnClickListener(this::onRemoveClicked);
		rootView.findViewById(R.id.closeButton).setOnClickListener(this::onCancelClicked);

		return rootView;
	}

	public interface PrinterEditListener {
		/**
		 * Arguments arrive in this order: the name, the recipient card (salutation field), the
		 * sender card (title field), the switch state and the untrimmed comment text.
		 */
		void onSave(String salutation, ContactCard title, ContactCard salutation1, boolean checked, String trim);

		/**
		 * Also called after the demo-profile delete action is confirmed.
		 */
		void onCancel();

		void onRemove(String salutation, ContactCard title, ContactCard salutation1);
	}
}
