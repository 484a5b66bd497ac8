/*
 * Builds a MedicationPlan from lenient JSON and checks what it produces. This covers paged BMP XML
 * from buildXmlList, the ATHINA document from exportBytes in plain or AES-encrypted form, and JSON
 * round trips of both plan and entry. It also covers the name wrap level and the patient match
 * score. The export test goes through MedicationDbHelper: it inserts the profile, the plan and the
 * medication in that order, so each insert yields the id the next one needs, then reads the plan
 * back before exporting.
 */
package app.model;

import static org.junit.Assert.*;

import android.content.Context;
import app.crypto.CryptoException;
import app.util.AesCipher;
import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.SandboxState;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import app.data.ExtendedJsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A plan's BMP pages, ATHINA document, AES export and JSON. */
@RunWith(RobolectricTestRunner.class)
public class MedicationPlanTest {
  private Context app;
  private MedicationPlan plan;

  @Before
  public void setUp() throws Exception {
    app = SandboxState.reset();
    // ExtendedJsonObject accepts single quotes and unquoted keys; pregnant is 1 and breastfeeding
    // 0, which the BMP and JSON tests rely on.
    plan = MedicationPlan.fromJson(new ExtendedJsonObject("{title:'Plan',patientFirstname:'Erika',patientLastname:'Muster',"
        + "patientBirthdate:'12.08.1964',patientSex:'W',patientPregnant:1,patientBreastfeeding:0,patientWeight:'60',"
        + "creatorName:'Praxis',creatorMail:'praxis@example.org'}"));
  }

  private MedicationEntry entry(String json) throws Exception {
    return MedicationEntry.fromJson(new ExtendedJsonObject(json));
  }

  @Test
  public void bmpPagesAreSingleLinesWithSectionCodes() throws Exception {
    List<MedicationEntry> page1 = Arrays.asList(
        entry("{type:'M',pzn:'1234567',drugName:'Ibu',sectionTitle:'Bedarfsmedikation',hint:'bei\\nSchmerz'}"));
    List<MedicationEntry> page2 = Collections.singletonList(entry("{type:'X',text:'Viel trinken',sectionTitle:'Hinweise'}"));
    // Takes one list of entries per page and returns one XML string per page, in the same order.
    List<?> pages = plan.buildXmlList(Arrays.asList(page1, page2));
    assertEquals(2, pages.size());
    String first = (String) pages.get(0);
    // a is the one-based page number and z the page count, U a 32-digit uppercase hex id, and the
    // birthdate is rewritten as year, month and day without separators.
    assertTrue(first, first.matches("<MP v=\"026\" U=\"[0-9A-F]{32}\" a=\"1\" z=\"2\" l=\"de-DE\"><P g=\"Erika\" f=\"Muster\" b=\"19640812\" s=\"W\"/>.*"));
    // With a PZN only p is written, not the drug name. The as-needed title becomes section code
    // 411, and the hint's newline becomes the reference &#xa;. O carries pregnancy as b and omits
    // breastfeeding when it is 0.
    assertTrue(first, first.endsWith("<O b=\"1\" w=\"60\"/><S c=\"411\"><M p=\"1234567\" i=\"bei&#xa;Schmerz\"/></S></MP>"));
    // Each page must stay a single line, so no raw newline may survive escaping.
    assertFalse(first.contains("\n"));
    String second = (String) pages.get(1);
    // A section title without a code is written as its t attribute.
    assertTrue(second, second.contains("<S t=\"Hinweise\"><X t=\"Viel trinken\"/></S></MP>"));
  }

  @Test
  public void athinaExportIsEncryptedWithThePassword() throws Exception {
    MedicationDbHelper db = MedicationDbHelper.getInstance(app);
    plan.setProfileId(db.insertProfile(Patient.createEmpty()));
    long planId = db.insertPlan(plan);
    MedicationEntry m = entry("{type:'M',drugName:'Ramipril',strength:'5 mg'}");
    m.setPlanId(planId);
    db.insertMedication(m, true);
    MedicationPlan stored = db.getPlan(planId);

    // A null password yields plain UTF-8 XML.
    String plain = new String(stored.exportBytes(app, null), "UTF-8");
    assertTrue(plain, plain.contains("<MP xmlns=\"http://schema.example/papp/XML_Schema#ATHINA\">"));
    assertTrue(plain, plain.contains("<P v=\"Erika\" n=\"Muster\" g=\"12.08.1964\""));
    assertTrue(plain, plain.contains("<M am=\"Ramipril\" s=\"5 mg\" dm=\"X\"/>"));

    byte[] secret = stored.exportBytes(app, "pw");
    // Encrypted output is made of whole 16-byte AES blocks.
    assertEquals(0, secret.length % 16);
    assertTrue(new AesCipher("pw").decryptToString(secret).contains("<M am=\"Ramipril\""));
    try {
      // A wrong password may decrypt to garbage or throw; either way the drug name must not
      // appear.
      assertFalse(new AesCipher("falsch").decryptToString(secret).contains("Ramipril"));
    } catch (CryptoException expected) {
      // a wrong key mostly fails on the padding
    }
  }

  @Test
  public void jsonRoundTripKeepsEveryField() throws Exception {
    MedicationPlan back = MedicationPlan.fromJson(new ExtendedJsonObject(plan.toJson().toString()));
    assertTrue(plan.isContentEqual(back));
    assertEquals(1, back.getPatientPregnant());
    assertEquals(0, back.getPatientBreastfeeding());
    // The sex letter W read from JSON maps to the female gender code.
    assertEquals(Gender.FEMALE.getCode(), back.getPatientSex());

    MedicationEntry med = entry("{type:'M',pzn:'1234567',drugName:'Ibu',sectionTitle:'Bedarfsmedikation',"
        + "dosage:{morning:'1',evening:'1/2'},unit:'Stück',strength:'400 mg',activeAgent:'Ibuprofen'}");
    MedicationEntry medBack = MedicationEntry.fromJson(new ExtendedJsonObject(med.toJson().toString()));
    // Comparing the serialized forms checks every entry field at once, including the nested
    // dosage.
    assertEquals(med.toJson().toString(), medBack.toJson().toString());
    // The as-needed section title is mapped to key 411 when the entry is read.
    assertEquals("411", medBack.getSectionKey());
    assertEquals("1/2", medBack.getEveningDose());
  }

  @Test
  public void wrapLevelStopsAtTheShortestName() {
    plan.setPatientFirstname(new String(new char[50]).replace('\0', 'E'));
    plan.setPatientLastname(new String(new char[50]).replace('\0', 'M'));
    // Two 50-character names give level 3; one short name drops it to 0.
    assertEquals(3, plan.findWrapLevel());
    plan.setPatientFirstname("Erika");
    assertEquals(0, plan.findWrapLevel());
  }

  @Test
  public void patientMatchNeedsTwoOfThreeChecks() {
    // Same first name, last name with two letters swapped, different birthdate.
    Patient p = new Patient("Erika", "Mustre", "", "", "01.01.2000", "", "", "", 2, "", "", "", "", "");
    // The near-miss last name still counts, so two checks pass and the score is positive; an
    // unrelated last name leaves one check and a score of exactly 0.
    assertTrue(plan.computeMatchScore(p) > 0);
    p.setLastName("Schmidt");
    assertEquals(0f, plan.computeMatchScore(p), 0f);
  }
}
