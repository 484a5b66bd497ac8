/*
 * Robolectric tests of the plan output screen, run with native graphics so that pages render to
 * real bitmaps. setUp stores a pharmacy, a profile and a plan with two entries through the
 * importer. open() then goes through the plan screen's menu, starts the output screen with the
 * intent that menu produced, and polls the main looper until generation ends. The tests check the
 * page list, the buttons, the files the screen writes, read back with PDFBox and decoded with
 * ZXing, and the share intents Robolectric records.
 */
package com.cynorex.papp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.info.TrackInfo;
import app.model.Patient;
import app.scan.PlanXmlImporter;
import app.util.AppPreferences;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The plan output, from the plan screen's menu on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowDatamatrixTest {
    /**
     * Plan template whose single %s takes the sections XML. storePlan fills it with String.format,
     * so any other percent sign added here would have to be doubled.
     */
    static final String PLAN = "<MP v=\"026\" U=\"0123456789ABCDEF0123456789ABCDEF\" l=\"de-DE\"><P g=\"Erika\" f=\"Muster\" b=\"19500101\"/>"
            + "<A n=\"Praxis Dr. Gruen\" s=\"Weg 1\" z=\"12345\" c=\"Stadt\" p=\"0123-4567\" e=\"praxis@test.de\" t=\"2024-01-02T12:00:00\"/>%s</MP>";
    /**
     * One medication entry whose %d numbers the r attribute. meds(2, MED) gives entries ending in
     * Diabetes0 and Diabetes1, and the preview test looks for Diabetes1 in the decoded code.
     */
    public static final String MED = "<M f=\"TAB\" m=\"1\" v=\"1\" du=\"1\" r=\"Diabetes%d\"><W w=\"Metformin\" s=\"500 mg\"/></M>";

    Context context;
    long planId;
    long profileId;

    /** n entries of the template, numbered. */
    public static String meds(int n, String template) {
        // Formats the template with 0 to n-1 in order; n of 0 gives an empty string.
        StringBuilder meds = new StringBuilder();
        for (int i = 0; i < n; i++) {
            meds.append(String.format(template, i));
        }
        return meds.toString();
    }

    /** A pharmacy, a profile and a plan with the given sections, stored as the scan import stores them. */
    public static long[] storePlan(Context context, String sections) throws Exception {
        // Dropping the singletons first keeps the helper and preferences below from holding an
        // earlier test's context. A second call within one test, as the long-entry test makes,
        // replaces them again.
        SandboxState.reset();
        TrackInfo pharmacy = new TrackInfo();
        pharmacy.setName("Apotheke am Markt");
        pharmacy.setEmail("apo@test.de");
        // This mail address is the recipient that athinaExportGoesToThePharmacy expects.
        AppPreferences.getInstance(context).savePharmacyInfo(pharmacy);
        Patient patient = Patient.createEmpty();
        patient.setFirstName("Erika");
        patient.setLastName("Muster");
        patient.setBirthDate("01.01.1950");
        // This address is the one the mail form prefills and its picker offers in
        // renamedFilesGoByMailWithPasswordAndExtraText.
        patient.setEmail("erika@test.de");
        MedicationDbHelper db = MedicationDbHelper.getInstance(context);
        long profile = db.insertProfile(patient);
        AppPreferences.getInstance(context).setCurrentProfile(profile);
        PlanXmlImporter.ParsedPlan parsed = PlanXmlImporter.parse(String.format(PLAN, sections));
        // The plan is tied to the new profile both here and as the current profile above.
        parsed.plan.setProfileId(profile);
        parsed.plan.setTitle("Hausarztplan");
        // Returns the plan id from the store call first and the profile id second.
        return new long[]{PlanXmlImporter.store(db, parsed.plan, parsed.entries), profile};
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        long[] ids = storePlan(context, "<S>" + meds(2, MED) + "</S>");
        planId = ids[0];
        profileId = ids[1];
    }

    static void idle() {
        // Runs every task already queued on the main looper. Tests call it after clicks whose
        // effects arrive as posted messages or as results of background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the plan, picks "show data matrix" and waits until the pages are there. */
    ShowDatamatrix open() throws Exception {
        // The plan screen takes the id as an int under "current_plan", so the long is narrowed. An
        // id must fit in an int to reach the screen unchanged.
        Intent start = new Intent(context, DisplayMedsActivity.class).putExtra("current_plan", (int) planId);
        DisplayMedsActivity meds = Robolectric.buildActivity(DisplayMedsActivity.class, start).setup().get();
        shadowOf(meds).clickMenuItem(R.id.action_show_datamatrix);
        // The menu click only records the activity to start. Building ShowDatamatrix from
        // getNextStartedActivity gives it exactly the intent that the plan screen made.
        ShowDatamatrix activity = Robolectric.buildActivity(ShowDatamatrix.class, shadowOf(meds).getNextStartedActivity()).setup().visible().get();
        // The loop sleeps 20 ms, then drains the main looper, until the loading view hides. It
        // fails with "no pages" after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (activity.findViewById(R.id.loadingImages).getVisibility() == View.VISIBLE) {
            assertTrue("no pages", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        return activity;
    }

    static Button[] buttons(ShowDatamatrix a) {
        // The five action buttons, read from the activity's fields. The tests expect all of them
        // enabled once the pages are there.
        return new Button[]{a.shareFileButton, a.printButton, a.renameButton, a.shareTextButton, a.athinaButton};
    }

    /** The page's image as the PDF holds it. */
    static BufferedImage pageImage(PDDocument pdf, int page) throws Exception {
        PDResources resources = pdf.getPage(page).getResources();
        // Returns the first image XObject among the page's resources, or null if the page has
        // none. ShadowPdfDocument writes exactly one image per page.
        for (COSName name : resources.getXObjectNames()) {
            if (resources.getXObject(name) instanceof PDImageXObject) {
                return ((PDImageXObject) resources.getXObject(name)).getImage();
            }
        }
        return null;
    }

    /** The text of the page's Data Matrix image as the PDF holds it. */
    public static String decodeCode(PDDocument pdf, int page) throws Exception {
        BufferedImage image = pageImage(pdf, page);
        int w = image.getWidth(), h = image.getHeight();
        // getRGB with scan width w fills one ARGB int per pixel, w times h in all, and ZXing turns
        // them into luminance.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))));
        // PURE_BARCODE tells the reader that the image holds only the code, so it reads the code
        // without searching for it.
        return new DataMatrixReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    static Intent chosen(ShowDatamatrix a) {
        // The screen shares through a chooser, and the intent it built rides in EXTRA_INTENT. The
        // assertion fails if the next started activity is anything else.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A mail app that takes files, as a device has. */
    void installMailApp() throws Exception {
        ComponentName mail = new ComponentName("org.mail", "org.mail.Send");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        // The activity is registered as accepting ACTION_SEND_MULTIPLE with type
        // application/octet-stream, so the mail send paths have a handler to find.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "application/octet-stream"));
    }

    @Test
    public void previewShowsPagesAndWritesReadablePdf() throws Exception {
        ShowDatamatrix activity = open();
        RecyclerView pages = activity.findViewById(R.id.card_plan_images);
        // Two short entries fit on one page.
        assertEquals(1, pages.getAdapter().getItemCount());
        // the last page's extra bottom padding is added once, however often the row is bound
        View page = pages.getChildAt(0);
        // The expected bottom padding is the top padding plus page_padding. For example, a 16 px
        // top and a 24 px dimension give 40 px.
        int bottom = page.getPaddingTop() + (int) context.getResources().getDimension(R.dimen.page_padding);
        assertEquals(bottom, page.getPaddingBottom());
        ((RecyclerView.Adapter) pages.getAdapter()).bindViewHolder(pages.getChildViewHolder(page), 0);
        assertEquals(bottom, page.getPaddingBottom());
        for (Button b : buttons(activity)) {
            assertTrue(b.isEnabled());
        }
        // The screen writes its PDF under files/report, named after the app_name string.
        try (PDDocument pdf = Loader.loadPDF(new File(context.getFilesDir(), "report/" + context.getString(R.string.app_name) + ".pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
            // 841.89 by 595.28 points is A4 in landscape. The tolerance of 0.1 absorbs float
            // rounding.
            assertEquals(841.89f, pdf.getPage(0).getMediaBox().getWidth(), 0.1f);
            assertEquals(595.28f, pdf.getPage(0).getMediaBox().getHeight(), 0.1f);
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Seite 1 von 1") && text.contains("Erika") && text.contains("Muster") && text.contains("Metformin") && text.contains("Praxis Dr. Gruen"));
            String code = decodeCode(pdf, 0);
            // Decoding the page image shows that the rendered Data Matrix carries the plan XML
            // itself, including the second entry.
            assertTrue(code, code.startsWith("<MP v=\"026\"") && code.contains("g=\"Erika\"") && code.contains("Metformin") && code.contains("Diabetes1"));
        }
    }

    @Test
    public void entryTooLongForAnyCodeShowsTheFallbackOnEveryPage() throws Exception {
        // The sentence is 67 characters long, so 40 copies make 2680 characters in one entry's i
        // attribute. That is more than the 2335 alphanumeric characters the largest Data Matrix
        // symbol holds.
        String hint = "Bitte immer zur gleichen Tageszeit mit reichlich Wasser einnehmen. ".repeat(40);
        // storePlan resets the singletons and stores a new plan; only its plan id replaces the one
        // from setUp.
        planId = storePlan(context, "<S><M f=\"TAB\" m=\"1\" du=\"1\" i=\"" + hint + "\"><W w=\"Metformin\" s=\"500 mg\"/></M></S>")[0];
        ShowDatamatrix activity = open();
        int pages = ((RecyclerView) activity.findViewById(R.id.card_plan_images)).getAdapter().getItemCount();
        assertTrue(pages > 1);
        for (Button b : buttons(activity)) {
            assertTrue(b.isEnabled());
        }
        try (PDDocument pdf = Loader.loadPDF(new File(context.getFilesDir(), "report/" + context.getString(R.string.app_name) + ".pdf"))) {
            assertEquals(pages, pdf.getNumberOfPages());
            for (int page = 0; page < pages; page++) {
                // the 120 px placeholder drawable plan_fallback
                assertEquals(120, pageImage(pdf, page).getWidth());
            }
        }
    }

    @Test
    public void tapOnPageShowsItFullScreenUntilBack() throws Exception {
        ShowDatamatrix activity = open();
        RecyclerView pages = activity.findViewById(R.id.card_plan_images);
        // Tapping a page opens the full-screen overlay with the page number. While the overlay
        // shows, brightness is forced to full and sharing is disabled. Back closes the overlay
        // instead of finishing the screen.
        pages.getChildAt(0).performClick();
        View overlay = activity.findViewById(R.id.plan_selection);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(context.getString(R.string.page_number, 1), ((TextView) activity.findViewById(R.id.page_number_text)).getText().toString());
        // In WindowManager.LayoutParams, 1.0f is full brightness; the delta of 0 demands an exact
        // match.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(activity.shareFileButton.isEnabled());
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(activity.shareFileButton.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareFileTextAndInfo() throws Exception {
        ShowDatamatrix activity = open();
        activity.shareFileButton.performClick();
        Uri stream = chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream points at a file with the same name as the report PDF.
        assertTrue(stream.toString(), stream.toString().endsWith("/" + context.getString(R.string.app_name) + ".pdf"));

        activity.shareTextButton.performClick();
        Intent text = chosen(activity);
        // The subject is the plan title given in storePlan.
        assertEquals("Hausarztplan", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("<MP"));

        activity.printButton.performClick();
        idle();
        // Printing offers nothing to inspect here; the check is that the screen stays open.
        assertFalse(activity.isFinishing());

        // The help view opens an info dialog, and its negative button starts an ACTION_VIEW intent
        // for a web page.
        activity.findViewById(R.id.helpdm).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.aknr.de/amts/athina", web.getDataString());
    }

    @Test
    public void renamedFilesGoByMailWithPasswordAndExtraText() throws Exception {
        installMailApp();
        ShowDatamatrix activity = open();
        activity.renameButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.fileName);
        // The rename dialog proposes the plan title.
        assertEquals("Hausarztplan", name.getText().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled for an empty name and for a name with a backslash. A plain name
        // enables it.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("a\\b");
        assertFalse(ok.isEnabled());
        name.setText("Test");
        assertTrue(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.pdfPassword)).setText("pw");
        ok.performClick();
        idle();

        // The renamed PDF lands in files/pdfs under the new name, and a non-empty .pappx lands in
        // cache/athina.
        File pdf = new File(context.getFilesDir(), "pdfs/Test.pdf");
        try {
            Loader.loadPDF(pdf).close();
            throw new AssertionError("opened without password");
        } catch (InvalidPasswordException expected) {
        }
        try (PDDocument doc = Loader.loadPDF(pdf, "pw")) {
            assertEquals(1, doc.getNumberOfPages());
            assertTrue(doc.getCurrentAccessPermission().canPrint());
        }
        assertTrue(new File(context.getCacheDir(), "athina/Test.pappx").length() > 0);

        // After saving, the mail form fragment is open, with the profile's mail address as
        // recipient.
        Fragment mailForm = activity.getSupportFragmentManager().findFragmentByTag("SendBMPPdfDialog");
        View form = mailForm.getView();
        TextView recipient = form.findViewById(R.id.edit_salutation);
        assertEquals("erika@test.de", recipient.getText().toString());
        // Tapping the recipient opens a picker as a child fragment of the form. The idle calls let
        // its list attach and bind before rows are read.
        recipient.performClick();
        idle();
        View picker = mailForm.getChildFragmentManager().findFragmentByTag("SalutationEditDialog").getView();
        // A tap copies the offered mail into the field; a swipe removes it from the list.
        RecyclerView mails = picker.findViewById(R.id.planRecyclerView);
        idle();
        mails.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("erika@test.de", ((EditText) picker.findViewById(R.id.editName)).getText().toString());
        // Uses the swipe helper shared with PlanScreenTest; afterwards the only offered address is
        // gone.
        PlanScreenTest.swipeAndTapFirstButton(mails, 0);
        assertEquals(0, mails.getAdapter().getItemCount());
        ((EditText) picker.findViewById(R.id.editName)).setText("a@b.de");
        picker.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("a@b.de", recipient.getText().toString());
        ((EditText) form.findViewById(R.id.edit_extra)).setText("Gruß");
        // Saving the form sends the mail through a chooser with the chosen recipient, a subject
        // prefixed by the creator string, a body that opens with a greeting and ends with the
        // extra text after a blank line, and two files.
        form.findViewById(R.id.save_salutation).performClick();
        idle();

        Intent send = chosen(activity);
        assertEquals("a@b.de", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context.getString(R.string.creator) + ": Hausarztplan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Hallo Erika Muster") && body.endsWith("\n\nGruß"));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        Patient profile = MedicationDbHelper.getInstance(context).getProfile(profileId);
        // The typed address is stored as the profile's first recipient, and getSecond holds the
        // address.
        assertEquals("a@b.de", MedicationDbHelper.getInstance(context).getRecipMails(profile).get(0).getSecond());
    }

    @Test
    public void turningTheScreenClosesTheMailFormAndItsPickers() throws Exception {
        // Here the screen starts directly with planId as a long under "planId", not through the
        // plan screen as in open().
        ActivityController<ShowDatamatrix> screen = Robolectric.buildActivity(ShowDatamatrix.class,
                new Intent(context, ShowDatamatrix.class).putExtra("planId", planId)).setup().visible();
        waitForPages(screen.get());
        screen.get().renameButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View form = screen.get().getSupportFragmentManager().findFragmentByTag("SendBMPPdfDialog").getView();
        form.findViewById(R.id.edit_salutation).performClick();
        form.findViewById(R.id.edit_title_doc).performClick();
        idle();
        // recreate stands for turning the screen. Afterwards the form is gone and the pages must
        // appear again.
        screen.recreate();
        idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("SendBMPPdfDialog"));
        waitForPages(screen.get());
    }

    /** Waits until the screen's pages are there and its buttons enabled. */
    static void waitForPages(ShowDatamatrix activity) throws InterruptedException {
        // The same 60 second poll as open(), but keyed on the rename button being enabled rather
        // than on the loading view.
        long end = System.currentTimeMillis() + 60000;
        while (!activity.renameButton.isEnabled()) {
            assertTrue("no pages", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Depth-first search that returns the first EditText under view, or null if there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void athinaExportGoesToThePharmacy() throws Exception {
        installMailApp();
        ShowDatamatrix activity = open();
        activity.athinaButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password field is found by walking the dialog's views rather than by an id.
        EditText password = findEditText(dialog.getWindow().getDecorView());
        Button forward = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        password.setText("x");
        // The forward button's label follows the password field: btnTakeAndForward while text is
        // typed, btnOnlyForward when it is empty. The click below therefore sends without a
        // password.
        assertEquals(context.getString(R.string.btnTakeAndForward), forward.getText().toString());
        password.setText("");
        assertEquals(context.getString(R.string.btnOnlyForward), forward.getText().toString());
        forward.performClick();
        idle();

        Intent send = chosen(activity);
        // The mail goes to the pharmacy address saved in storePlan. The subject is formatted from
        // the patient's first name, last name and birth date.
        assertEquals("apo@test.de", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context.getString(R.string.athina_profil_text, "Erika", "Muster", "01.01.1950"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The base name is built from last name, first name and today's date in dd.MM.yyyy. It
        // matches the screen's files only when both are made on the same day.
        String base = "MP_Muster_Erika_" + new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY).format(new java.util.Date()) + "_fuer_ATHINA";
        assertTrue(files.get(0).toString(), files.get(0).toString().endsWith(base + ".pappx"));
        assertTrue(files.get(1).toString().endsWith(base + ".pdf"));
        // The .pappx file is read from cache/athina as UTF-8.
        String pappx = new String(Files.readAllBytes(new File(context.getCacheDir(), "athina/" + base + ".pappx").toPath()), StandardCharsets.UTF_8);
        assertTrue(pappx, pappx.contains("ATHINA") && pappx.contains("Erika"));
    }

    @Test
    public void generationCancelledByLeavingRunsAgainOnReturn() throws Exception {
        ActivityController<ShowDatamatrix> screen = Robolectric.buildActivity(ShowDatamatrix.class,
                new Intent(context, ShowDatamatrix.class).putExtra("planId", planId));
        // The worker waits for the database while the screen is left and entered again: one run, not cancelled.
        synchronized (MedicationDbHelper.class) {
            screen.setup().pause().stop();
            // Leaving and re-entering both happen while the lock is held. The worker cannot reach
            // the database until the screen is back in front.
            screen.restart().start().resume();
        }
        waitForPages(screen.get());
        // One page, not two, shows that the run did not add a second set of pages.
        assertEquals(1, ((RecyclerView) screen.get().findViewById(R.id.card_plan_images)).getAdapter().getItemCount());
    }

    @Test
    public void withoutPlanIdTheScreenClosesAfterTheNotice() {
        // Without a planId extra, the screen shows a notice dialog. It finishes only after the
        // positive button is clicked and the looper has run.
        ShowDatamatrix activity = Robolectric.buildActivity(ShowDatamatrix.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
