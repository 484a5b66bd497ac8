/*
 * Collects a feedback message, with an optional name and e-mail, and sends it as a multipart POST
 * through Volley. When AppUtils.isFeatureDisabled() is true and the attach-logs box is ticked, it
 * instead writes recent logcat output to a file and hands that file to a mail app. onCreateView
 * binds the fields and fills in defaults, and the other handlers rely on those view fields being
 * set. A send runs validateInput, then a network check, then either the log-mail path or
 * sendFeedback. Its callbacks show a success dialog that closes the activity, or an error dialog
 * that offers e-mail, while a progress dialog and disabled inputs cover the pending request.
 */
package com.cynorex.papp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.toolbox.Volley;

import app.dialog.ProgressDialog;
import app.model.Patient;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.FileUris;
import app.util.KeywordHintWatcher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Acts as the click and long-click listener for the log label: a click toggles the attach-logs box
 * and a long click shows the logs.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * These views are bound in onCreateView and stay null until it has run.
	 */
	private TextInputEditText nameInput;
	private TextInputEditText emailInput;
	private TextInputEditText messageInput;
	private CheckBox attachLogsCheckBox;
	private TextView logLinkLabel;

 private boolean validateInput()
 {
	 // When logs go out by mail no field is checked at all, so even an empty or unchanged message
	 // passes.
	 if (AppUtils.isFeatureDisabled() && attachLogsCheckBox.isChecked())
		 return true;

	 boolean valid = true;
	 // Built with the same arguments as the text onCreateView puts into the field, so an untouched
	 // message can be recognised.
	 String defaultMessage = getString(R.string.feedback_default_msg, AppUtils.getVersionName(requireActivity()), "v" + AppUtils.getVersionCode(requireActivity()), AppUtils.deviceOsVersion()).trim();

	 // Rejects the unchanged default text or any message shorter than 25 characters, counted
	 // before trimming. For example, "Thanks" (6 characters) fails here.
	 if (messageInput.getText().toString().trim().equals(defaultMessage) || messageInput.getText().toString().length() < 25)
	 {
		 messageInput.setError(getString(R.string.feedback_message_field_empty_warning));
		 valid = false;
	 }
	 // no email is allowed, but entered one must be valid
	 if (AppUtils.isNotBlank(emailInput.getText().toString()) && !AppUtils.isValidEmail(emailInput.getText().toString()))
	 {
		 emailInput.setError(getString(R.string.feedback_email_invalid_warning));
		 valid = false;
	 }
	 // This check runs after the length check, so an empty message ends up showing this warning
	 // instead of the short-message one. Every check runs, so the e-mail and message fields can
	 // both show errors at once.
	 if (!AppUtils.isNotBlank(messageInput.getText().toString()))
	 {
		 messageInput.setError(getString(R.string.feedback_text_field_empty_warning));
		 valid = false;
	 }
	 return valid;
 }

 private Intent buildEmailIntent()
 {
	 String recipient = requireActivity().getString(R.string.support_mail);
	 String subject =  requireActivity().getResources().getString(R.string.log_subject);
	 String details = requireActivity().getResources().getString(R.string.log_femail_starting_message);
	 // shareLogsByEmail shows a toast instead when this returns null.
	 return FileUris.createMailIntent(requireActivity(), recipient, subject, details, messageInput.getText().toString());
 }

 private void closeActivity(DialogInterface dialog, int id)
 {
	 requireActivity().finish();
 }

	private static void updateFabIcon(FloatingActionButton fab, CompoundButton buttonView, boolean isChecked)
	{
		int iconRes = R.drawable.ic_send;

		// The share icon marks the log-mail path that onSendClicked takes under the same
		// condition.
		if (AppUtils.isFeatureDisabled() && isChecked)
			iconRes = R.drawable.ic_share_black_24dp;
		fab.setImageResource(iconRes);
	}

 private void cancelSend(DialogInterface dialog, int id)
 {
	 // Undoes the progress dialog and disabled inputs that onSendClicked set up before asking
	 // about the missing e-mail.
	 ProgressDialog.dismissProgress();
	 setInputsEnabled(true);
 }

 private void sendWithoutLogs(String name, String email, String message, DialogInterface dialog, int id)
 {
	 // Goes on with the blank e-mail and attaches no log files.
	 sendFeedback(name, email, message, null);
 }

	private void onSendClicked(View v)
	{
		if (!validateInput())
			return;

		if (!AppUtils.isNetworkAvailable(requireActivity()))
		{
			// Returns before the inputs are disabled or a progress dialog is shown, so nothing
			// needs undoing.
			DialogHelper.showInfoDialog(requireActivity());
			return;
		}

		// Inputs stay disabled until cancelSend or showErrorDialog re-enables them, or the mail
		// intent has been handed over. On success the activity is closed instead.
		setInputsEnabled(false);
		String name = nameInput.getText().toString();
		String email = emailInput.getText().toString();
		String message = messageInput.getText().toString();
		boolean attachLogs = attachLogsCheckBox.isChecked();

		if (AppUtils.isFeatureDisabled() && attachLogs)
		{
			// The millisecond timestamp in the name gives each export its own file.
			String fileName = "log_" + System.currentTimeMillis() + ".txt";
			String logString = AppLog.readRecentLogcat();
			File file = new File(AppUtils.shareDirectory(requireContext()), fileName);

			try
			{
				// The log is written only when the file is newly created. If creating or writing
				// the file fails, the exception is logged and the mail is still started with the
				// file.
				if(file.createNewFile()){
					try (FileWriter writer = new FileWriter(file)) {
						writer.write(logString);
					}
				}
			}
			catch (IOException e)
			{
				AppLog.saveException(requireActivity(), e);
			}
			startActivity(FileUris.createMailIntentWithAttachment(requireContext(), getString(R.string.support_mail), "support@mail.example", "Log-Dateien", message, file));
			// No request is pending on this path and no progress dialog was shown, so the inputs
			// come back as soon as the mail app is launched.
			setInputsEnabled(true);
			return;
		}
		ProgressDialog.showProgress(requireActivity());

		if (!AppUtils.isNotBlank(email))
		{
			// The dialog is not cancelable, so the user must pick a button. Cancel removes the
			// progress dialog and re-enables the inputs; the other button sends anyway.
			AppUtils.createAlertBuilder(requireActivity())
					.setTitle(R.string.feedback_dialog_no_mail_title)
					.setMessage(R.string.feedback_dialog_no_mail_msg)
					.setPositiveButton(R.string.cancel, (dialog, id) -> cancelSend(dialog, id))
					.setNegativeButton(R.string.send_without_mail, (dialog, id) -> sendWithoutLogs(name, email, message, dialog, id))
					.setCancelable(false)
					.show();

			return;
		}
		sendFeedback(name, email, message, null);
	}

	private void onFeedbackSent(String response)
	{
		// The response body is not used, so any success reply counts as sent.
		showSuccessDialog();
	}

	/**
	 * Volley's failure callback: it logs the server's response body when there is one, records the
	 * error, then shows the error dialog, which re-enables the inputs.
	 */
	private void onSendError(VolleyError error)
	{
		if (error != null)
		{
			if (error.networkResponse != null && error.networkResponse.data != null)
			{
				StringBuilder sb = new StringBuilder();
				// Each byte becomes one char, so the body is logged byte by byte rather than
				// decoded with a charset.
				for (int i = 0; i < error.networkResponse.data.length; i++)
					sb.append((char) error.networkResponse.data[i]);

				AppLog.error("Feedback|VolleyError", sb.toString());
			}
			AppLog.saveException(requireActivity(), error);
		}
		ProgressDialog.dismissProgress();
		showErrorDialog();
	}

 private void shareLogsByEmail(DialogInterface dialog, int id)
 {
	 Intent intent = buildEmailIntent();
	 if (intent != null)
		 startActivity(intent);

	 else  Toast.makeText(requireActivity(), R.string.googledrive_email_app_error, Toast.LENGTH_SHORT).show();
 }

	private void showSuccessDialog()
	{
		ProgressDialog.dismissProgress();

		// Confirming finishes the hosting activity, which ends the feedback flow.
		AppUtils.createAlertBuilder(requireActivity())
				.setTitle(R.string.feedback_sent)
				.setPositiveButton(R.string.ok_button, (dialog, id) -> closeActivity(dialog, id))
				.show();
	}

	public static FeedbackFragment newInstance() { return new FeedbackFragment(); }

 private void sendFeedback(String name, String email, String message, File[] logFiles)
 {
	 // A new request queue is created for each send.
	 RequestQueue queue = Volley.newRequestQueue(requireActivity());
	 String url = getString(R.string.feedback_url);
	 // Volley delivers onFeedbackSent or onSendError on the main thread, where they work with
	 // views and dialogs.
	 SimpleMultiPartRequest request = new SimpleMultiPartRequest(Request.Method.POST, url, this::onFeedbackSent, this::onSendError);

	 request.addStringParam("name", name);
	 request.addStringParam("email", email);
	 request.addStringParam("msg", message);

		if (logFiles != null)
		{
			// Files are sent as logs[0], logs[1], and so on, in array order.
			int i = 0;
			for (File file : logFiles)
				request.addFile("logs[" + i++ + "]", file.getPath());
		}

	 // 20 s timeout, no retries
	 request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	 queue.add(request);
 }

	private void setInputsEnabled(boolean enabled)
	{
		nameInput.setEnabled(enabled);
		emailInput.setEnabled(enabled);
		messageInput.setEnabled(enabled);
		attachLogsCheckBox.setEnabled(enabled);
		// The label is disabled too, so a tap cannot toggle the checkbox during a send.
		logLinkLabel.setEnabled(enabled);
	}

	private void showErrorDialog()
	{
		ProgressDialog.dismissProgress();
		setInputsEnabled(true);

		AlertDialog.Builder alert = AppUtils.createAlertBuilder(requireActivity());
		alert.setTitle(R.string.feedback_not_sent)
		     .setMessage(Html.fromHtml(getString(R.string.feedback_dialog_msg)))
		     .setNeutralButton(R.string.send_mail, (dialog, id) -> shareLogsByEmail(dialog, id))
		     .setPositiveButton(R.string.ok_button, null);

		// The message view exists only once the dialog is shown. The link movement method makes
		// links in the HTML message tappable.
		TextView message = alert.show().findViewById(android.R.id.message);
		message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLog.logOnCreateView(getClass().getSimpleName());

		View layout = inflater.inflate(R.layout.fragment_feedback, container, false);

		nameInput = layout.findViewById(R.id.name);
		emailInput = layout.findViewById(R.id.email);
		messageInput = layout.findViewById(R.id.message);
		attachLogsCheckBox = layout.findViewById(R.id.chbox_attach_logs);
		logLinkLabel = layout.findViewById(R.id.label_details);

		// The e-mail hint views are shown only in the mode where logs go out by mail.
		if (AppUtils.isFeatureDisabled()) {
			View email_label = layout.findViewById(R.id.label_email);
			email_label.setVisibility(View.VISIBLE);
			View email_message = layout.findViewById(R.id.message_email);
			email_message.setVisibility(View.VISIBLE);
		}
		FloatingActionButton sendButton = layout.findViewById(R.id.feedback_btn_send);

		MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(requireActivity());
		Patient patient = null;
		// Name and e-mail are filled in from the current profile unless it is a demo profile. With
		// no profiles, both fields stay empty.
		if (!dbHelper.isProfileTableEmpty())
		{
			patient = dbHelper.getProfile(AppPreferences.getInstance(requireActivity()).getCurrentProfile());
			if (!patient.isDemoProfile())
			{
				nameInput.setText(patient.getFullName());
				emailInput.setText(patient.getEmail());
			}
		}

		String defaultMsg = getString(R.string.feedback_default_msg, AppUtils.getVersionName(requireActivity()), "v" + AppUtils.getVersionCode(requireActivity()), AppUtils.deviceOsVersion());
		// validateInput compares the message against this text to detect a message the user has
		// not edited.
		messageInput.setText(defaultMsg);

		logLinkLabel.setOnClickListener(this);
		logLinkLabel.setOnLongClickListener(this);

		messageInput.requestFocus();
		// Puts the cursor at the end so the user types after the filled-in text.
		messageInput.setSelection(messageInput.getText().toString().length());
		AppUtils.focusAndShowKeyboard(messageInput);

		KeywordHintWatcher keywordWatcher = new KeywordHintWatcher(requireActivity(), (ViewGroup) messageInput.getParent());
		messageInput.addTextChangedListener(keywordWatcher);

		// Keeps the send button's icon in step with the checkbox.
		attachLogsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateFabIcon(sendButton, buttonView, isChecked));

		sendButton.setOnClickListener(this::onSendClicked);
		return layout;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.label_details)
			attachLogsCheckBox.toggle();
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (v.getId() == R.id.label_details)
		{
			AlertDialog.Builder builder = AppUtils.createAlertBuilder(requireActivity());

			StringBuilder logDetails = new StringBuilder();
			// Joins the current, last and second-to-last log files in that order, each followed by
			// a separator line, then adds a header for the system log.
			logDetails.append(AppUtils.readFileText(AppLog.getCurrentLogFile(requireActivity()))).append("------------------------- LAST -----------------------\n").append(AppUtils.readFileText(AppLog.getLastLogFile(requireActivity()))).append("---------------------- LAST LAST ---------------------\n").append(AppUtils.readFileText(AppLog.getLastLastLogFile(requireActivity()))).append("\n---------------------- Systemlog ---------------------\n");

			String logString = logDetails.toString();
			if (logString.length() == 0)
				logDetails.append(getString(R.string.log_file_not_found));

			// Strips the app's package prefix from class names to shorten the lines.
			logString = logString.replace("com.cynorex.papp.", "");

			// Logcat output is added after the prefix is stripped, so it keeps full class names.
			logString += AppLog.readLogcat(1000);
			TextView textView = builder
					.setTitle(R.string.settings_logs_view_title)
					.setMessage(logString)
					.setPositiveButton(R.string.ok_button, null)
					.show()
					.findViewById(android.R.id.message);

			if (textView != null)
				textView.setTextSize(10);

			// Returning true consumes the long press, so it is not also handled as a click.
			return true;
		}

		return false;
	}
}
