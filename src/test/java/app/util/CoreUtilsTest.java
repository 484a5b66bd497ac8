/*
 * Unit checks for the code and name tables in PharmaCatalog and MedicationCategory, section
 * grouping in GroupingUtils, AesCipher round trips on bytes and streams, and small text helpers.
 * They also cover a canvas helper and Patient JSON and validation. Each test builds its own
 * values; only the marker replacement uses the Robolectric application.
 */
package app.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.error.FormattedException;
import app.graphics.CanvasCompat;
import app.model.Gender;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationGroup;
import app.model.Patient;
import com.cynorex.papp.MedicationDbHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import app.data.ExtendedJsonObject;
import model.DosageUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Catalog, grouping, cipher and the small text rules the core types rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {
  /**
   * The marker string that the truncation and replacement helpers search for, used as it stands.
   */
  private static final String MARKER = "db2d771a-fec3-41b8-873e-20f52a0a2cd2";

  @Test
  public void catalogLooksUpSectionsFormsAndUnits() {
    // Section codes and names map both ways; "411" and "Bedarfsmedikation" belong together.
    assertEquals("Bedarfsmedikation", PharmaCatalog.getCategoryName("411"));
    assertEquals("417", PharmaCatalog.getCategoryCode("Fertigspritze"));
    assertEquals("Tabletten", PharmaCatalog.findForm("TAB").getDescription());
    assertEquals("ml", PharmaCatalog.findUnit("s").getName());
    // Units must come sorted by a non-decreasing sort index. Because the check starts at 0, a
    // negative first index would also fail.
    int last = 0;
    for (DosageUnit unit : PharmaCatalog.getUnits()) {
      assertTrue(unit.getSortIndex() >= last);
      last = unit.getSortIndex();
    }
    // Every enum constant's name must match the catalog's name for its code.
    for (MedicationCategory category : MedicationCategory.values()) {
      assertEquals(category.getName(), PharmaCatalog.getCategoryName(category.getCode()));
    }
    // An unknown name still gives a category that carries that name.
    assertEquals("Eigene Überschrift", MedicationCategory.fromName("Eigene Überschrift").getName());
    assertEquals("411", MedicationCategory.fromName("Bedarfsmedikation").getCode());

    MedicationEntry entry = new MedicationEntry();
    // The permanent section has an empty title, while a named section keeps its name and resolves
    // to its code.
    entry.setSectionName(new MedicationCategory.PermanentCategory().getName());
    assertEquals("", entry.getSectionTitle());
    entry.setSectionName("Fertigspritze");
    assertEquals("417", entry.getSectionKey());
    assertEquals("Fertigspritze", entry.getSectionTitle());
  }

  @Test
  public void groupingMergesOnlyConsecutiveSections() {
    // Four free-text entries with sections "", "", "Bedarfsmedikation", "" plus a header inserted
    // at index 2. The groups are two "" entries, the one Bedarfsmedikation entry, and the trailing
    // "" entry. So there are 3 groups, the last "" is not merged with the first, and flattening
    // yields 4 entries without the header.
    List<MedicationEntry> entries = new ArrayList<>();
    for (String section : new String[] {"", "", "Bedarfsmedikation", ""}) {
      entries.add(MedicationEntry.createFreeTextEntry("t", section, 1));
    }
    entries.add(2, MedicationEntry.createSectionHeader("Bedarfsmedikation", 1));
    List<MedicationGroup> groups = GroupingUtils.groupByKey(entries);
    assertEquals(3, groups.size());
    assertEquals(2, groups.get(0).getEntries().size());
    assertEquals(1, groups.get(1).getEntries().size());
    assertEquals(1, GroupingUtils.indexOfGroup(groups, "Bedarfsmedikation"));
    assertEquals(4, GroupingUtils.flattenGroups(groups).size());
  }

  @Test
  public void cipherRoundTripsBytesAndStreams() throws Exception {
    // A second instance built from the same password decrypts the bytes, so nothing from the first
    // instance is needed.
    AesCipher cipher = new AesCipher("pw");
    byte[] secret = cipher.encrypt("text");
    assertEquals(32, secret.length);
    assertEquals("text", new AesCipher("pw").decryptToString(secret));

    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    // The 29-byte text spans two 16-byte AES blocks. The sink is read only after the try block has
    // closed the encrypting stream.
    try (OutputStream out = cipher.encryptStream(sink)) {
      out.write("a longer text over two blocks".getBytes(StandardCharsets.UTF_8));
    }
    byte[] plain = AppUtils.readBytes(cipher.decryptStream(new ByteArrayInputStream(sink.toByteArray())));
    assertEquals("a longer text over two blocks", new String(plain, StandardCharsets.UTF_8));
  }

  @Test
  public void textHelpersHandleMarkersMessagesAndDates() {
    // truncateAtMarker keeps the text before the marker, so a marker at the start gives "".
    assertEquals("", AppUtils.truncateAtMarker(MARKER + "Gruß"));
    assertEquals("Hallo", AppUtils.truncateAtMarker("Hallo" + MARKER + "Gruß"));
    assertFalse(AppUtils.replaceMarkerWithString(RuntimeEnvironment.getApplication(), "a" + MARKER + "b").contains(MARKER));
    // withArgs fills the {0} placeholder; without it the message keeps the placeholder as written.
    assertEquals("Wert 5 ungültig", new FormattedException("Wert {0} ungültig").withArgs(5).getMessage());
    assertEquals("Wert {0} ungültig", new FormattedException("Wert {0} ungültig").getMessage());
    // Dates come as dd.MM.yyyy, and date-times add a space and HH:mm.
    assertTrue(MedicationDbHelper.currentDate().matches("\\d{2}\\.\\d{2}\\.\\d{4}"));
    assertTrue(MedicationDbHelper.currentDateTime().matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}"));
  }

  @Test
  public void canvasLayerIsSaved() {
    Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    int before = canvas.getSaveCount();
    // saveLayerAlphaCompat returns the save count from before the layer, and the count grows by
    // exactly one.
    assertEquals(before, CanvasCompat.saveLayerAlphaCompat(canvas, 0, 0, 4, 4, 128));
    assertEquals(before + 1, canvas.getSaveCount());
  }

  @Test
  public void patientJsonRoundTripAndValidity() throws Exception {
    // Breastfeeding is set separately so that it is also covered by the JSON round trip.
    Patient p = new Patient("Erika", "Muster", "0123", "e@example.org", "12.08.1964", "Weg 1", "12345", "Stadt",
        Gender.FEMALE.getCode(), "170", "60", "Nüsse", "1,1", "");
    p.setBreastfeeding(true);
    Patient back = Patient.fromJson(new ExtendedJsonObject(p.toJson().toString()));
    // Comparing the two JSON strings covers every field at once.
    assertEquals(p.toJson().toString(), back.toJson().toString());
    assertEquals(Gender.FEMALE.getCode(), back.getGenderCode());
    assertTrue(back.isValid());
    // A creatinine of "1,1" passes but "12" fails. Once it is cleared again, an email without an
    // at sign makes the patient invalid.
    back.setCreatinine("12");
    assertFalse(back.isValid());
    back.setCreatinine("");
    back.setEmail("kein-mail");
    assertFalse(back.isValid());
    // Each gender round-trips through its label and its code, and an unknown code such as -1 gives
    // NONE.
    for (Gender g : Gender.values()) {
      assertEquals(g, Gender.fromString(g.getLabel()));
      assertEquals(g, Gender.fromCode(g.getCode()));
    }
    assertEquals(Gender.NONE, Gender.fromCode(-1));
  }
}
