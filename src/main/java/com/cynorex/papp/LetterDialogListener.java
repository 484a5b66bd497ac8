/*
 * Handles the letter dialog's preview, save and cancel actions for the reorder screen. It reads
 * the plan id, database helper and medicine tallies straight from the activity. Preview and save
 * both first store the letter template and both contact cards for the plan. They then cut the
 * template at a fixed separator into text placed before and after the medication list. Preview has
 * the activity build a letter PDF on a new thread and opens it; save either writes a plain mail
 * body or runs a report generator and attaches its output. Progress dialogs are shown before
 * background work and dismissed on the UI thread.
 */
package com.cynorex.papp;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.dialog.PrinterEditDialog;
import app.dialog.ProgressDialog;

import app.model.ContactCard;
import app.model.DoseTally;
import app.model.MedicationEntry;
import app.model.MedicationPlan;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.FileUris;
import app.util.PdfReportGenerator;
import app.util.PdfUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LetterDialogListener implements PrinterEditDialog.PrinterEditListener {

    /**
     * The owning screen; its db, planId and medicines fields are read directly, so they must
     * already be set by onCreate when any dialog callback fires.
     */
    final ReorderMedsActivity activity;

    LetterDialogListener(ReorderMedsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreview(String letterTemplate, ContactCard card, ContactCard sender) {
        // Saving comes first, so the entered template and addresses are stored for the plan even
        // if PDF creation fails later.
        this.saveLetterFields(letterTemplate, card, sender);
        // The separator divides the template into the text before and after the medication list.
        String[] parts = letterTemplate.split("db2d771a-fec3-41b8-873e-20f52a0a2cd2");
        // split drops trailing empty strings, so a template that is only the separator yields no
        // parts and the whole template is used, while one without it gives one part and an empty
        // after-text. For example, "Hello<sep>Bye" gives "Hello" and "Bye", and text past a second
        // separator is ignored.
        String textBefore = parts.length > 0 ? parts[0] : letterTemplate;
        String textAfter = parts.length > 1 ? parts[1] : "";
        // The PDF is built off the UI thread, and openFile later runs on the UI thread after the
        // progress dialog has closed.
        this.generatePdfAsync(textBefore, textAfter, card, sender, file -> this.openFile(file));
    }

    @Override
    public void onSave(String letterTemplate, ContactCard card, ContactCard sender, boolean sendAsPdf, String password) {
        this.saveLetterFields(letterTemplate, card, sender);
        MedicationDbHelper db = this.activity.db;
        MedicationPlan plan = db.getPlan(this.activity.planId);
        // Only tallies the user has switched on are ordered, and each becomes one block of the
        // mail body.
        List<DoseTally> activeDoses = new ArrayList<DoseTally>();
        for (DoseTally dose : this.activity.medicines) {
            if (dose.isActive()) {
                activeDoses.add(dose);
            }
        }
        String[] parts = letterTemplate.split("db2d771a-fec3-41b8-873e-20f52a0a2cd2");
        // Same split rule as in onPreview, written with the opposite tests.
        String textBefore = parts.length != 0 ? parts[0] : letterTemplate;
        String textAfter = parts.length <= 1 ? "" : parts[1];
        // The body is the text before, a patient line with full name and birthdate, one block per
        // active tally separated by blank lines, then the text after.
        StringBuilder message = new StringBuilder();
        message.append(textBefore);
        message.append("\n\n");
        message.append(this.activity.getString(R.string.reorder_pdf_patient_info));
        message.append(plan.getFullName());
        message.append(" (");
        message.append(plan.getPatientBirthdate());
        message.append(")");
        message.append("\n\n");
        for (DoseTally dose : activeDoses) {
            MedicationEntry entry = dose.getEntry();
            boolean details = false;
            // Type "M" entries are described by drug name, else by active agent, plus the PZN; any
            // other type uses the free-text branch.
            if ("M".equals(entry.getType())) {
                if (AppUtils.isNotBlank(entry.getDrugName())) {
                    details = true;
                    message.append(this.activity.getString(R.string.reorder_single_drug_name));
                    message.append(entry.getDrugName());
                    message.append("\n");
                } else if (AppUtils.isNotBlank(entry.getActiveAgent())) {
                    details = true;
                    // Several agents are stored one per line; for example, "A\nB" is printed after
                    // the plural label as "A, B".
                    if (entry.getActiveAgent().contains("\n")) {
                        message.append(this.activity.getString(R.string.reorder_single_active_agents));
                        message.append(entry.getActiveAgent().replace("\n", ", "));
                    } else {
                        message.append(this.activity.getString(R.string.reorder_single_active_agent));
                        message.append(entry.getActiveAgent());
                    }
                    message.append("\n");
                }
                if (AppUtils.isNotBlank(entry.getPzn())) {
                    details = true;
                    message.append(this.activity.getString(R.string.reorder_single_pzn));
                    message.append(entry.getPzn());
                    message.append("\n");
                }
                // If no name, agent or PZN was written, the missing-description text stands in
                // their place before the amount.
                if (!details) {
                    message.append(this.activity.getString(R.string.reorder_single_description_missing));
                }
                message.append(this.activity.getString(R.string.reorder_single_amount));
                message.append(dose.getCount());
                // A count of 1 takes the singular package label, and any other count, such as 0 or
                // 3, takes the plural.
                String unit = dose.getCount() == 1 ? this.activity.getString(R.string.reorder_single_packages) : this.activity.getString(R.string.reorder_single_packages_plural);
                // With a PZN and a resolved comment, meaning not the "?" set when a lookup found
                // nothing, the label switches to the available-packages wording followed by that
                // comment.
                if (AppUtils.isNotBlank(entry.getPzn()) && !entry.getComment().equals("?")) {
                    unit = dose.getCount() == 1 ? this.activity.getString(R.string.reorder_single_available_packages) : this.activity.getString(R.string.reorder_single_available_packages_plural);
                    unit += entry.getComment();
                }

                message.append(unit);
                if (AppUtils.isNotBlank(entry.getUnit())) {
                    message.append(" ");
                    message.append(entry.getUnit());
                }
                if (AppUtils.isNotBlank(entry.getForm())) {
                    message.append(" (");
                    message.append(entry.getForm());
                    message.append(")");
                }
            } else {
                message.append(this.activity.getString(R.string.reorder_single_description));
                message.append(entry.getFreeText());
                message.append("\n");
                message.append(this.activity.getString(R.string.reorder_single_amount));
                message.append(dose.getCount());
                String unit = dose.getCount() == 1 ? this.activity.getString(R.string.reorder_single_packages) : this.activity.getString(R.string.reorder_single_packages_plural);
                message.append(unit);
            }
            message.append("\n");
            message.append("\n");
        }
        message.append(textAfter);
        // In PDF mode the mail still carries the full letter text as its body, and the attachment
        // is the report PdfReportGenerator builds for the plan.
        if (sendAsPdf) {
            // The name is MP_, the patient's last name, first name and the compact current date,
            // such as MP_Last_First_<date>.pdf, inside the app's PDF directory.
            File pdfFile = new File(AppUtils.pdfDirectory(this.activity), "MP_" + plan.getPatientLastname() + "_" + plan.getPatientFirstname() + "_" + AppUtils.currentCompactDate() + ".pdf");
            PdfReportGenerator generator = new PdfReportGenerator(this.activity, this.activity.planId, doc -> this.sharePdf(password, pdfFile, card, message, doc));
            // The progress dialog's cancel action cancels the generator, and the dialog is up
            // before start() is called.
            ProgressDialog.showProgressWithCancel(this.activity, dialog -> LetterDialogListener.cancelPdfJob(generator, dialog));
            generator.start();
        } else {
            // Without PDF the letter goes as plain mail text; a null intent means no app can send
            // it, which a toast reports.
            Intent intent = FileUris.createShareIntent(this.activity, this.activity.getString(R.string.reorder_letter_mail_subject), card.getEmail(), this.activity.getString(R.string.reorder_letter_mail_text), message.toString());
            if (intent != null) {
                this.activity.startActivity(intent);
            } else {
                Toast.makeText(this.activity, R.string.no_email_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCancel() {
        // Cancelling the letter dialog closes the whole reorder screen, not just the dialog.
        this.activity.finish();
    }

    private void openFile(File file) {
        FileUris.viewFile(this.activity, file);
    }

    private void saveLetterFields(String letterTemplate, ContactCard card, ContactCard senderContactCard) {
        MedicationDbHelper db = this.activity.db;
        db.setLastSalutation(letterTemplate, this.activity.planId);
        db.setSenderAddress(senderContactCard, this.activity.planId);
        db.setRecipientAddress(card, this.activity.planId);
    }

    private void generatePdfAsync(String textBefore, String textAfter, ContactCard card, ContactCard sender, FileCallback callback) {
        // Shows the progress dialog on the calling UI thread, then hands the PDF work to a new
        // thread.
        ProgressDialog.showProgress(this.activity);
        (new Thread(() -> this.createPdfInBackground(textBefore, textAfter, card, sender, callback))).start();
    }

    /**
     * Runs off the UI thread. The callback runs on the UI thread, and only when a file was
     * produced; otherwise the progress dialog is closed and an error toast is shown.
     */
    private void createPdfInBackground(String textBefore, String textAfter, ContactCard card, ContactCard sender, FileCallback callback) {
        File pdfFile = this.activity.buildPdf(textBefore, textAfter, card, sender);
        if (pdfFile != null) {
            this.activity.runOnUiThread(() -> LetterDialogListener.deliverFile(callback, pdfFile));
        } else {
            this.activity.runOnUiThread(ProgressDialog::dismissProgress);
            this.activity.runOnUiThread(this::showSaveError);
        }
    }

    private void showSaveError() {
        Toast.makeText(this.activity, R.string.error_file_save, Toast.LENGTH_SHORT).show();
    }

    private static void deliverFile(FileCallback callback, File file) {
        // Runs on the UI thread; the progress dialog is closed before the callback gets the file.
        ProgressDialog.dismissProgress();
        callback.onFileReady(file);
    }

    private static void cancelPdfJob(PdfReportGenerator job, DialogInterface dialog) {
        job.cancel();
    }

    private void sharePdf(String password, File outputFile, ContactCard card, StringBuilder message, PdfReportGenerator.ReportDocument doc) {
        // The progress dialog is closed before copying, whatever the outcome of the copy.
        this.activity.runOnUiThread(ProgressDialog::dismissProgress);
        try {
            // A non-blank password writes an encrypted copy of the report to outputFile, otherwise
            // it is copied unchanged, and in both cases outputFile is the attachment.
            if (AppUtils.isNotBlank(password)) {
                PdfUtils.encryptFile(doc.getFile(), outputFile, password);
            } else {
                PdfUtils.copyFile(doc.getFile(), outputFile);
            }
            Intent intent = FileUris.createShareIntent(this.activity, this.activity.getString(R.string.reorder_letter_mail_subject), card.getEmail(), this.activity.getString(R.string.reorder_letter_mail_text), message.toString(), outputFile);
            // This runs on the generator's thread; the mail app or the toast is started on the UI
            // thread.
            this.activity.runOnUiThread(() -> {
                if (intent != null) {
                    this.activity.startActivity(intent);
                } else {
                    Toast.makeText(this.activity, R.string.no_email_app, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            // On a copy or encryption error the exception is printed, the user is told, and
            // nothing is shared.
            AppLog.printException(e);
            this.activity.runOnUiThread(this::showSaveError);
        }
    }
}
