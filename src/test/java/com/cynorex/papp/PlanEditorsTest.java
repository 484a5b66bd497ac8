/*
 * Drives the editor activities through Robolectric: ProfilAendern for patient profiles and, with
 * is_meta_profil, for the pharmacy, PlanAendern for new plans, and the length counter in
 * MedikationAendern. Each test resets the sandbox, stores a pharmacy where the editors need its
 * name or address, and starts the activity with an intent whose extras choose the mode. A cp of -1
 * means a new profile; deactivate opens a stored one read-only until the edit menu item is used.
 * The tests type into views by id, click save and then check the database, AppPreferences or the
 * error markers on the fields.
 */
package com.cynorex.papp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.info.TrackInfo;
import app.model.MedicationPlan;
import app.model.Patient;
import app.util.AppPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The new plan, profile and pharmacy editors and the length counter; their checks. */
@RunWith(RobolectricTestRunner.class)
public class PlanEditorsTest {
  private Context app;
  private MedicationDbHelper db;

  @Before
  public void reset() throws Exception {
    app = SandboxState.reset();
    // Each test gets a helper for the freshly reset context and reads stored rows through it.
    db = MedicationDbHelper.getInstance(app);
  }

  private static <T extends Activity> T start(Class<T> cls, Intent intent) {
    // setup runs the lifecycle up to resume and visible attaches the window, so clicks, focus and
    // menus behave as on screen. Idling the main looper then lets work posted during start finish
    // before the test asserts.
    T a = Robolectric.buildActivity(cls, intent).setup().visible().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  private static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Stores a pharmacy with a full address; the pharmacy editor test checks that street, postal
   * code and city survive a reopen and save.
   */
  private void pharmacy() {
    TrackInfo info = new TrackInfo();
    info.setName("Adler-Apotheke");
    info.setEmail("adler@example.org");
    info.setStreet("Marktplatz 1");
    info.setPostalCode("12345");
    info.setCity("Musterstadt");
    AppPreferences.getInstance(app).savePharmacyInfo(info);
  }

  @Test
  public void firstProfileIsStoredAndBecomesCurrent() {
    pharmacy();
    // A cp of -1 opens the editor for a new profile.
    ProfilAendern p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("cp", -1L));
    type(p, R.id.nameT, "Erika");
    type(p, R.id.surnameT, "Muster");
    type(p, R.id.birthDateT, "01.02.1990");
    // A comma decimal is accepted in this field, whereas 11 is refused in
    // profileWithMissingOrBadFieldsIsNotStored.
    type(p, R.id.ratingt, "1,2");
    p.findViewById(R.id.btn_save).performClick();
    // Saving makes the new profile the current one, so its id is read from AppPreferences.
    long id = AppPreferences.getInstance(app).getCurrentProfile();
    Patient stored = db.getProfile(id);
    assertEquals("Muster", stored.getLastName());
    assertEquals("01.02.1990", stored.getBirthDate());
    assertTrue(p.isFinishing());
    // For the first profile the editor finishes and starts MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

    // Opened again from the Profiles tab, edited and saved: the same row is updated.
    p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("cp", id).putExtra("deactivate", true));
    // With deactivate set the fields stay disabled until the edit menu item is clicked.
    assertFalse(p.findViewById(R.id.surnameT).isEnabled());
    shadowOf(p).clickMenuItem(R.id.action_edit);
    type(p, R.id.surnameT, "Mustermann");
    p.findViewById(R.id.btn_save).performClick();
    assertEquals("Mustermann", db.getProfile(id).getLastName());
    // Still one row, so the second save updated the stored profile rather than inserting another.
    assertEquals(1, db.queryAllProfiles().getCount());
  }

  @Test
  public void firstProfileWithCancelledPhotoPickerLeavesNoEmptyRow() {
    pharmacy();
    ProfilAendern p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("cp", -1L));
    // The photo picker is opened and cancelled twice. The save below must still leave exactly one
    // row, so cancelling must not store an empty profile.
    for (int i = 0; i < 2; i++) {
      p.findViewById(R.id.photoView).performClick();
      ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
          .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
    }
    type(p, R.id.nameT, "Erika");
    type(p, R.id.surnameT, "Muster");
    type(p, R.id.birthDateT, "01.02.1990");
    p.findViewById(R.id.btn_save).performClick();
    assertEquals(1, db.queryAllProfiles().getCount());
    assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void newProfileBesideOthersIsEditedInPlaceAfterSave() {
    pharmacy();
    // With a profile already present, the new one is saved beside it and the editor stays open
    // instead of going to MainActivity.
    db.insertProfile(new Patient("Max", "Alt", "", "", "01.02.1950", "", "", "", 0, "", "", "", "", ""));
    ProfilAendern p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("cp", -1L));
    type(p, R.id.nameT, "Erika");
    type(p, R.id.surnameT, "Muster");
    type(p, R.id.birthDateT, "01.02.1990");
    p.findViewById(R.id.btn_save).performClick();
    // The looper is idled so the menu rebuilt after saving is in place before the edit item is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(p.isFinishing());
    assertTrue(shadowOf(p).getOptionsMenu().findItem(R.id.action_edit).isVisible());
    shadowOf(p).clickMenuItem(R.id.action_edit);
    type(p, R.id.surnameT, "Mustermann");
    p.findViewById(R.id.btn_save).performClick();
    // Two rows, not three: the second save updated the profile just created, which is also the
    // current one.
    assertEquals(2, db.queryAllProfiles().getCount());
    assertEquals("Mustermann", db.getProfile(AppPreferences.getInstance(app).getCurrentProfile()).getLastName());
  }

  @Test
  public void profileWithMissingOrBadFieldsIsNotStored() {
    pharmacy();
    ProfilAendern p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("cp", -1L));
    // No first name, a birth date without leading zeros and a rating of 11: all three fields must
    // be marked and nothing stored.
    type(p, R.id.surnameT, "Muster");
    type(p, R.id.birthDateT, "1.2.1990");
    type(p, R.id.ratingt, "11");
    p.findViewById(R.id.btn_save).performClick();
    assertTrue(db.isProfileTableEmpty());
    assertFalse(p.isFinishing());
    assertNotNull(((TextView) p.findViewById(R.id.nameT)).getError());
    assertNotNull(((TextView) p.findViewById(R.id.birthDateT)).getError());
    assertNotNull(((TextView) p.findViewById(R.id.ratingt)).getError());
  }

  @Test
  public void pharmacyAddressKeepsItsFieldsOnReopenAndSave() {
    pharmacy();
    db.insertProfile(new Patient("Erika", "Muster", "", "", "01.02.1990", "", "", "", 0, "", "", "", "", ""));
    // The pharmacy mode hides the person's name field and fills the address from the stored
    // pharmacy.
    ProfilAendern p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("is_meta_profil", true));
    assertEquals(View.GONE, p.findViewById(R.id.nameT).getVisibility());
    // The view ids do not match their contents: the street shows in cityT and the city in stateT.
    // The test pins this mapping so a layout change shows up here.
    assertEquals("Marktplatz 1", text(p, R.id.cityT));
    assertEquals("12345", text(p, R.id.zipT));
    assertEquals("Musterstadt", text(p, R.id.stateT));
    type(p, R.id.phoneT, "0123 456");
    p.findViewById(R.id.btn_save).performClick();
    TrackInfo saved = AppPreferences.getInstance(app).loadPharmacyInfo();
    assertEquals("Marktplatz 1", saved.getStreet());
    assertEquals("12345", saved.getPostalCode());
    assertEquals("Musterstadt", saved.getCity());
    // The phone typed here is stored while the untouched address fields keep their values.
    assertEquals("0123 456", saved.getPhone());
  }

  @Test
  public void pharmacyNeedsAValidMail() {
    pharmacy();
    ProfilAendern p = start(ProfilAendern.class, new Intent(app, ProfilAendern.class).putExtra("is_meta_profil", true));
    // A value without an at sign is refused; the error is shown and the stored pharmacy mail stays
    // unchanged.
    type(p, R.id.emailT, "keine-adresse");
    p.findViewById(R.id.btn_save).performClick();
    assertNotNull(((TextView) p.findViewById(R.id.emailT)).getError());
    assertEquals("adler@example.org", AppPreferences.getInstance(app).loadPharmacyInfo().getEmail());
  }

  @Test
  public void newPlanIsFilledFromProfileAndPharmacy() {
    pharmacy();
    long profileId = db.insertProfile(new Patient("Erika", "Muster", "", "", "01.02.1990", "", "", "", 2, "170", "", "", "", ""));
    // With no extras, PlanAendern creates a plan for the current profile, so the profile is made
    // current first.
    AppPreferences.getInstance(app).setCurrentProfile(profileId);
    PlanAendern p = start(PlanAendern.class, new Intent(app, PlanAendern.class));
    // The creator field starts with the pharmacy name, the notation field with the first name and
    // the classification field with the birth date. It stays enabled because this is a new plan.
    assertEquals("Adler-Apotheke", text(p, R.id.create_plan_title));
    assertEquals("Erika", text(p, R.id.create_plan_notation));
    assertEquals("01.02.1990", text(p, R.id.create_plan_classification));
    assertTrue(p.findViewById(R.id.create_plan_title).isEnabled());
    type(p, R.id.medication_plan_name, "Neuer Plan");
    p.findViewById(R.id.button_save).performClick();
    // Save stores the plan; back then returns its id in result_plan_id.
    p.findViewById(R.id.button_back).performClick();
    long planId = shadowOf(p).getResultIntent().getLongExtra("result_plan_id", -1);
    MedicationPlan plan = db.getPlan(planId);
    assertEquals("Neuer Plan", plan.getTitle());
    assertEquals("Muster", plan.getPatientLastname());
    // The patient's last name and sex are copied from the profile, here gender code 2.
    assertEquals(2, plan.getPatientSex());
  }

  @Test
  public void planWithBadCreatinineOrNoCreatorIsNotSaved() {
    pharmacy();
    long profileId = db.insertProfile(new Patient("Erika", "Muster", "", "", "01.02.1990", "", "", "", 0, "", "", "", "", ""));
    AppPreferences.getInstance(app).setCurrentProfile(profileId);
    PlanAendern p = start(PlanAendern.class, new Intent(app, PlanAendern.class));
    // A creatinine of 10,5 is refused, and so is an empty creator; both fields get errors.
    type(p, R.id.create_plan_creatinin, "10,5");
    type(p, R.id.create_plan_title, "");
    p.findViewById(R.id.button_save).performClick();
    assertNotNull(((TextView) p.findViewById(R.id.create_plan_creatinin)).getError());
    assertNotNull(((TextView) p.findViewById(R.id.create_plan_title)).getError());
    assertTrue(db.getActivePlans(profileId).isEmpty());
    // The save and back buttons stay visible, so the editor remains in edit mode after the refused
    // save.
    assertEquals(View.VISIBLE, p.findViewById(R.id.action_buttons_edit).getVisibility());
  }

  @Test
  public void lengthCounterShowsWhileItsFieldHasFocus() throws Exception {
    pharmacy();
    long profileId = db.insertProfile(new Patient("Erika", "Muster", "", "", "01.02.1990", "", "", "", 0, "", "", "", "", ""));
    // The plan is built directly instead of from JSON because only its profile and title matter
    // here.
    MedicationPlan plan = new MedicationPlan();
    plan.setProfileId(profileId);
    plan.setTitle("Plan");
    long planId = db.insertPlan(plan);
    MedikationAendern m = start(MedikationAendern.class, new Intent(app, MedikationAendern.class).putExtra("plan_id", planId));
    // The counter is looked up inside the textView16 block, since the layout can reuse the
    // addOnWordcounter id elsewhere.
    TextView counter = m.findViewById(R.id.textView16).findViewById(R.id.addOnWordcounter);
    // The counter stays hidden until its field has focus.
    assertEquals(View.GONE, counter.getVisibility());
    m.findViewById(R.id.note).requestFocus();
    type(m, R.id.note, "vor dem Essen");
    assertEquals(View.VISIBLE, counter.getVisibility());
    // "vor dem Essen" has 13 characters, and the counter shows them against a limit of 80.
    assertEquals("13/80", counter.getText().toString());
  }
}
