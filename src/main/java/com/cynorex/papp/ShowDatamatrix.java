/*
 * Shows a medication plan, chosen by the planId extra, as a grid of page previews.
 * PdfReportGenerator renders the plan, and its pages arrive through postPlansLoaded on the UI
 * thread. When planId is missing, onCreate only shows a dialog that finishes the activity. When
 * the output is legacy and the profile is not a demo, ProfilAendern is opened first for result
 * with request code 2, and the plan is regenerated when it returns; otherwise regeneration starts
 * at once. The share, print, rename, text and ATHINA actions all read reportGenerator's record or
 * document, and onPlansLoaded enables their buttons. onStop cancels generation, and onRestart
 * starts it again when no pages exist.
 */
package com.cynorex.papp;

import app.info.TrackInfo;
import app.model.MedicationPlan;
import app.model.Patient;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.FileUris;
import app.util.PdfReportGenerator;
import app.util.PdfUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.SalutationEditFragment;

import app.crypto.CryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity shows the medication plan as preview images and offers sharing,
 * printing, renaming, text export and export for ATHINA as PDF and pappx file.
 */
public class ShowDatamatrix extends AppCompatActivity {

    /**
     * This stays null when planId is missing, because onCreate returns before creating it. onStop
     * and onRestart check for that.
     */
    private PdfReportGenerator reportGenerator;
    /**
     * Read in onCreate and onConfigurationChanged, and used by setGridLayout to choose the column
     * count.
     */
    private int orientation;

    /**
     * Taken from the intent, with -1 when the extra is absent.
     */
    long planId;
    Button shareFileButton;
    Button printButton;
    Button renameButton;
    Button shareTextButton;
    Button athinaButton;

    private void showInfoDialog(View v) {
        AlertDialog.Builder adb = AppUtils.createAlertBuilder(this);
        // The negative button opens the ATHINA web page instead of just closing the dialog.
        adb.setTitle(R.string.athinaInfoTitle).setMessage(R.string.athinaInfoDescription).setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.btnToWhataids, (d, w) -> { FileUris.openUrl(this, "https://www.aknr.de/amts/athina"); });
        AlertDialog alert = adb.show();
        // The message view exists only once the dialog is shown, so the dialog returned by show()
        // is queried. Setting LinkMovementMethod makes links in the message clickable.
        TextView dialogText = alert.findViewById(android.R.id.message);
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void shareFile(View v) {
        // Shares the generated PDF directly, with no recipient dialog.
        FileUris.shareFile(this, reportGenerator.getDocument().getFile());
    }

    private void onPrintClick(View v) { printReport(); }
    private void onRenameClick(View v) { showRenameDialog(); }
    private void onShareTextClick(View v) { shareText(); }

    private void showAthinaDialog(View v) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        final EditText edittext = new EditText(this);
        edittext.setSingleLine(true);
        edittext.setMaxLines(1);
        edittext.setHint(R.string.labelHint);
        edittext.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        int padding = AppUtils.dpToPx(this, 16);
        edittext.setPadding(padding, padding, padding, padding);
        // Selecting all on focus makes typing replace the current text.
        edittext.setOnFocusChangeListener((t, hasFocus) -> {
            if(hasFocus) {
                edittext.selectAll();
            }
        });
        // The entered text becomes the password for exportAthina. Blank text means both files are
        // written unencrypted.
        builder .setTitle(R.string.athinaDialogTitle)
                .setMessage(R.string.athinaDialogText)
                .setView(edittext)
                .setCancelable(true)
                .setPositiveButton(R.string.btnOnlyForward, (dialog, whichButton) -> { exportAthina(edittext.getText().toString()); });
        AlertDialog dialog = builder.create();
        // The watcher is added after create() so it can hold the dialog. It changes the positive
        // label only on edits, which happen after show().
        edittext.addTextChangedListener(new LabelWatcher(dialog));
        dialog.show();
    }

    /** Starts a chooser to share the given files */

    private void startChooser(File[] attachments, String recipient, String greeting, String extraText) {
        // The subject is "<creator label>: <plan title>". The body is the greeting, followed by a
        // blank line and extraText when extraText is not blank; for example, "Hi" plus "see files"
        // gives "Hi\n\nsee files".
        Intent chooserIntent = FileUris.buildChooserIntent(
            this,
            getString(R.string.share_file),
            recipient, getResources().getString(R.string.creator) + ": " + reportGenerator.getRecord().getTitle(),
            AppUtils.isNotBlank(extraText) ? greeting + "\n\n" + extraText : greeting,
            attachments
        );
        // A null chooser intent shows an error toast instead of starting anything.
        if(chooserIntent != null) {
            startActivity(chooserIntent);
        } else {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    }


    /** Warning dialog before leaving activity without entering any personal data
     * First part: positive button click action (just hide warning)
     * Second part: negative button click adction (leave and show message)
     */

    private void onWarningConfirmed(DialogInterface d, int whichButton) {
        finish();
        Toast.makeText(this, R.string.demodata, Toast.LENGTH_LONG).show();
    }

    /**
     * Used by the OK button of the no-plan dialog.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * A cancelled dialog (back or outside tap) is also dismissed, so every way out of the no-plan
     * dialog ends the activity.
     */
    private void onDismissFinish(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    private void printReport() {

        // The print job is titled "<plan title> - <medication plan label>", and the generated PDF
        // file is printed.
        PdfUtils.printPdf(
                this,
                reportGenerator.getRecord().getTitle() + " - " + getString(R.string.medication_plan),
                reportGenerator.getDocument().getFile(),
                true
        );
    }

    private void shareText() {
        // The remark shows the current date and time, and the shared body is the plan as XML
        // including its entries.
        String creationDateTime = MedicationDbHelper.currentDateTime();
        String remark = getString(R.string.card_plan_date, creationDateTime);
        String xmlText = reportGenerator.getRecord().toXmlWithEntries(this);
        FileUris.shareText(this, reportGenerator.getRecord().getTitle(), remark, xmlText);
    }

    private void exportAthina(String pdfPassword) {
        // The date pattern is fixed to dd.MM.yyyy with a German locale, whatever the device
        // settings are.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        MedicationPlan currentPlan = reportGenerator.getRecord();
        // This gives a name such as "MP_<lastname>_<firstname>_<dd.MM.yyyy>_fuer_ATHINA". The
        // extensions are added by createPappxFile and createPdfFile.
        String fileName = "MP_" + currentPlan.getPatientLastname() + "_" + currentPlan.getPatientFirstname() + "_" + df.format(new Date()) + "_fuer_ATHINA";
        // The recipient is the pharmacy e-mail stored in preferences.
        TrackInfo pharmacyInfo = AppPreferences.getInstance(this).loadPharmacyInfo();

        // Arguments are evaluated left to right, so the pappx file is written before the PDF copy.
        // Both are written before the chooser is built.
        Intent shareIntent = FileUris.buildChooserIntent(
            this,
            getString(R.string.share_athina),
            pharmacyInfo.getEmail(),
            getString(R.string.athina_profil_text, currentPlan.getPatientFirstname(), currentPlan.getPatientLastname(), currentPlan.getPatientBirthdate()),
            "",
            createPappxFile(fileName, pdfPassword),
            createPdfFile(fileName, pdfPassword)
        );
        if(shareIntent != null) {
            startActivity(shareIntent);
        } else {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A dialog first collects the recipient, the greeting and an extra text; the captured files are
     * shared only when that dialog reports back.
     */
    private void sendFiles(File ...files) {
        // The files are captured by the lambda and shared only when the dialog reports the
        // recipient, greeting and extra text.
        SalutationEditFragment emailDialogFragment =
                new SalutationEditFragment(this, reportGenerator.getRecord(), (recipient, greeting, extraText) -> startChooser(files, recipient, greeting, extraText));
        emailDialogFragment.show(getSupportFragmentManager().beginTransaction(), "SendBMPPdfDialog");
    }

    /**
     * Calcs number of columns for grid layout depending on orientation and number of images
     */
    private void setGridLayout(RecyclerView recView) {
        // In portrait, the column count depends on the page count: 17 or more gives 4, 10 to 16
        // gives 3, 3 to 9 gives 2, and 0 to 2 gives 1; for example, 12 pages give 3 columns.
        // Landscape always uses 4.
        GridLayoutManager gridLayoutManager;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            List<Bitmap> bitmapList = reportGenerator.getDocument().getImages();
            gridLayoutManager = bitmapList.size() > 16 ?
                    new GridLayoutManager(this, 4) :
                    bitmapList.size() > 9 ? new GridLayoutManager(this, 3) :
                            bitmapList.size() > 2 ? new GridLayoutManager(this, 2) :
                                    new GridLayoutManager(this, 1);
        } else {
            gridLayoutManager = new GridLayoutManager(this, 4);
        }
        recView.setLayoutManager(gridLayoutManager);
    }

    private void showDeleteWarning() {
        AlertDialog.Builder alert = AppUtils.createAlertBuilder(this);
        // The positive button only closes the warning. The negative button leaves through
        // onWarningConfirmed.
        alert.setTitle(R.string.titleDemowarning)
            .setMessage(R.string.demowarning)
            .setPositiveButton(R.string.delAnyway, null)
            .setNegativeButton(R.string.btnLeave, (d, w) -> onWarningConfirmed(d, w));

        alert.show();
    }

    private void showNoPlanDialog() {
        AppUtils.createAlertBuilder(this)
                .setTitle(R.string.noId_title)
                .setMessage(R.string.noId_body)
                .setPositiveButton(R.string.ok, (d, w) -> dismissAndFinish(d, w))
                .setOnDismissListener(d -> onDismissFinish(d))
                .setCancelable(true)
                .show();
    }

    /** Method calls {@link #setGridLayout(RecyclerView)} to update the grid item number on runtime. */
    private void updateGridLayout() {
        RecyclerView planImages = findViewById(R.id.card_plan_images);
        setGridLayout(planImages);
    }

    /** Dialog to write a file name */
    private void showRenameDialog() {
        AlertDialog.Builder alert = AppUtils.createAlertBuilder(this);
        // The view is inflated without a parent because the dialog supplies its container through
        // setView.
        View renameView = getLayoutInflater().inflate(R.layout.activity_file_name, null);
        MedicationPlan currentPlan = reportGenerator.getRecord();

        final EditText fileName = renameView.findViewById(R.id.fileName);
        // The field starts with the plan title. The watcher is added later, so the OK button
        // starts enabled.
        fileName.setText(currentPlan.getTitle());
        final EditText pdfPassword = renameView.findViewById(R.id.pdfPassword);

        final AlertDialog dialog = alert.setTitle(R.string.dialogTitleFileName)
            .setMessage(R.string.dialogTextFileName)
            .setView(renameView)
            .setPositiveButton(R.string.ok, (d, w) -> onRenameConfirmed(fileName, pdfPassword, d, w))
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true)
            .show();

        // OK is enabled only while the name is non-empty and contains no backslash; for example,
        // "a\b" disables it. getButton works here because the dialog is already shown.
        fileName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!s.toString().equals("") && !s.toString().contains("\\"));
            }
            @Override public void afterTextChanged(Editable s) { }
        });
    }

    /** Method creates cache directory (if not exists), creates empty pappx file and FileOutputStream,
     * writes Data into OutputStream and closes it again.
     * Catches and logs IOException and {@link CryptoException}
     */
    private File createPappxFile(String outputFileName, String pdfPassword) {
        // File.delete removes the athina cache directory only if it is empty. Otherwise the
        // existing directory and its files remain, and mkdirs is skipped.
        File output = new File(getCacheDir(), "athina");
        output.delete();
        if (!output.exists()) {
            output.mkdirs();
        }
        FileOutputStream fos = null;
        MedicationPlan currentPlan = reportGenerator.getRecord();
        // The output file is "<outputFileName>.pappx" inside that directory.
        File pappx = new File(output, outputFileName + ".pappx");
        try {
            fos = new FileOutputStream(pappx);
            // A non-blank password writes the encrypted bytes from exportBytes. A blank one writes
            // the plan XML as text in the platform default charset.
            if (AppUtils.isNotBlank(pdfPassword)) {
                byte[] fileBytes = currentPlan.exportBytes(this, pdfPassword);
                fos.write(fileBytes);
            } else {
                OutputStreamWriter outputWriter = new OutputStreamWriter(fos);
                outputWriter.write(currentPlan.toXml(this));
                // Closing the writer flushes its buffered characters into fos. Without this, the
                // XML could stay unwritten.
                outputWriter.close();
            }
            fos.close();
        } catch (IOException | CryptoException e) {
            AppLog.printException(e);
            Toast.makeText(this, R.string.error_file_save, Toast.LENGTH_SHORT).show();
        }
        return pappx;
    }

    /** Method creates File object and creates new encrypted or non-encrypted pdf file into a separated directory
     * by passing it to the {@link PdfUtils} methods.
     */
    private File createPdfFile(String fileName, String password) {
        // Copies the reportGenerator's PDF into the PDF directory as "<fileName>.pdf", encrypted when
        // the password is not blank. Returns null after an IOException.
        File dir = AppUtils.pdfDirectory(this);
        String newFile = fileName + ".pdf";
        File copyFrom = reportGenerator.getDocument().getFile();
        File copyTo;
        try {
            if (AppUtils.isNotBlank(password)) {
                // Both branches write to the same target path; only the copy method differs.
                copyTo = new File(dir, newFile);
                PdfUtils.encryptFile(copyFrom, copyTo, password);
            } else {
                copyTo = new File(dir, newFile);
                PdfUtils.copyFile(copyFrom, copyTo);
            }
            return copyTo;
        } catch (IOException e) {
            // An IOException is saved to the log, a toast is shown, and the method falls through
            // to return null.
            AppLog.saveException(this, e);
            Toast.makeText(this, R.string.error_file_save, Toast.LENGTH_SHORT).show();
        }
        return null;
    }


    @Override
    public void onBackPressed() {
        // Back first closes a visible selection overlay and only otherwise leaves the activity.
        if(collapseSelection()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * If plan_selection is visible, the PreviewAdapter set in onPlansLoaded is told to hide its
     * overlay, and true reports that the event was handled.
     */
    private boolean collapseSelection() {
        final LinearLayout selectionLayout = findViewById(R.id.plan_selection);
        if(selectionLayout.getVisibility() == LinearLayout.VISIBLE) {
            ((PreviewAdapter) ((RecyclerView) findViewById(R.id.card_plan_images)).getAdapter()).setOverlayHidden(true);
            return true;
        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the ProfilAendern launch in onCreate. Regeneration runs whatever
        // the result code is.
        if (requestCode == 2) {
            reportGenerator.regenerate();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onRenameConfirmed(EditText fileNameEdit, EditText passwordEdit, DialogInterface d, int whichButton) {
        // The typed name is sanitized before use, and an empty password means both files are
        // written unencrypted.
        final String cleanFileName = AppUtils.sanitizeFileName(fileNameEdit.getText().toString());
        final String password = passwordEdit.getText().toString();
        // The PDF is written first and the pappx second. Sharing happens only if the PDF copy
        // succeeded, although the pappx file is written either way.
        File pdfFile = createPdfFile(cleanFileName, password);
        File pappxFile = createPappxFile(cleanFileName, password);
        if(pdfFile != null) {
            sendFiles(pdfFile, pappxFile);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation so setGridLayout picks the matching column count.
        orientation = newConfig.orientation;
        updateGridLayout();
    }


    /** Method interlinks the xml views and calls the important methods
     * below. At least the bitmap will be generated
     *
     * @param savedInstanceState currently not used
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(getClass().getSimpleName());
        setContentView(R.layout.activity_show_plan);
        AppUtils.configureActionBar(this);
        
        // Interlinking the xml views
        shareFileButton = findViewById(R.id.btnDataMatrixOK);
        printButton = findViewById(R.id.buttonEmail);
        renameButton = findViewById(R.id.rename);
        shareTextButton = findViewById(R.id.shareText);
        athinaButton = findViewById(R.id.athina);
        ImageView infoButton = findViewById(R.id.helpdm);
        // The extra defaults to -1, which triggers the no-plan dialog below.
        planId = getIntent().getLongExtra("planId", -1);

        // Returning here leaves reportGenerator null and no click listeners set.
        if(planId == -1) {
            showNoPlanDialog();
            return;
        }

        // postPlansLoaded is the completion callback, and it moves the result onto the UI thread.
        reportGenerator = new PdfReportGenerator(this, planId, this::postPlansLoaded);

        MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(this);
        Patient patient = dbHelper.getProfile(reportGenerator.getRecord().getProfileId());
        // Legacy output on a real profile sends the user to ProfilAendern in printer mode first.
        // Demo profiles are regenerated directly and get the demo warning.
        if(reportGenerator.isLegacyOutput() && !patient.isDemoProfile()) {
            Intent intent = new Intent(this, ProfilAendern.class);
            intent.putExtra("cp", reportGenerator.getRecord().getProfileId());
            intent.putExtra("deactivate", true);
            intent.putExtra("show_as_printer", true);
            startActivityForResult(intent, 2);
        } else {
            reportGenerator.regenerate();
            if(patient.isDemoProfile()) {
                showDeleteWarning();
            }
        }

        // Interlinking onClick actions
        shareFileButton.setOnClickListener(this::shareFile);
        printButton.setOnClickListener(this::onPrintClick);
        renameButton.setOnClickListener(this::onRenameClick);
        shareTextButton.setOnClickListener(this::onShareTextClick);
        athinaButton.setOnClickListener(this::showAthinaDialog);
        infoButton.setOnClickListener(this::showInfoDialog);
        orientation = getResources().getConfiguration().orientation;
        // Before pages arrive, the image list is empty, which gives one column in portrait.
        // onPlansLoaded lays the grid out again.
        updateGridLayout();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the selection overlay first, then tries
        // AppUtils.handleHomeOption, and only then falls back to the superclass.
        if(item.getItemId() == android.R.id.home) {
            if(collapseSelection()) {
                return true;
            }
            if(AppUtils.handleHomeOption(this, item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the UI thread with the finished document. It binds a new PreviewAdapter and enables
     * the five action buttons passed to that adapter.
     */
    private void onPlansLoaded(PdfReportGenerator.ReportDocument document) {
        RecyclerView planImages = findViewById(R.id.card_plan_images);
        List<Bitmap> bitmapList = document.getImages();
        LinearLayout selection = findViewById(R.id.plan_selection);
        Button[] buttons = new Button[] {shareFileButton, printButton, renameButton, shareTextButton, athinaButton};
        PreviewAdapter planAdapter = new PreviewAdapter(this, bitmapList, selection, buttons);

        // The grid is recomputed now that the page count is known.
        setGridLayout(planImages);
        planImages.setAdapter(planAdapter);
        shareFileButton.setEnabled(true);
        printButton.setEnabled(true);
        renameButton.setEnabled(true);
        shareTextButton.setEnabled(true);
        athinaButton.setEnabled(true);
        findViewById(R.id.loadingImages).setVisibility(View.GONE);

        // With four or more pages, an information dialog is shown as well.
        if(document.getImages().size() >= 4) {
            AlertDialog.Builder alert = AppUtils.createAlertBuilder(this);
            alert.setTitle(R.string.amts_home_v4_title)
                .setMessage(R.string.amts_home_v4_short)
                .setPositiveButton(R.string.ok, null);

            alert.show();
        }
    }

    private void postPlansLoaded(PdfReportGenerator.ReportDocument document) {
        // The generator may deliver off the UI thread, so view work is posted with runOnUiThread.
        this.runOnUiThread(() -> { onPlansLoaded(document); });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled a running generation; without pages it runs again.
        if(reportGenerator != null && reportGenerator.getDocument().getImages().isEmpty()) {
            reportGenerator.regenerate();
        }
    }

    @Override
    protected void onStop() {
        // Stops any running generation and hides the loading indicator. reportGenerator is null if
        // onCreate did not get that far.
        if(reportGenerator != null) {
            reportGenerator.cancel();
        }
        findViewById(R.id.loadingImages).setVisibility(View.GONE);
        super.onStop();
    }
}
