/*
 * Exercises MedicationDbHelper against a freshly reset sandbox database under Robolectric. Every
 * test starts from a stored pharmacy and one stored profile, then drives insert, update, move and
 * delete calls and reads the outcome back through the helper's own queries. The private helpers
 * plan, med, find and names build plans and entries from short JSON literals and look rows up
 * again. names also checks that the active list and the paused list are each numbered 0, 1, 2 in
 * order. The tests cover profile ordering and cascading deletes, archiving and copying plans,
 * where medications land by section, the layout score, and opening a database left at an old
 * schema version.
 */
package com.cynorex.papp;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.info.TrackInfo;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;
import app.util.AppPreferences;
import java.util.ArrayList;
import java.util.List;
import app.data.ExtendedJsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profiles, plans and medications in the database. */
@RunWith(RobolectricTestRunner.class)
public class MedicationDbHelperTest {
  private Context app;
  private MedicationDbHelper db;
  /**
   * Id of the profile made in setUp; plan() attaches every new plan to it, and the upgrade test
   * replaces it after the database is recreated.
   */
  private long profileId;

  @Before
  public void setUp() throws Exception {
    // The sandbox is reset before the helper is fetched, so each test works only with the rows it
    // creates itself.
    app = SandboxState.reset();
    db = MedicationDbHelper.getInstance(app);
    TrackInfo pharmacy = new TrackInfo();
    pharmacy.setName("Apotheke am Markt");
    pharmacy.setEmail("apo@example.org");
    // A pharmacy is stored because copying a plan fills the copy's creator from it, as
    // plansAreListedNewestFirstArchivedAndCopied asserts.
    AppPreferences.getInstance(app).savePharmacyInfo(pharmacy);
    // The constructor is positional: the date in fifth place comes back as the birth date and the
    // 1 as the gender code, as the first test checks.
    profileId = db.insertProfile(new Patient("Max", "Muster", "", "", "01.02.1950", "", "", "", 1, "", "", "", "", ""));
  }

  private long plan(String title) throws Exception {
    // The title is spliced into a single-quoted JSON value, so callers pass plain titles with no
    // quote characters.
    MedicationPlan plan = MedicationPlan.fromJson(new ExtendedJsonObject(
        "{title:'" + title + "',patientFirstname:'Max',patientLastname:'Muster',creatorName:'Praxis'}"));
    // The profile id is set after parsing because the JSON carries only names, not a profile
    // reference.
    plan.setProfileId(profileId);
    return db.insertPlan(plan);
  }

  private MedicationEntry med(long planId, String name, String section, boolean paused) throws Exception {
    // Only type and drug name come from JSON; section, plan and paused state are set below so each
    // test can vary them per call.
    MedicationEntry entry = MedicationEntry.fromJson(new ExtendedJsonObject("{type:'M',drugName:'" + name + "'}"));
    entry.setSectionName(section);
    entry.setPlanId(planId);
    entry.setPaused(paused);
    // The entry is read back by the new id, so the caller sees the section title and position the
    // helper assigned, not just the values set above.
    return db.getMedication(db.insertMedication(entry, true));
  }

  private MedicationEntry find(long planId, String name) {
    // Returns the first entry with that drug name, or null if none matches; the tests keep drug
    // names unique within a plan.
    for (MedicationEntry e : db.getMedsForPlan(planId)) if (name.equals(e.getDrugName())) return e;
    return null;
  }

  /**
   * Concatenates the drug names of the entries whose paused flag matches, in the order
   * getMedsForPlan returns them. For example "P1P2Q" means three paused entries in that order.
   */
  private String names(long planId, boolean paused) {
    StringBuilder s = new StringBuilder();
    List<Integer> positions = new ArrayList<>();
    for (MedicationEntry e : db.getMedsForPlan(planId)) {
      if (e.isPaused() != paused) continue;
      s.append(e.getDrugName());
      positions.add(e.getPosition());
    }
    // Each list is numbered on its own: in the example above the paused entries must hold
    // positions 0, 1 and 2 even though active entries also exist.
    for (int i = 0; i < positions.size(); i++) assertEquals("positions of " + s, i, (int) positions.get(i));
    return s.toString();
  }

  @Test
  public void profileIsStoredUpdatedAndDeletedWithItsPlans() throws Exception {
    Patient back = db.getProfile(profileId);
    // The full name joins first and last name with a space.
    assertEquals("Max Muster", back.getFullName());
    assertEquals("01.02.1950", back.getBirthDate());
    assertEquals(1, back.getGenderCode());
    assertEquals("", back.getCity());
    back.setCity("Neustadt");
    back.setPregnant(true);
    db.updateProfile(back);
    assertEquals("Neustadt", db.getProfile(profileId).getCity());
    assertTrue(db.getProfile(profileId).isPregnant());

    long second = db.insertProfile(new Patient("Anna", "Alt", "", "", "", "", "", "", 2, "", "", "", "", ""));
    // getLastProfileId returns the most recently inserted profile here.
    assertEquals(second, db.getLastProfileId());
    assertEquals("Alt", db.getAllProfiles().get(0).getLastName());
    long third = db.insertProfile(Patient.createEmpty());
    long[] ids = {profileId, second, third};
    // Positions 0, 1, 2 are set explicitly first so the move below starts from a known order; the
    // ids are cast because this method takes an int.
    for (int i = 0; i < 3; i++) db.updateProfilePosition((int) ids[i], i);
    // Moving the third profile from position 2 to 0 shifts the other two down by one, giving third
    // at 0, the first profile at 1 and the second at 2.
    db.moveProfile(third, 2, 0);
    assertEquals(third, db.findProfileIdAtPosition(0));
    assertEquals(profileId, db.findProfileIdAtPosition(1));
    assertEquals(second, db.findProfileIdAtPosition(2));

    long planId = plan("P");
    med(planId, "A", "", false);
    // Deleting the profile also removes its plan and that plan's medications. The table is still
    // not empty because the second and third profiles remain.
    assertTrue(db.deleteProfile(profileId));
    assertNull(db.getProfile(profileId));
    assertNull(db.getPlan(planId));
    assertTrue(db.getMedsForPlan(planId).isEmpty());
    assertFalse(db.isProfileTableEmpty());
  }

  @Test
  public void plansAreListedNewestFirstArchivedAndCopied() throws Exception {
    long a = plan("A");
    long b = plan("B");
    // Plan b was inserted after a and is listed first, so active plans come newest first.
    assertEquals(b, db.getActivePlans(profileId).get(0).getPlanId());
    db.setPlanArchived(a, true);
    assertEquals(1, db.getActivePlans(profileId).size());
    assertEquals(a, db.getArchivedPlans(profileId).get(0).getPlanId());

    med(b, "X1", "", false);
    med(b, "X2", "", false);
    // The copy gets the title with " (Kopie)" appended and the pharmacy name as creator. It holds
    // both medications in order with positions 0 and 1, and it is found by the id of the plan it
    // came from.
    long copy = db.duplicatePlan(b, false);
    MedicationPlan copied = db.getPlan(copy);
    assertEquals("B (Kopie)", copied.getTitle());
    assertEquals("Apotheke am Markt", copied.getCreatorName());
    assertEquals("X1X2", names(copy, false));
    assertEquals(copy, db.getPlansByOriginId(b).get(0).getPlanId());

    // Copying the copy continues the numbering to "(Kopie 2)", archives the plan it was copied
    // from and puts the new plan at list position 0.
    long copy2 = db.copyPlan(copy);
    assertEquals("B (Kopie 2)", db.getPlan(copy2).getTitle());
    assertTrue(db.getPlan(copy).isArchived());
    assertEquals(0, db.getPlan(copy2).getListPosition());

    assertTrue(db.deletePlan(copy2));
    List<MedicationPlan> active = db.getActivePlans(profileId);
    // After the delete, the remaining active plans still number their list positions from 0 with
    // no gap.
    for (int i = 0; i < active.size(); i++) assertEquals(i, active.get(i).getListPosition());
  }

  @Test
  public void medicationsKeepTheirSectionsAndPositions() throws Exception {
    long planId = plan("P");
    // Section names are taken from the category classes, so the test follows any renaming there.
    String asNeeded = new MedicationCategory.AsNeededCategory().getName();
    med(planId, "A", "", false);
    med(planId, "O", new MedicationCategory.ObservationCategory().getName(), false);
    // A new section goes where the layout score is best: after the untitled one, before observations.
    MedicationEntry b = med(planId, "B", asNeeded, false);
    med(planId, "C", "", false);
    // C is inserted last but lands in the untitled section right after A, ahead of the as-needed
    // section that holds B.
    assertEquals("ACBO", names(planId, false));
    assertEquals(asNeeded, b.getSectionTitle());

    // Paused entries get their own list; inserting one shifts only that list.
    med(planId, "P1", "", true);
    med(planId, "Q", asNeeded, true);
    med(planId, "P2", "", true);
    assertEquals("ACBO", names(planId, false));
    // In the paused list Q goes after P1 and P2 because its as-needed section follows the untitled
    // one, just as in the active list.
    assertEquals("P1P2Q", names(planId, true));

    // Changing the section moves the entry into the other section of the same list.
    MedicationEntry c = find(planId, "C");
    c.setSectionName(asNeeded);
    // C moves from the untitled section to the end of the as-needed section, giving "ABCO", while
    // the paused list stays untouched.
    db.updateMedicationDetails(c, false, false);
    assertEquals("ABCO", names(planId, false));
    assertEquals("P1P2Q", names(planId, true));

    // Pausing A takes it out of the active list, which is renumbered to "BCO", and appends it to
    // the untitled section of the paused list, giving "P1P2AQ".
    db.pauseMedication(find(planId, "A"));
    assertEquals("BCO", names(planId, false));
    assertEquals("P1P2AQ", names(planId, true));
    db.deleteMedication(find(planId, "P1"));
    assertEquals("P2AQ", names(planId, true));

    // None of the stored entries is in the actuality notice section, yet the printable list ends
    // with one.
    List<MedicationEntry> printable = db.getPrintableMeds(planId);
    assertEquals(new MedicationCategory.ActualityNoticeCategory().getName(),
        printable.get(printable.size() - 1).getSectionTitle());
  }

  @Test
  public void databaseOfAnOldVersionIsRebuiltOnUpgrade() throws Exception {
    // The helper is closed before the file is deleted so that no open handle keeps the old
    // database in use.
    db.close();
    app.deleteDatabase("database");
    SQLiteDatabase old = app.openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
    // The old schema has only a bare profile table with two name columns, at version 4, so the
    // next open must upgrade it.
    old.execSQL("CREATE TABLE profile_table(_id INTEGER PRIMARY KEY, vorname TEXT, name TEXT)");
    old.setVersion(4);
    old.close();
    db = MedicationDbHelper.getInstance(SandboxState.reset());
    assertTrue(db.isProfileTableEmpty());
    profileId = db.insertProfile(Patient.createEmpty());
    med(plan("P"), "A", "", false);
    // Inserting a profile, plan and medication succeeds after the upgrade, and a new plan starts
    // out unarchived.
    assertFalse(db.getActivePlans(profileId).get(0).isArchived());
  }

  @Test
  public void layoutScoreKeepsTheUntitledSectionFirstAndTheNoticeLast() throws Exception {
    List<MedicationEntry> good = new ArrayList<>();
    // Four one-line free-text entries in the order untitled, as-needed, observations, actuality
    // notice; this order scores 0 or more.
    for (String section : new String[] {"", "Bedarfsmedikation", "Beobachtungen", "Aktualitätshinweis"}) {
      good.add(MedicationEntry.createFreeTextEntry("t", section, 1));
    }
    assertTrue(db.scoreList(good) >= 0);
    List<MedicationEntry> noticeFirst = new ArrayList<>(good);
    // Moving the notice entry from index 3 to the front must score below 0.
    noticeFirst.add(0, noticeFirst.remove(3));
    assertTrue(db.scoreList(noticeFirst) < 0);
    List<MedicationEntry> untitledSecond = new ArrayList<>(good);
    // Swapping the untitled entry into second place must also score below 0.
    untitledSecond.add(1, untitledSecond.remove(0));
    assertTrue(db.scoreList(untitledSecond) < 0);
  }
}
