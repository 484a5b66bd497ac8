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
 * Full-screen form for the letter of one plan. It picks a letter template, a sender card and a
 * recipient card from stored options. Each pick is written to the database immediately, not on
 * save. Send, preview and close are reported to the edit listener.
 */
public class PrinterEditDialog extends DialogFragment {
	private final com.cynorex.papp.MedicationDbHelper database;
	private final long planId;
	private final boolean readOnly;
	private ContactCard senderCard;
	private ContactCard recipientCard;
	private String letterTemplate;
	private PrinterEditListener editListener;
	private DialogInterface.OnDismissListener dismissListener;

	public PrinterEditDialog(Context context, long planId) {
		// This constructor always produces an editable dialog.
		this.readOnly = false;
		this.planId = planId;
		this.database = com.cynorex.papp.MedicationDbHelper.getInstance(context);
	}

	/**
	 * Used by the framework when it re-creates the shown dialog. What the dialog was given is gone,
	 * so it closes again (onCreate) and builds no view.
	 */
	public PrinterEditDialog() {
		this.readOnly = false;
		this.planId = 0;
		this.database = null;
	}

	private void onBackClicked(View v) {
		dismiss();
	}

	private void applySender(TextView senderText, ContactCard newSender) {
		senderText.setText(newSender.toString());
		senderCard = newSender;
		database.setSenderAddress(newSender, planId);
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
	 * The password field and plan PDF button are visible only while the switch is on. Each switch-on
	 * repeats the profile and demo checks below.
	 */
	private void updateVisibility(MedicationPlan plan, TextInputLayout passwordLayout, Button planPdfButton, CompoundButton compoundButton, boolean isChecked) {
		int newVisibility = View.GONE;
		if (isChecked) {
			newVisibility = View.VISIBLE;

			PdfReportGenerator generator = new PdfReportGenerator(requireActivity(), plan.getPlanId(), null);
			Patient profile = database.getProfile(plan.getProfileId());
			// The profile editor opens only for a locked plan with legacy output and a non-demo
			// profile.
			if (plan.isLockedFlag() && generator.isLegacyOutput() && !profile.isDemoProfile()) {
				Intent intent = new Intent(requireActivity(), ProfilAendern.class);
				intent.putExtra("cp", plan.getProfileId());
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
		passwordLayout.setVisibility(newVisibility);
		planPdfButton.setVisibility(newVisibility);
	}

	private void onPlanPdfReady(Activity activity, PdfReportGenerator.ReportDocument document) {
		ProgressDialog.dismissProgress();
		FileUris.openFile(activity, document.getFile());
	}

	private static void onPlanPdfCancelled(PdfReportGenerator generator, DialogInterface dialog) {
		generator.cancel();
	}

	private void openPlanPdf(View view) {
		Activity activity = requireActivity();
		PdfReportGenerator generator = new PdfReportGenerator(activity, planId, (result) -> activity.runOnUiThread(() -> onPlanPdfReady(activity, (PdfReportGenerator.ReportDocument) result)));
		// The generator runs on its own thread; cancelling the progress dialog cancels it.
		ProgressDialog.showProgressWithCancel(activity, (dialog) -> onPlanPdfCancelled(generator, dialog));
		generator.start();
	}

	private void onSaveClicked(SwitchCompat sendAsPdfSwitch, EditText passwordText, View view) {
		if (editListener != null) {
			editListener.onSave(letterTemplate, recipientCard, senderCard, sendAsPdfSwitch.isChecked(), passwordText.getText().toString());
		}
	}

	private void onPreviewClicked(View view) {
		if (editListener != null) {
			editListener.onPreview(letterTemplate, recipientCard, senderCard);
		}
	}

	private void onCancelClicked(View view) {
		if (editListener != null) {
			editListener.onCancel();
		}
	}

	private void deleteSender(ContactCard item) {
		database.deleteAddress(item.getRecordId());
	}

	/**
	 * Edits the sender card with the sender address list; results are stored through
	 * setSenderAddress.
	 */
	private void showSenderPicker(List allSenders, TextView senderText, View view) {
		ItemEditFragment dialog = new ItemEditFragment(senderCard, allSenders);
		dialog.setSaveCallback(
				(result) -> applySender(senderText, result));
		dialog.setDeleteCallback((result) -> deleteSender(result));
		dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
	}

	private void applyRecipient(TextView recipientText, ContactCard selectedRecipient) {
		recipientText.setText(selectedRecipient.toString());
		recipientCard = selectedRecipient;
		database.setRecipientAddress(selectedRecipient, planId);
	}

	private void deleteRecipient(ContactCard selectedRecipient) {
		database.deleteAddress(selectedRecipient.getRecordId());
	}

	/**
	 * Edits the recipient card with the recipient address list; results are stored
	 * through setRecipientAddress.
	 */
	private void showRecipientPicker(List allRecipients, TextView recipientText, View view) {
		ItemEditFragment dialog = new ItemEditFragment(recipientCard, allRecipients);
		dialog.setSaveCallback(
				(result) -> applyRecipient(recipientText, result));
		dialog.setDeleteCallback((result) -> deleteRecipient(result));
		dialog.show(getChildFragmentManager().beginTransaction(), "SalutationEditDialog");
	}

	private void applyLetterTemplate(TextView letterTemplateText, String newTemplate) {
		letterTemplateText.setText(AppUtils.replaceMarkerWithString(requireActivity(), newTemplate));
		letterTemplate = newTemplate;
		database.setLastSalutation(newTemplate, planId);
	}

	/**
	 * The validator's verdict is the boolean returned by deleteSalutationByText for this plan.
	 */
	private boolean deleteLetterTemplate(String text) {
		return database.deleteSalutationByText(text, planId);
	}

	private void showLetterTemplatePicker(List allTemplates, long lastTemplateId, TextView letterTemplateText, View view) {
		// Reloads options into the same list object captured in onCreateView, so each opening sees
		// current database state. lastTemplateId comes from onCreateView.
		allTemplates.clear();
		allTemplates.addAll(database.getSalutationOptions(planId, lastTemplateId));
		ListEditorFragment dialog = new ListEditorFragment(letterTemplate, allTemplates, true);
		dialog.setResultCallback((newTemplate) -> applyLetterTemplate(letterTemplateText, newTemplate));
		dialog.setValidator((text) -> deleteLetterTemplate(text));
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

		TextView letterTemplateText = rootView.findViewById(R.id.ubValue);
		TextView recipientText = rootView.findViewById(R.id.addValue);
		TextView senderText = rootView.findViewById(R.id.topValue);

		View labelHelpIcon = rootView.findViewById(R.id.labelHelp);

		SwitchCompat sendAsPdfSwitch = rootView.findViewById(R.id.switchF1);
		TextInputLayout passwordLayout = rootView.findViewById(R.id.labelNameLayout);
		EditText passwordText = rootView.findViewById(R.id.commentText);

		Button planPdfButton = rootView.findViewById(R.id.prescription_button);

		// retrieve related DB entries for selected patient
		MedicationPlan selPlan = database.getPlan(planId);
		List allSenders = database.getSenderAddresses(planId);
		List allRecipients = database.getRecipientAddresses(planId);
		long lastSenderId = database.getLastSenderId(planId);
		long lastRecipientId = database.getLastRecipId(planId);
		long lastTemplateId = database.getLastSalId(planId);
		senderCard = database.getAddress(lastSenderId);
		recipientCard = database.getAddress(lastRecipientId);
		// Without a stored last sender, the card comes from the plan's profile.
		// Without a stored recipient, it comes from the plan itself.
		if (senderCard == null) {
			senderCard = ContactCard.fromPatient(database.getProfile(selPlan.getProfileId()));
		}
		if (recipientCard == null) {
			recipientCard = ContactCard.fromPlanCreator(selPlan);
		}

		List allTemplates = database.getSalutationOptions(planId, lastTemplateId);
		// Requires getSalutationOptions to return at least one entry; an empty list throws
		// IndexOutOfBoundsException.
		letterTemplate = (String) allTemplates.get(0);

		senderText.setOnClickListener((view) -> showSenderPicker(allSenders, senderText, view));
		recipientText.setOnClickListener((view) -> showRecipientPicker(allRecipients, recipientText, view));
		letterTemplateText.setOnClickListener((view) -> showLetterTemplatePicker(allTemplates, lastTemplateId, letterTemplateText, view));

		labelHelpIcon.setOnClickListener(this::showInfoDialog);

		CompoundButton.OnCheckedChangeListener checkChangeListener = (compoundButton, isChecked) -> updateVisibility(selPlan, passwordLayout, planPdfButton, compoundButton, isChecked);
		sendAsPdfSwitch.setOnCheckedChangeListener(checkChangeListener);

		planPdfButton.setOnClickListener(this::openPlanPdf);

		// Only the displayed text goes through replaceMarkerWithString; the raw template is what is
		// stored and passed on save.
		letterTemplateText.setText(AppUtils.replaceMarkerWithString(requireActivity(), letterTemplate));
		recipientText.setText(recipientCard.toString());
		senderText.setText(senderCard.toString());

		rootView.findViewById(R.id.saveButton).setOnClickListener((v) -> onSaveClicked(sendAsPdfSwitch, passwordText, v));
		rootView.findViewById(R.id.deleteButton).setOnClickListener(this::onPreviewClicked);
		rootView.findViewById(R.id.closeButton).setOnClickListener(this::onCancelClicked);

		return rootView;
	}

	public interface PrinterEditListener {
		/**
		 * Arguments arrive in this order: the letter template, the recipient card, the sender card,
		 * the send-as-PDF switch state and the untrimmed password text.
		 */
		void onSave(String letterTemplate, ContactCard recipientCard, ContactCard senderCard, boolean sendAsPdf, String password);

		/**
		 * Also called after the demo-profile delete action is confirmed.
		 */
		void onCancel();

		void onPreview(String letterTemplate, ContactCard recipientCard, ContactCard senderCard);
	}
}
