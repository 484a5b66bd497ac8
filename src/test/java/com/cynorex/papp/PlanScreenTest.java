/*
 * Tests DisplayMedsActivity as the Plans tab opens it, together with the screens it starts: the
 * medication and plan editors, the code scanner and the print screen. seed stores a pharmacy, a
 * current profile and one plan holding an untitled medication with morning and evening doses and
 * an as-needed one. Each test opens the screen, drives menus, dialogs and touch events, then
 * follows a started activity by building it from the recorded intent and feeding its result back
 * with receiveResult. Checks go through MedicationDbHelper. Lookups by PZN finish off the main
 * thread, so those tests poll with waitFor.
 */
package com.cynorex.papp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.Window;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.info.TrackInfo;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;
import app.search.SelectableAdapter;
import app.util.AppPreferences;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.List;
import java.util.function.BooleanSupplier;
import app.data.ExtendedJsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowToast;

/** The plan screen as MainActivity opens it, and the screens it starts. */
@RunWith(RobolectricTestRunner.class)
public class PlanScreenTest {
  private Context app;
  private MedicationDbHelper db;
  /**
   * Set in seed; open passes it as an int and the editors receive it as a long.
   */
  private long planId;

  /** Pharmacy, a profile and its plan with a permanent and an as-needed medication. */
  @Before
  public void seed() throws Exception {
    app = SandboxState.reset();
    db = MedicationDbHelper.getInstance(app);
    TrackInfo pharmacy = new TrackInfo();
    pharmacy.setName("Adler-Apotheke");
    pharmacy.setEmail("adler@example.org");
    AppPreferences.getInstance(app).savePharmacyInfo(pharmacy);
    long profileId = db.insertProfile(new Patient("Erika", "Muster", "", "", "01.02.1950", "", "", "", 2, "", "", "", "", ""));
    AppPreferences.getInstance(app).setCurrentProfile(profileId);
    MedicationPlan plan = MedicationPlan.fromJson(new ExtendedJsonObject("{title:'Hausarztplan',patientFirstname:'Erika',"
        + "patientLastname:'Muster',patientBirthdate:'01.02.1950',creatorName:'Praxis Dr. Arzt'}"));
    plan.setProfileId(profileId);
    planId = db.insertPlan(plan);
    add("{type:'M',pzn:'230272',drugName:'Cardiotest 5 mg Tabletten',dosage:{morning:'1',evening:'1'}}");
    add("{type:'M',drugName:'Pressoval 5 mg Tabletten',sectionTitle:'Bedarfsmedikation',dosage:{text:'bei Bedarf'}}");
  }

  private void add(String json) throws Exception {
    // The JSON may carry a sectionTitle; without one the entry goes to the untitled section.
    MedicationEntry entry = MedicationEntry.fromJson(new ExtendedJsonObject(json));
    entry.setPlanId(planId);
    db.insertMedication(entry, false);
  }

  private static void idle() {
    // Runs every task queued on the main looper; the helpers call it after each UI action so
    // dialogs and list updates exist before the test looks at them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 times at 50 ms, about ten seconds. The sleep lets a background lookup
    // progress and the idle delivers what it posted to the main thread; the final assert fails
    // with "timed out".
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** The plan screen as the Plans tab opens it (plan id as int). */
  private DisplayMedsActivity open() {
    // The plan id is passed as an int, the way the Plans tab sends it.
    DisplayMedsActivity a = Robolectric.buildActivity(DisplayMedsActivity.class,
        new Intent(app, DisplayMedsActivity.class).putExtra("current_plan", (int) planId)).setup().visible().get();
    idle();
    return a;
  }

  private static RecyclerView list(Activity a) {
    // Idles first so the adapter reflects the latest database change.
    idle();
    return a.findViewById(R.id.recycler_view);
  }

  private static List<String> titles(List<MedicationEntry> meds) {
    // Section headers are marked with "#" so order checks can tell them apart from drugs; a header
    // for the section Alpha becomes "#Alpha".
    return meds.stream().map(m -> m.isSectionHeader() ? "#" + m.getSectionTitle() : m.getDrugName()).toList();
  }

  private static AlertDialog alert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Menu "add" → section dialog button → chooser item. */
  private void addThrough(DisplayMedsActivity a, int sectionButton, int chooserItem) {
    shadowOf(a).clickMenuItem(R.id.action_selectMed);
    press(alert(), sectionButton);
    // The neutral button leads to the picker, not the chooser, so no item is chosen and the item
    // argument is ignored.
    if (sectionButton != DialogInterface.BUTTON_NEUTRAL) chooseItem(chooserItem);
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  private static void chooseItem(int item) {
    // The click is sent with no view and with the item index as both position and id.
    alert().getListView().performItemClick(null, item, item);
    idle();
  }

  private static <T extends Activity> T follow(Activity from, Class<T> cls, int requestCode) {
    // Robolectric records a started activity without running it, so its intent and request code
    // are checked and the activity is built from that intent.
    org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
    assertEquals(cls.getName(), next.intent.getComponent().getClassName());
    assertEquals(requestCode, next.requestCode);
    T t = Robolectric.buildActivity(cls, next.intent).setup().visible().get();
    idle();
    return t;
  }

  private static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  @Test
  public void planScreenShowsHeaderAndRows() {
    DisplayMedsActivity a = open();
    // The header may show the name in either order, so either name counts.
    assertTrue(((TextView) a.findViewById(R.id.name_profileView)).getText().toString().matches(".*Erika.*|.*Muster.*"));
    assertEquals("Hausarztplan", ((TextView) a.findViewById(R.id.plan_titleView)).getText().toString());
    // The archive icon is hidden for an active plan; archivedPlanIsRevived checks the opposite.
    assertEquals(View.GONE, a.findViewById(R.id.plan_iconView).getVisibility());
    // The adapter count equals getActiveMeds, which already contains the section header rows.
    assertEquals(db.getActiveMeds(planId).size(), list(a).getAdapter().getItemCount());
    assertTrue(titles(db.getActiveMeds(planId)).contains("Cardiotest 5 mg Tabletten"));
  }

  @Test
  public void emptyPlanShowsTipAndItsMenuBuilds() throws Exception {
    // Each entry is reloaded by id before deleting so the helper gets a full record.
    for (MedicationEntry m : db.getMedsForPlan(planId)) db.deleteMedication(db.getMedication(m.getEntryId()));
    DisplayMedsActivity a = open();
    // An empty plan shows a tip dialog as soon as it opens.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The options menu is built into a PopupMenu's menu by calling onCreatePanelMenu directly, so
    // its enabled states can be read without opening it.
    Menu menu = new PopupMenu(a, a.findViewById(R.id.tabs)).getMenu();
    a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    assertFalse(menu.findItem(R.id.action_send).isEnabled());
    assertFalse(menu.findItem(R.id.action_reorder).isEnabled());
    // Cancelling the tip goes back, once the window has its focus again (the device's part).
    ShadowDialog.getLatestDialog().findViewById(R.id.incomplete_cancel).performClick();
    ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    idle();
    assertTrue(a.isFinishing());
  }

  @Test
  public void missingPlanClosesTheScreen() {
    DisplayMedsActivity a = Robolectric.buildActivity(DisplayMedsActivity.class,
        new Intent(app, DisplayMedsActivity.class).putExtra("current_plan", 999)).setup().get();
    assertTrue(a.isFinishing());
  }

  @Test
  public void bottomNavigationLeavesWithTheTab() {
    DisplayMedsActivity a = open();
    ((BottomNavigationView) a.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottomNav_info);
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("bottom_nav_item_clicked", -1));
  }

  @Test
  public void addManuallyInThePermanentSection() {
    DisplayMedsActivity a = open();
    // Manual entry in the permanent section; the editor is started with request code 2.
    addThrough(a, DialogInterface.BUTTON_POSITIVE, 2);
    MedikationAendern m = follow(a, MedikationAendern.class, 2);
    // The editor receives the section as "Dauermedikation", yet the entry is stored with an empty
    // section title, so permanent entries live in the untitled section.
    assertEquals("Dauermedikation", m.getIntent().getStringExtra("section"));
    type(m, R.id.searchMedication, "Neumittel");
    type(m, R.id.firstPart, "1");
    // This click already stores the entry and switches the editor to read-only mode, with the dose
    // fields disabled.
    m.findViewById(R.id.editMedicationWindow).performClick();
    assertEquals(View.VISIBLE, m.findViewById(R.id.edit_mode).getVisibility());
    assertFalse(m.findViewById(R.id.firstPart).isEnabled());
    MedicationEntry stored = db.getActiveMeds(planId).stream().filter(e -> "Neumittel".equals(e.getDrugName())).findFirst().get();
    assertEquals("", stored.getSectionTitle());
    assertEquals("1", stored.getMorningDose());
    m.findViewById(R.id.save).performClick();
    assertTrue(m.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
    // Passing the result back makes the plan screen show the selMedClickPath toast and reload the
    // list with the new row.
    shadowOf(a).receiveResult(m.getIntent(), Activity.RESULT_OK, new Intent());
    idle();
    assertEquals(app.getString(R.string.selMedClickPath), ShadowToast.getTextOfLatestToast());
    assertEquals(db.getActiveMeds(planId).size(), list(a).getAdapter().getItemCount());
  }

  @Test
  public void sectionPickerListsPlanSectionsFirstAndNamesANewOne() {
    DisplayMedsActivity a = open();
    addThrough(a, DialogInterface.BUTTON_NEUTRAL, -1);
    AlertDialog picker = alert();
    RecyclerView rows = picker.findViewById(R.id.list);
    List<?> items = ((SelectableAdapter) rows.getAdapter()).getItems();
    // The picker lists the plan's own sections first, in the order getSectionCategories returns
    // them.
    List<MedicationCategory> sections = db.getSectionCategories(planId);
    assertFalse(sections.isEmpty());
    for (int i = 0; i < sections.size(); i++)
      assertEquals(sections.get(i).getName(), ((MedicationCategory) items.get(i)).getName());
    Button done = picker.getButton(DialogInterface.BUTTON_POSITIVE);
    // Done stays disabled until a name for the new section is typed.
    assertFalse(done.isEnabled());
    ((EditText) picker.findViewById(R.id.fave_name)).setText("Reisemedikation");
    assertTrue(done.isEnabled());
    press(picker, DialogInterface.BUTTON_POSITIVE);
    // After the section is named, the chooser follows; item 2 opens the manual editor.
    chooseItem(2);
    MedikationAendern m = follow(a, MedikationAendern.class, 2);
    // The dosage view shows the chosen section name.
    assertEquals("Reisemedikation", ((TextView) m.findViewById(R.id.dosage)).getText().toString());
    type(m, R.id.searchMedication, "Reisetablette");
    m.findViewById(R.id.editMedicationWindow).performClick();
    List<String> meds = titles(db.getActiveMeds(planId));
    // The new entry sits directly under the header of its new section.
    assertEquals("#Reisemedikation", meds.get(meds.indexOf("Reisetablette") - 1));
  }

  @Test
  public void typedPznIsLookedUpAndStored() throws Exception {
    // Installs the drug data the PZN lookups below search.
    SandboxState.drugDatabase();
    DisplayMedsActivity a = open();
    addThrough(a, DialogInterface.BUTTON_POSITIVE, 1);
    AlertDialog input = alert();
    EditText pzn = findEdit(input.getWindow().getDecorView());
    // This input is refused: the confirm button is disabled and the field shows an error.
    pzn.setText("123456789");
    assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    assertNotNull(pzn.getError());
    pzn.setText("2223945");
    press(input, DialogInterface.BUTTON_POSITIVE);
    // Both conditions are awaited because the name from the lookup and the typed PZN must end up
    // on the same stored list.
    waitFor(() -> titles(db.getActiveMeds(planId)).contains("Pressoval 5 mg Tabletten")
        && db.getActiveMeds(planId).stream().anyMatch(e -> "2223945".equals(e.getPzn())));
    // The toast is awaited separately because it can appear after the row is stored.
    waitFor(() -> app.getString(R.string.selMedClickPath).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(db.getActiveMeds(planId).size(), list(a).getAdapter().getItemCount());
  }

  private static EditText findEdit(View v) {
    // Depth-first search returning the first EditText, since the dialog fields are found by type
    // rather than by id.
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
        if (e != null) return e;
      }
    }
    return null;
  }

  @Test
  public void scannedPznIsLookedUpAndStored() throws Exception {
    SandboxState.drugDatabase();
    // The camera permission is granted up front so the scanner starts without a permission prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    DisplayMedsActivity a = open();
    // As-needed section, scan path; the scanner is started for result with the SCAN action checked
    // next.
    addThrough(a, DialogInterface.BUTTON_NEGATIVE, 0);
    Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("me.sudar.zxing.SCAN", scan.getAction());
    // The scanner is built from the scan intent with its class set explicitly, since the intent
    // names only an action.
    Activity scanner = Robolectric.buildActivity(H3.ScanCodeActivity.class, new Intent(scan).setClassName(app, "H3.ScanCodeActivity")).setup().get();
    // The code goes into the scanner's first text field and its first button confirms it, which
    // sets RESULT_OK.
    findEdit(scanner.getWindow().getDecorView()).setText("558736");
    findButton(scanner.getWindow().getDecorView()).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    // The original scan intent is used so the plan screen matches the result to its request.
    shadowOf(a).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    // The looked-up drug is stored in the as-needed section chosen before scanning.
    waitFor(() -> db.getActiveMeds(planId).stream().anyMatch(e -> "Glucoject 100 E/ml Fertigpen".equals(e.getDrugName())
        && "Bedarfsmedikation".equals(e.getSectionTitle())));
  }

  private static Button findButton(View v) {
    // Same depth-first search as findEdit, for the first Button.
    if (v instanceof Button) return (Button) v;
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        Button b = findButton(((android.view.ViewGroup) v).getChildAt(i));
        if (b != null) return b;
      }
    }
    return null;
  }

  @Test
  public void unknownPznStoresNothing() throws Exception {
    SandboxState.drugDatabase();
    DisplayMedsActivity a = open();
    addThrough(a, DialogInterface.BUTTON_POSITIVE, 1);
    // The row count is taken before the unknown code is sent so the test can show that nothing was
    // added.
    int before = db.getMedsForPlan(planId).size();
    findEdit(alert().getWindow().getDecorView()).setText("1");
    press(alert(), DialogInterface.BUTTON_POSITIVE);
    // Any toast means the lookup finished; the count must then be unchanged.
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(before, db.getMedsForPlan(planId).size());
  }

  @Test
  public void observationKeepsOnlyTextAndValidity() {
    DisplayMedsActivity a = open();
    // The observation menu opens the editor showing only the remark and validity fields, with the
    // dose fields gone.
    shadowOf(a).clickMenuItem(R.id.action_add_observation);
    MedikationAendern m = follow(a, MedikationAendern.class, 2);
    assertEquals(View.VISIBLE, m.findViewById(R.id.remark).getVisibility());
    assertEquals(View.VISIBLE, m.findViewById(R.id.validity).getVisibility());
    assertEquals(View.GONE, m.findViewById(R.id.textView13).getVisibility());
    assertEquals(View.GONE, m.findViewById(R.id.firstPart).getVisibility());
    type(m, R.id.remark, "Schwindel am Morgen");
    m.findViewById(R.id.editMedicationWindow).performClick();
    MedicationEntry stored = db.getMedsForPlan(planId).stream().filter(e -> "Schwindel am Morgen".equals(e.getFreeText())).findFirst().get();
    assertEquals(new MedicationCategory.PatientObservationCategory().getName(), stored.getSectionTitle());
    // The entry is stored as a free-text entry of type X in the patient-observation section.
    assertEquals("X", stored.getType());
  }

  @Test
  public void rowOpensReadOnlyEditorAndEditingStoresChanges() {
    DisplayMedsActivity a = open();
    RecyclerView rows = list(a);
    int row = titles(db.getActiveMeds(planId)).indexOf("Cardiotest 5 mg Tabletten");
    // Tapping a row's content opens the editor read-only through a plain start, not for result, so
    // it is built by hand from that intent.
    rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.content_buttons_layout).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertFalse(next.getBooleanExtra("is_editable", true));
    MedikationAendern m = Robolectric.buildActivity(MedikationAendern.class, next).setup().visible().get();
    assertEquals(View.VISIBLE, m.findViewById(R.id.edit_mode).getVisibility());
    // In read-only mode the name field shows the PZN and the first dose field the morning dose.
    assertEquals("230272", ((TextView) m.findViewById(R.id.nameField)).getText().toString());
    assertEquals("1", ((TextView) m.findViewById(R.id.firstPart)).getText().toString());
    // This menu item switches the editor to editing and enables the note.
    shadowOf(m).clickMenuItem(R.id.action_justed);
    assertTrue(m.findViewById(R.id.note).isEnabled());
    type(m, R.id.note, "zum Essen");
    m.findViewById(R.id.editMedicationWindow).performClick();
    // The note is stored as the entry's hint.
    assertEquals("zum Essen", db.getMedication(next.getLongExtra("current_med", -1)).getHint());
  }

  /** Swipes the row left until its buttons stay open, then taps the right-most button. */
  static void swipeAndTapFirstButton(RecyclerView rows, int position) {
    // The row's vertical center is the y of every event, so all touches stay on the same row.
    View row = rows.findViewHolderForAdapterPosition(position).itemView;
    float w = rows.getWidth(), y = row.getTop() + row.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
    // Ten move steps of 3% of the width at 20 ms intervals drag the finger 30% left, and the up
    // event follows at 250 ms. For a width of 1080 the finger goes from 1070 to 746.
    for (int i = 1; i <= 11; i++) {
      if (i <= 10) rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w - 10 - w * 0.3f * i / 10, y, 0));
      else rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, w - 10 - w * 0.3f, y, 0));
      // The list is drawn into an off-screen bitmap after each event so that swipe handling done
      // while drawing runs as on a device.
      rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
    }
    // Letting 400 ms pass lets the row settle open before the tap.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    t = SystemClock.uptimeMillis();
    // The tap lands in the right-most twelfth of the width, where the first button of the opened
    // row sits; for a width of 1080 that is x = 990.
    rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - w / 12, y, 0));
    rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w - w / 12, y, 0));
    idle();
  }

  @Test
  public void swipedRowIsDeletedAfterConfirming() {
    DisplayMedsActivity a = open();
    swipeAndTapFirstButton(list(a), titles(db.getActiveMeds(planId)).indexOf("Cardiotest 5 mg Tabletten"));
    // Confirming the dialog deletes the row, shows message_item_deleted and shrinks the list by
    // one.
    press(alert(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(titles(db.getActiveMeds(planId)).contains("Cardiotest 5 mg Tabletten"));
    assertEquals(app.getString(R.string.message_item_deleted), ShadowToast.getTextOfLatestToast());
    assertEquals(db.getActiveMeds(planId).size(), list(a).getAdapter().getItemCount());
  }

  @Test
  public void archivedRowUnlocksIntoAnEditableCopy() {
    // For an archived plan the swipe button does not edit in place. The first dialog's neutral
    // button and then the positive one lead to PlanAendern for a new, unarchived copy that holds
    // the medications.
    db.setPlanArchived(planId, true);
    DisplayMedsActivity a = open();
    swipeAndTapFirstButton(list(a), titles(db.getActiveMeds(planId)).indexOf("Cardiotest 5 mg Tabletten"));
    press(alert(), DialogInterface.BUTTON_NEUTRAL);
    press(alert(), DialogInterface.BUTTON_POSITIVE);
    PlanAendern p = follow(a, PlanAendern.class, 3);
    long copy = p.getIntent().getLongExtra("current_plan", -1);
    assertNotEquals(planId, copy);
    assertFalse(db.getPlan(copy).isArchived());
    assertTrue(titles(db.getActiveMeds(copy)).contains("Cardiotest 5 mg Tabletten"));
    assertTrue(p.findViewById(R.id.create_plan_title).isEnabled());
  }

  @Test
  public void changedDrugNameAsksFirstAndCanBeKept() {
    // The editor is opened by the entry's id alone, as an edit of that stored entry.
    long id = db.getActiveMeds(planId).stream().filter(e -> "Cardiotest 5 mg Tabletten".equals(e.getDrugName())).findFirst().get().getEntryId();
    MedikationAendern m = Robolectric.buildActivity(MedikationAendern.class,
        new Intent(app, MedikationAendern.class).putExtra("current_med", id)).setup().visible().get();
    type(m, R.id.searchMedication, "Cardiotest forte");
    type(m, R.id.note, "abends");
    // A changed drug name makes the editor ask first; the negative answer keeps the old name but
    // still saves the note.
    m.findViewById(R.id.editMedicationWindow).performClick();
    press(alert(), DialogInterface.BUTTON_NEGATIVE);
    assertEquals("Cardiotest 5 mg Tabletten", db.getMedication(id).getDrugName());
    assertEquals("abends", db.getMedication(id).getHint());
  }

  @Test
  public void mixingDosesAndDosageTextIsGuarded() {
    MedikationAendern m = Robolectric.buildActivity(MedikationAendern.class,
        new Intent(app, MedikationAendern.class).putExtra("plan_id", planId).putExtra("section", "")).setup().visible().get();
    type(m, R.id.amount, "nach Plan");
    // Moving focus to a dose field while dosage text is present raises a question; the positive
    // answer clears the text and nothing is stored with it.
    m.findViewById(R.id.firstPart).requestFocus();
    press(alert(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("", ((TextView) m.findViewById(R.id.amount)).getText().toString());
    assertTrue(db.getMedsForPlan(planId).stream().noneMatch(e -> "nach Plan".equals(e.getDosageText())));
  }

  @Test
  public void reorderModeMovesSectionsAndRenumbers() throws Exception {
    // Two named sections with one entry each and a second untitled entry, so both rows and
    // sections can be moved.
    add("{type:'M',drugName:'Alpha-Mittel',sectionTitle:'Alpha'}");
    add("{type:'M',drugName:'Beta-Mittel',sectionTitle:'Beta'}");
    add("{type:'M',drugName:'Zweitmittel'}");
    DisplayMedsActivity a = open();
    shadowOf(a).clickMenuItem(R.id.action_reorder);
    RecyclerView rows = list(a);
    List<String> before = titles(db.getActiveMeds(planId));
    // A row dragged by its handle above the row before it in its section.
    int second = before.indexOf("Zweitmittel");
    // The test assumes the second untitled entry sits right after the first one.
    assertEquals(second - 1, before.indexOf("Cardiotest 5 mg Tabletten"));
    View moved = rows.findViewHolderForAdapterPosition(second).itemView;
    // The row is dragged by its handle over the distance between its top and the top of the row
    // above; the drag is stored at once.
    MainScreensTest.drag(rows, moved.findViewById(R.id.left_icon), rows.findViewHolderForAdapterPosition(second - 1).itemView.getTop() - moved.getTop());
    before = titles(db.getActiveMeds(planId));
    assertEquals(before.indexOf("Cardiotest 5 mg Tabletten") - 1, before.indexOf("Zweitmittel"));
    // Which named section comes later depends on where the helper placed them, so it is worked out
    // instead of assumed.
    String later = before.indexOf("#Beta") > before.indexOf("#Alpha") ? "#Beta" : "#Alpha";
    String earlier = later.equals("#Beta") ? "#Alpha" : "#Beta";
    View header = MainScreensTest.row(list(a), before.indexOf(later));
    // In reorder mode a section header shows its drag area and a move-up icon.
    assertEquals(View.VISIBLE, header.findViewById(R.id.drag_layout).getVisibility());
    assertEquals(View.VISIBLE, header.findViewById(R.id.move_up_icon).getVisibility());
    header.findViewById(R.id.move_up_icon).performClick();
    idle();
    List<String> after = titles(db.getActiveMeds(planId));
    // Moving the later section up puts it ahead of the other one.
    assertTrue(after.indexOf(later) < after.indexOf(earlier));
    // Leaving reorder mode renumbers: non-header rows must hold positions 0, 1, 2 across the whole
    // plan, since n is never reset per section.
    shadowOf(a).clickMenuItem(R.id.action_reorder);
    List<MedicationEntry> meds = db.getActiveMeds(planId);
    for (int i = 0, n = 0; i < meds.size(); i++)
      if (!meds.get(i).isSectionHeader()) assertEquals(n++, meds.get(i).getPosition());
  }

  @Test
  public void listRebuildsKeepOneSwipeDecoration() {
    DisplayMedsActivity a = open();
    shadowOf(a).clickMenuItem(R.id.action_reorder);
    // Turning reorder mode on and off rebuilds the list twice; the count below must not grow with
    // each rebuild.
    shadowOf(a).clickMenuItem(R.id.action_reorder);
    // The divider, the current mode's decoration and the touch helper.
    assertEquals(3, list(a).getItemDecorationCount());
  }

  @Test
  public void planHeaderEditorRenamesThePlan() {
    DisplayMedsActivity a = open();
    // The header's change view opens the plan editor read-only with request code 3; the edit menu
    // item unlocks it.
    a.findViewById(R.id.plan_changeView).performClick();
    PlanAendern p = follow(a, PlanAendern.class, 3);
    assertFalse(p.findViewById(R.id.create_plan_title).isEnabled());
    shadowOf(p).clickMenuItem(R.id.menu_item_edit);
    assertTrue(p.findViewById(R.id.create_plan_title).isEnabled());
    type(p, R.id.medication_plan_name, "Neuer Titel");
    p.findViewById(R.id.button_save).performClick();
    p.findViewById(R.id.button_back).performClick();
    // Save then back returns the same plan id, since this edits the plan in place.
    assertEquals(planId, shadowOf(p).getResultIntent().getLongExtra("result_plan_id", -1));
    // Feeding the result back makes the screen reload and show the new title.
    shadowOf(a).receiveResult(p.getIntent(), Activity.RESULT_OK, shadowOf(p).getResultIntent());
    idle();
    assertEquals("Neuer Titel", ((TextView) a.findViewById(R.id.plan_titleView)).getText().toString());
  }

  @Test
  public void archivedPlanHeaderEditorStaysReadOnly() {
    db.setPlanArchived(planId, true);
    DisplayMedsActivity a = open();
    a.findViewById(R.id.plan_changeView).performClick();
    PlanAendern p = follow(a, PlanAendern.class, 3);
    // For an archived plan the edit item shows an alert instead of unlocking, and the save and
    // back buttons stay hidden.
    shadowOf(p).clickMenuItem(R.id.menu_item_edit);
    assertTrue(alert().isShowing());
    assertFalse(p.findViewById(R.id.medication_plan_name).isEnabled());
    assertEquals(View.GONE, p.findViewById(R.id.action_buttons_edit).getVisibility());
  }

  @Test
  public void planCopyLeftUnsavedIsDeleted() {
    DisplayMedsActivity a = open();
    int plans = db.getActivePlans(AppPreferences.getInstance(app).getCurrentProfile()).size();
    // The copy is created when the dialog is confirmed and opened in PlanAendern, which also
    // receives the original's id as plan_id_to_reactivate.
    shadowOf(a).clickMenuItem(R.id.action_create_plan_copy);
    press(alert(), DialogInterface.BUTTON_POSITIVE);
    PlanAendern p = follow(a, PlanAendern.class, 3);
    assertEquals(planId, p.getIntent().getLongExtra("plan_id_to_reactivate", -1));
    assertTrue(((TextView) p.findViewById(R.id.medication_plan_name)).getText().toString().contains("Kopie"));
    // Going back without saving returns the original plan's id, deletes the copy and leaves the
    // number of active plans as it was.
    p.findViewById(R.id.button_back).performClick();
    assertEquals(planId, shadowOf(p).getResultIntent().getLongExtra("result_plan_id", -1));
    assertNull(db.getPlan(p.getIntent().getLongExtra("current_plan", -1)));
    assertEquals(plans, db.getActivePlans(AppPreferences.getInstance(app).getCurrentProfile()).size());
  }

  @Test
  public void archivedPlanIsRevived() {
    db.setPlanArchived(planId, true);
    DisplayMedsActivity a = open();
    // Only an archived plan shows the archive icon in the header.
    assertEquals(View.VISIBLE, a.findViewById(R.id.plan_iconView).getVisibility());
    shadowOf(a).clickMenuItem(R.id.action_revive_plan);
    // Reviving unarchives the plan and sets a result asking the caller to switch to the active
    // tab.
    assertFalse(db.getPlan(planId).isArchived());
    assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("switch_to_active_tab", false));
  }

  @Test
  public void menuOpensPrintAndReorderScreens() {
    DisplayMedsActivity a = open();
    // The print screen gets the plan id as a long under planId, while the sort screen gets it
    // under plan_id.
    shadowOf(a).clickMenuItem(R.id.action_show_datamatrix);
    Intent print = shadowOf(a).getNextStartedActivity();
    assertEquals(ShowDatamatrix.class.getName(), print.getComponent().getClassName());
    assertEquals(planId, print.getLongExtra("planId", -1));
    shadowOf(a).clickMenuItem(R.id.action_sort_list);
    assertEquals(planId, shadowOf(a).getNextStartedActivity().getLongExtra("plan_id", -1));
  }
}
