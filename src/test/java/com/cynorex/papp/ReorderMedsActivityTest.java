/*
 * Robolectric tests that drive the repeat-prescription order screen end to end against a sandbox
 * database. Before each test, seed() builds a fresh profile and plan, and every test reads that
 * plan back through the shared app, db and planId fields. The helpers open the screen either
 * through the plan screen's menu or directly with the plan id, then wait until every card's
 * background package-size lookup has written its comment. After that, tests tap cards, open the
 * letter dialog through the FAB and check the counts, stored addresses, mail intents and PDFs in
 * the app's PDF directory.
 */
package com.cynorex.papp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ImageButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.shadows.ShadowDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.PrinterEditDialog;
import app.model.ContactCard;
import app.model.DoseTally;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.PrescriptionPdfBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import app.data.ExtendedJsonObject;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The repeat-prescription order, from the plan screen's menu on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReorderMedsActivityTest {
  /**
   * Context returned by SandboxState.reset(); it is replaced before every test, so no test can see
   * another test's data.
   */
  private Context app;
  /**
   * Database helper singleton, fetched only after the reset so it works on this test's sandbox.
   */
  private MedicationDbHelper db;
  /**
   * Id of the seeded plan. open() passes it as a long extra "plan_id", while openFromPlanScreen()
   * casts it to int for "current_plan".
   */
  private long planId;

  /** A profile with one plan: two active M entries, an R entry, an X entry (not listed) and a paused M entry. */
  @Before
  public void seed() throws Exception {
    // The reset must come first: the helper, the preferences and the drug database set up next all
    // belong to the new sandbox.
    app = SandboxState.reset();
    SandboxState.drugDatabase();
    db = MedicationDbHelper.getInstance(app);
    long profileId = db.insertProfile(new Patient("Max", "Muster", "", "max@example.org", "01.02.1950", "Weg 1", "12345",
        "Musterstadt", 1, "", "", "", "", ""));
    // The profile is made current before the plan is stored, and the plan also carries the profile
    // id explicitly.
    AppPreferences.getInstance(app).setCurrentProfile(profileId);
    // The creator fields become the default letter recipient through ContactCard.fromPlanCreator,
    // and creatorMail is the address the mail tests expect in EXTRA_EMAIL.
    MedicationPlan plan = MedicationPlan.fromJson(new ExtendedJsonObject("{title:'Plan',patientFirstname:'Max',"
        + "patientLastname:'Muster',patientBirthdate:'01.02.1950',creatorName:'Praxis Dr. Arzt',creatorStreet:'Hauptstr. 2',"
        + "creatorPLZ:'54321',creatorTown:'Arztdorf',creatorMail:'praxis@example.org'}"));
    plan.setProfileId(profileId);
    planId = db.insertPlan(plan);
    // Insertion order fixes the adapter positions the tests use: Cardiotest 0, Agent B 1, the R
    // entry 2, then the pause header 3 and the paused Drug P 4. The X entry is stored but never
    // listed.
    for (String json : new String[] {
        "{type:'M',pzn:'230272',drugName:'Cardiotest 5 mg Tabletten',unit:'Stück',dosage:{morning:'1',evening:'1'}}",
        "{type:'M',activeAgent:'Agent B',dosage:{text:'bei Bedarf'}}",
        "{type:'R',text:'Blutzuckerteststreifen'}",
        "{type:'X',text:'Nur ein Hinweis'}",
        "{type:'M',pzn:'1234567',drugName:'Drug P'}"}) {
      MedicationEntry entry = MedicationEntry.fromJson(new ExtendedJsonObject(json));
      entry.setPlanId(planId);
      // The id returned by insertMedication is written back so that a later pause or save
      // addresses the stored row.
      entry.setEntryId(db.insertMedication(entry, false));
    }
    // The pause happens only after every insert. The loop finds Drug P by name among the active
    // entries, so Drug P is no longer returned by getActiveMeds afterwards.
    for (MedicationEntry entry : db.getActiveMeds(planId)) {
      if ("Drug P".equals(entry.getDrugName())) db.pauseMedication(entry);
    }
  }

  /**
   * Polls the condition up to 400 times with 50 ms sleeps, about 20 seconds in all. Each round
   * idles the main looper so that results posted by background work are delivered. The condition
   * is tested before the first sleep, so one that already holds returns at once, and one still
   * false at the end fails with "timed out".
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /**
   * Opens the order screen the way a user does: the plan screen's sort menu item starts an intent,
   * the test checks that it targets ReorderMedsActivity, and the screen is built from that exact
   * intent so its extras arrive unchanged. This helper does not wait for the lookups.
   */
  private ReorderMedsActivity openFromPlanScreen() {
    DisplayMedsActivity plan = Robolectric.buildActivity(DisplayMedsActivity.class,
        new Intent(app, DisplayMedsActivity.class).putExtra("current_plan", (int) planId)).setup().get();
    shadowOf(plan).clickMenuItem(R.id.action_sort_list);
    Intent next = shadowOf(plan).getNextStartedActivity();
    assertEquals(ReorderMedsActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(ReorderMedsActivity.class, next).setup().visible().get();
  }

  /** The order screen as the plan screen starts it, once the background lookups are done. */
  private ReorderMedsActivity open() throws InterruptedException {
    // Built with .visible() so that the RecyclerView lays out rows and row() can find their view
    // holders.
    ReorderMedsActivity a = Robolectric.buildActivity(ReorderMedsActivity.class,
        new Intent(app, ReorderMedsActivity.class).putExtra("plan_id", planId)).setup().visible().get();
    waitFor(() -> resolved(a));
    return a;
  }

  /**
   * A comment that is still empty counts as a lookup not yet done. Section headers never get a
   * lookup, so they are skipped; otherwise the wait would never end.
   */
  private static boolean resolved(ReorderMedsActivity a) {
    return a.medicines.stream().allMatch(d -> d.getEntry().isSectionHeader() || !"".equals(d.getEntry().getComment()));
  }

  /**
   * Idles the looper first so that a layout posted after a click is applied.
   * findViewHolderForAdapterPosition returns null for a position that is not laid out, and this
   * line would then throw.
   */
  private static View row(Activity a, int position) {
    RecyclerView list = a.findViewById(R.id.reorder_meds_list);
    shadowOf(Looper.getMainLooper()).idle();
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  /** Selects the first card (count 2) and opens the letter dialog with the FAB. */
  private PrinterEditDialog openLetter(ReorderMedsActivity a) {
    // The first tap selects the card with count 1, and the tap on top_divider raises it to 2, the
    // count the letter tests later expect in the mail text.
    row(a, 0).performClick();
    row(a, 0).findViewById(R.id.top_divider).performClick();
    a.findViewById(R.id.reorder_meds_fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog is found by its tag. If the FAB did not show it, this returns null and the tests
    // fail at requireView().
    return (PrinterEditDialog) a.getSupportFragmentManager().findFragmentByTag("MyReorderMedsEditLetterTemplateDialog");
  }

  /**
   * Registers a handler activity with a DEFAULT-category filter for the given action and MIME type
   * in the shadow package manager, so intent resolution finds a mail app. A malformed type is
   * rethrown as an AssertionError and fails the test.
   */
  private void registerApp(String action, String type) {
    ComponentName handler = new ComponentName("org.example.mail", "org.example.mail.Send");
    // addActivityIfNotPresent lets several tests, or one test calling this twice, register the
    // same component without a duplicate.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      filter.addDataType(type);
    } catch (IntentFilter.MalformedMimeTypeException e) {
      throw new AssertionError(e);
    }
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
  }

  @Test
  public void orderListSelectAndCount() {
    // Reached through the plan screen's menu, which also checks that the menu wiring passes the
    // plan through.
    ReorderMedsActivity a = openFromPlanScreen();
    RecyclerView list = a.findViewById(R.id.reorder_meds_list);
    FloatingActionButton fab = a.findViewById(R.id.reorder_meds_fab);
    // Three M/R cards, the pause header, the paused card; no X entry; FAB hidden.
    assertEquals(5, list.getAdapter().getItemCount());
    assertEquals("Cardiotest 5 mg Tabletten", text(row(a, 0), R.id.title_text));
    assertEquals("1", text(row(a, 0), R.id.debit_text));
    assertEquals(app.getString(R.string.pause_header), text(row(a, 3), R.id.title_text));
    assertEquals("Drug P", text(row(a, 4), R.id.title_text));
    assertFalse(fab.isOrWillBeShown());
    // Select, +1 twice, -1, then -1 twice more stops at 1; deselect hides the FAB again.
    row(a, 0).performClick();
    // A selected card gets this fill colour on its light_background drawable; the value is
    // compared as an opaque ARGB int.
    assertEquals(0xFFFFE0B2, ((GradientDrawable) row(a, 0).findViewById(R.id.light_background).getBackground()).getColor().getDefaultColor());
    assertTrue(fab.isOrWillBeShown() && fab.isEnabled());
    // Count trace: selecting gives 1, these two taps give 2 and 3, and the bottom_divider tap
    // below brings it back to 2.
    row(a, 0).findViewById(R.id.top_divider).performClick();
    row(a, 0).findViewById(R.id.top_divider).performClick();
    assertEquals("3", text(row(a, 0), R.id.more_info_text));
    row(a, 0).findViewById(R.id.bottom_divider).performClick();
    assertEquals("2", text(row(a, 0), R.id.more_info_text));
    // Three more decrements from 2: the first reaches 1 and the next two leave it at 1, so the
    // count never drops below 1.
    for (int i = 0; i < 3; i++) row(a, 0).findViewById(R.id.bottom_divider).performClick();
    assertEquals("1", text(row(a, 0), R.id.more_info_text));
    // Tapping a selected card deselects it; with nothing selected the FAB hides and is disabled.
    row(a, 0).performClick();
    assertTrue(fab.isOrWillBeHidden());
    assertFalse(fab.isEnabled());
  }

  @Test
  public void packageSizesLookedUpInBackground() throws Exception {
    // The plan's own name and form differ from the drug database's; only the package size is taken.
    MedicationEntry own = db.getActiveMeds(planId).stream().filter(e -> "230272".equals(e.getPzn())).findFirst().get();
    // Name and form are changed and saved before the screen opens, so the assertions below show
    // that the lookup writes only the package size into the comment and keeps these fields.
    own.setDrugName("Cardiotest 5 mg");
    own.setForm("Tabletten");
    db.saveMedication(own);
    ReorderMedsActivity a = open();
    // Known PZN: the stand-in's package size, also in the DB; no PZN, unknown PZN and free text: "?".
    MedicationEntry known = a.medicines.get(0).getEntry();
    assertEquals("100 St", known.getComment());
    MedicationEntry stored = db.getMedication(known.getEntryId());
    assertEquals("100 St", stored.getComment());
    assertEquals("Cardiotest 5 mg", stored.getDrugName());
    assertEquals("Tabletten", stored.getForm());
    assertEquals("?", a.medicines.get(1).getEntry().getComment());
    assertEquals("?", a.medicines.get(2).getEntry().getComment());
    assertEquals("?", a.medicines.get(4).getEntry().getComment());
  }

  @Test
  @Config(shadows = ShadowPdfDocument.class)
  public void letterDialogEditorsAndPreview() throws Exception {
    ReorderMedsActivity a = open();
    PrinterEditDialog dialog = openLetter(a);
    View v = dialog.requireView();
    // Recipient from the plan's creator, sender from the plan's profile.
    assertEquals(ContactCard.fromPlanCreator(db.getPlan(planId)).toString(), text(v, R.id.addValue));
    assertTrue(text(v, R.id.topValue).startsWith("Max Muster"));
    // A new recipient card is shown and stored.
    v.findViewById(R.id.addValue).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The card editor is a child fragment of the letter dialog, found by its tag.
    View card = ((DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("SalutationEditDialog")).requireView();
    ((EditText) card.findViewById(R.id.item_name)).setText("Apotheke Nord");
    ((EditText) card.findViewById(R.id.item_postal_code)).setText("a@b.de");
    card.findViewById(R.id.button_save).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(text(v, R.id.addValue).startsWith("Apotheke Nord\n"));
    // getLastRecipId returns the card just saved for this plan, which shows that the edit is
    // stored and not only displayed.
    assertEquals("a@b.de", db.getAddress(db.getLastRecipId(planId)).getEmail());
    // Text before and after the list, shown with the hint in place of the marker.
    v.findViewById(R.id.ubValue).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    List<Fragment> editors = dialog.getChildFragmentManager().getFragments();
    // The text editor is taken as the newest child fragment, since the test finds it by position
    // rather than by tag.
    View editor = editors.get(editors.size() - 1).requireView();
    ((EditText) editor.findViewById(R.id.inputText)).setText("Sehr geehrte Damen und Herren,");
    ((EditText) editor.findViewById(R.id.inputText2)).setText("Mit freundlichen Grüßen");
    editor.findViewById(R.id.saveButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The shown value is the text before the list, the hint string and the text after it, joined
    // with no separators.
    assertEquals("Sehr geehrte Damen und Herren," + app.getString(R.string.withIUHintInsteadOfMarker) + "Mit freundlichen Grüßen",
        text(v, R.id.ubValue));
    // Preview writes the letter and opens it.
    v.findViewById(R.id.deleteButton).performClick();
    waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    // Expected file name: the prefix, then last name, first name and today's compact date, the
    // same pattern the preview URI must end with.
    File pdf = new File(AppUtils.pdfDirectory(a), "Rezeptanforderung_Muster_Max_" + AppUtils.currentCompactDate() + ".pdf");
    assertTrue(view.getData().toString().endsWith(pdf.getName()));
    try (PDDocument doc = Loader.loadPDF(pdf)) {
      assertEquals(1, doc.getNumberOfPages());
      // Page width and height in PDF points, each checked within 0.1.
      assertEquals(595, doc.getPage(0).getMediaBox().getWidth(), 0.1);
      assertEquals(841, doc.getPage(0).getMediaBox().getHeight(), 0.1);
    }
    // Close ends the order screen.
    v.findViewById(R.id.closeButton).performClick();
    // closeButton finishes the whole order screen, not only the dialog.
    assertTrue(a.isFinishing());
  }

  @Test
  public void turningTheScreenClosesTheLetterDialogAndItsEditors() throws Exception {
    // A controller is kept rather than the activity, so that recreate() can rotate the screen
    // while the dialog and both editors are open.
    ActivityController<ReorderMedsActivity> screen = Robolectric.buildActivity(ReorderMedsActivity.class,
        new Intent(app, ReorderMedsActivity.class).putExtra("plan_id", planId)).setup().visible();
    waitFor(() -> resolved(screen.get()));
    View v = openLetter(screen.get()).requireView();
    v.findViewById(R.id.addValue).performClick();
    v.findViewById(R.id.ubValue).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    screen.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    // After recreation no fragment is restored, so neither the letter dialog nor its editors come
    // back.
    assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
    // The recreated screen runs its lookups again, so the wait must finish before the letter can
    // be reopened.
    waitFor(() -> resolved(screen.get()));
    assertNotNull(openLetter(screen.get()).requireView().findViewById(R.id.addValue));
  }

  @Test
  public void mailOrderAsTextOrWithPlanPdf() throws Exception {
    ReorderMedsActivity a = open();
    View v = openLetter(a).requireView();
    // Without a mail app: toast.
    v.findViewById(R.id.saveButton).performClick();
    assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
    registerApp(Intent.ACTION_SEND, "*/*");
    v.findViewById(R.id.saveButton).performClick();
    // The started intent wraps the mail intent in EXTRA_INTENT, so the assertions read the inner
    // intent.
    Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"praxis@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    String body = mail.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(body, body.contains(app.getString(R.string.reorder_pdf_patient_info) + "Max Muster (01.02.1950)"));
    // Count 2 takes the plural text, followed by the looked-up size "100 St" and the entry's unit
    // "Stück".
    assertTrue(body, body.contains(app.getString(R.string.reorder_single_drug_name) + "Cardiotest 5 mg Tabletten\n"
        + app.getString(R.string.reorder_single_pzn) + "230272\n" + app.getString(R.string.reorder_single_amount) + "2"
        + app.getString(R.string.reorder_single_available_packages_plural) + "100 St Stück"));
    // Switch on, password: the plan report, encrypted, as attachment.
    ((SwitchCompat) v.findViewById(R.id.switchF1)).setChecked(true);
    // Turning the switch on reveals the button that opens the plan report.
    assertEquals(View.VISIBLE, v.findViewById(R.id.prescription_button).getVisibility());
    ((EditText) v.findViewById(R.id.commentText)).setText("pw");
    // The text in commentText becomes the PDF password. The attachment is built in the background,
    // so the test waits for the started activity.
    v.findViewById(R.id.saveButton).performClick();
    waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    File pdf = new File(AppUtils.pdfDirectory(a), "MP_Muster_Max_" + AppUtils.currentCompactDate() + ".pdf");
    assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(pdf.getName()));
    // Opening the attachment without a password throws InvalidPasswordException, while opening it
    // with "pw" succeeds, which shows the file is encrypted with that password.
    assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(pdf).close());
    Loader.loadPDF(pdf, "pw").close();
    // The plan report opens from the dialog.
    v.findViewById(R.id.prescription_button).performClick();
    waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals("application/pdf", view.getType());
  }

  @Test
  public void mailTextRules() throws Exception {
    ReorderMedsActivity a = open();
    registerApp(Intent.ACTION_SEND, "*/*");
    // Only rows 1 and 2 are selected, so the Cardiotest entry must not appear in the text.
    row(a, 1).performClick();
    row(a, 2).performClick();
    a.findViewById(R.id.reorder_meds_fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Set after the dialog opens and before sending, so Agent B has an unknown size when the text
    // is built. The expected line therefore has the plain packages text and no available-size
    // part.
    a.medicines.get(1).getEntry().setComment("?");
    ((PrinterEditDialog) a.getSupportFragmentManager().findFragmentByTag("MyReorderMedsEditLetterTemplateDialog"))
        .requireView().findViewById(R.id.saveButton).performClick();
    String body = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    // Agent instead of a name, count 1 in the singular; free text entry by its text; no unselected entry.
    assertTrue(body, body.contains(app.getString(R.string.reorder_single_active_agent) + "Agent B\n"
        + app.getString(R.string.reorder_single_amount) + "1" + app.getString(R.string.reorder_single_packages) + "\n"));
    assertTrue(body, body.contains(app.getString(R.string.reorder_single_description) + "Blutzuckerteststreifen\n"));
    assertFalse(body, body.contains("Cardiotest"));
  }

  @Test
  public void storedCardLeaveLetterDialogPdfErrorAndDemoProfile() throws Exception {
    // Stored before the screen opens, so this card, and not the plan creator, becomes the default
    // recipient.
    long stored = db.setRecipientAddress(ContactCard.createEmpty().setName("Apotheke Alt").setEmail("alt@b.de"), planId);
    ReorderMedsActivity a = open();
    PrinterEditDialog dialog = openLetter(a);
    // The last stored recipient is the default; in the card editor a tap loads it, a swipe deletes it.
    assertTrue(text(dialog.requireView(), R.id.addValue).startsWith("Apotheke Alt\n"));
    dialog.requireView().findViewById(R.id.addValue).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    View card = ((DialogFragment) dialog.getChildFragmentManager().findFragmentByTag("SalutationEditDialog")).requireView();
    ((EditText) card.findViewById(R.id.item_name)).setText("");
    RecyclerView cards = card.findViewById(R.id.list_item);
    cards.findViewHolderForAdapterPosition(0).itemView.performClick();
    assertEquals("Apotheke Alt", ((EditText) card.findViewById(R.id.item_name)).getText().toString());
    // A swipe and then the first revealed button delete the stored card from the database.
    PlanScreenTest.swipeAndTapFirstButton(cards, 0);
    assertNull(db.getAddress(stored));
    card.findViewById(R.id.button_cancel).performClick();
    // Cards do not react while the letter dialog is open.
    row(a, 1).performClick();
    // While the letter dialog is open, a tap does not select a card.
    assertFalse(a.medicines.get(1).isActive());
    // Without a PDF writer (no shadow here) the letter cannot be written: the progress closes, no viewer opens.
    dialog.requireView().findViewById(R.id.deleteButton).performClick();
    // The latest dialog here is the progress dialog shown during the attempt to write the letter.
    Dialog progress = ShadowDialog.getLatestDialog();
    waitFor(() -> !progress.isShowing());
    assertNull(shadowOf(a).getNextStartedActivity());
    // The toolbar's back closes the dialog; cards react again.
    Toolbar bar = dialog.requireView().findViewById(R.id.toolbar);
    // The toolbar's navigation button is an ImageButton child, found by type because the test has
    // no id for it.
    for (int i = 0; i < bar.getChildCount(); i++) {
      if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
    }
    shadowOf(Looper.getMainLooper()).idle();
    // Once the dialog is removed, taps select cards again.
    assertFalse(dialog.isAdded());
    row(a, 1).performClick();
    assertTrue(a.medicines.get(1).isActive());
    // Demo profile: the plan PDF switch brings the alert, whose action ends the order.
    Patient demo = db.getProfile(db.getPlan(planId).getProfileId());
    demo.setDemoProfile(true);
    db.updateProfile(demo);
    ReorderMedsActivity b = open();
    ((SwitchCompat) openLetter(b).requireView().findViewById(R.id.switchF1)).setChecked(true);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(b.isFinishing());
    assertEquals(app.getString(R.string.message_deleted_plan_edited), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void letterPreviewThatCannotBeWrittenSaysSo() throws Exception {
    ReorderMedsActivity a = open();
    // Without a PDF writer (no shadow here) the letter cannot be written.
    openLetter(a).requireView().findViewById(R.id.deleteButton).performClick();
    // Waits for any toast, because the write fails in the background before the error toast is
    // posted.
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(app.getString(R.string.error_file_save), ShadowToast.getTextOfLatestToast());
  }

  @Test
  @Config(shadows = ShadowPdfDocument.class)
  public void letterPdfBreaksPages() throws Exception {
    ReorderMedsActivity a = open();
    MedicationPlan plan = db.getPlan(planId);
    List<DoseTally> many = new ArrayList<>();
    // Sixty tallies of the same first active entry make the list long enough to need more than one
    // page.
    for (int i = 0; i < 60; i++) many.add(new DoseTally(db.getActiveMeds(planId).get(0)));
    ContactCard card = ContactCard.fromPlanCreator(plan);
    // createPdf is called directly, with null as the first argument, "Vorher" as the text before
    // the list, empty text after it and the creator's card as both cards.
    File pdf = new PrescriptionPdfBuilder(a).createPdf(null, plan, many, "Vorher", "", card, card);
    try (PDDocument doc = Loader.loadPDF(pdf)) {
      assertTrue(doc.getNumberOfPages() >= 2);
    }
  }
}
