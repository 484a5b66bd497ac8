/*
 * Feeds both XML plan formats to their importers. PlanXmlImporter parses and stores the BMP page
 * of a scanned code, and XmlImporter reads ATHINA text or bytes, asking for a password when the
 * bytes are encrypted. Stored results are read back through ScanJobsTest's database and dialog
 * helpers. The BMP test closes a loop: it parses, stores, rebuilds a page with buildXmlList,
 * parses again and compares the entries field by field. Bad input must surface as ImportException
 * without the callback ever running.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cynorex.papp.R;
import com.cynorex.papp.SandboxState;

import app.model.Gender;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.util.AesCipher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading plan files: the BMP XML of a scanned code (both ways) and the ATHINA XML, plain or encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanImportTest {
	/**
	 * One BMP page that covers patient, author and observations, plus every entry kind in one
	 * section: a drug by PZN, a drug by name with two agent elements, a recipe R and a note X.
	 */
	static final String BMP = "<MP v=\"026\" U=\"AB12\" l=\"de-DE\"><P g=\"Anna\" f=\"Muster\" egk=\"X1\" b=\"19500102\" s=\"W\" t=\"Dr.\" v=\"von\" z=\"Jr.\"/>"
			+ "<A lanr=\"1\" idf=\"2\" kik=\"3\" n=\"Praxis\" s=\"Weg 1\" z=\"12345\" c=\"Ort\" p=\"0301\" e=\"a@b.de\" t=\"2020-05-06T07:08:09\"/>"
			+ "<O ai=\"Nüsse\" p=\"1\" w=\"60\" h=\"170\" c=\"1.1\" x=\"frei~text\"/><S t=\"Kur\"><M p=\"123\" m=\"1\" v=\"1/2\" du=\"1\" i=\"Hinweis\" r=\"Grund\" x=\"mehr\"/>"
			+ "<M a=\"Salbe\" fd=\"Creme\" t=\"dünn\" dud=\"Hub\"><W w=\"A\" s=\"5 mg\"/><W w=\"B\"/></M><R t=\"Rezeptur\" x=\"Info\"/><X t=\"Notiz\"/></S></MP>";

	/**
	 * An ATHINA document with patient, author, one drug with semicolon-separated agents and
	 * strengths, and one B note.
	 */
	static final String ATHINA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MP xmlns=\"http://schema.example/papp/XML_Schema#ATHINA\">\n"
			+ "  <P v=\"Anna\" n=\"Muster\" g=\"02.01.1950\" e=\"06.05.2020\" x=\"w\" ge=\"60\"/>\n"
			+ "  <A n=\"Apotheke\" plz=\"12345\" o=\"Ort\" s=\"Weg 1\" tel=\"0301\" m=\"a@b.de\" d=\"06.05.2020 07:08\"/>\n"
			+ "  <M pzn=\"123\" am=\"Mittel\" w=\"A; B\" s=\"5 mg;10 mg\" df=\"Tabletten\" bm=\"X\" mo=\"1\" e=\"Stück\" g=\"Grund\" bem=\"mehr\"/>\n"
			+ "  <B t=\"Notiz\"/>\n</MP>";

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = SandboxState.reset();
	}

	/**
	 * Joins every compared getter with "|" and appends the four flags, so a single assertEquals
	 * reveals any changed field.
	 */
	private static String fields(MedicationEntry entry) {
		return String.join("|", entry.getType(), entry.getPzn(), entry.getDrugName(), entry.getFormCode(), entry.getForm(), entry.getMorningDose(), entry.getNoonDose(),
				entry.getEveningDose(), entry.getNightDose(), entry.getDosageText(), entry.getUnitCode(), entry.getUnit(), entry.getHint(), entry.getReason(), entry.getMoreInfo(),
				entry.getActiveAgent(), entry.getStrength(), entry.getFreeText(), entry.getSectionTitle())
				+ entry.isUnlocked() + entry.isArchived() + entry.isRemoved() + entry.isSynced();
	}

	private static List<String> fields(List<MedicationEntry> entries) {
		List<String> result = new ArrayList<>();
		for (MedicationEntry entry : entries) {
			result.add(fields(entry));
		}
		return result;
	}

	@Test
	public void bmpXmlIsReadAsTheAppWritesIt() throws Exception {
		PlanXmlImporter.ParsedPlan page = PlanXmlImporter.parse(BMP);
		MedicationPlan plan = page.plan;
		// The year-month-day birthdate comes back in dotted day.month.year form.
		assertEquals("02.01.1950", plan.getPatientBirthdate());
		assertEquals(Gender.FEMALE.getCode(), plan.getPatientSex());
		// The ISO timestamp is cut to minutes and rewritten as day.month.year hour:minute.
		assertEquals("06.05.2020 07:08", plan.getDateUpdated());
		// A tilde in the free text stands for a line break.
		assertEquals("frei\ntext", plan.getPatientFreetext());
		// p on the O element is read as breastfeeding, while pregnancy stays 0.
		assertEquals(1, plan.getPatientBreastfeeding());
		assertEquals(0, plan.getPatientPregnant());
		assertEquals(1, page.count);
		List<MedicationEntry> entries = page.entries;
		assertEquals("M M R X", entries.get(0).getType() + " " + entries.get(1).getType() + " " + entries.get(2).getType() + " " + entries.get(3).getType());
		// a drug by PZN stays a database original; one given by name and agents does not
		assertTrue(entries.get(0).isDefaultState());
		// Agent names from the W children are joined by newlines; the second W has no strength, so
		// the strengths end in an empty line.
		assertEquals("A\nB", entries.get(1).getActiveAgent());
		assertEquals("5 mg\n", entries.get(1).getStrength());
		// The drug given by name is marked unlocked, archived and removed at once.
		assertTrue(entries.get(1).isUnlocked() && entries.get(1).isArchived() && entries.get(1).isRemoved());

		// stored, then written as a page again: the same plan comes back
		MedicationPlan[] stored = new MedicationPlan[1];
		// The callback runs before importPlan returns, since the next line reads its result.
		PlanXmlImporter.getInstance().importPlan(context, BMP, imported -> stored[0] = imported);
		List<MedicationEntry> meds = ScanJobsTest.db().getMedsForPlan(stored[0].getPlanId());
		String written = (String) stored[0].buildXmlList(Collections.singletonList(meds)).get(0);
		PlanXmlImporter.ParsedPlan again = PlanXmlImporter.parse(written);
		// Every compared field survives being stored and written out again.
		assertEquals(fields(entries), fields(again.entries));
		assertEquals("Muster", again.plan.getPatientLastname());
		assertEquals("Jr.", again.plan.getPatientSuffix());
		// The author's kik value comes back as the creator hospital id.
		assertEquals("3", again.plan.getCreatorHospitalId());
		assertEquals("frei\ntext", again.plan.getPatientFreetext());
	}

	@Test
	public void unreadableBmpXmlIsAnImportError() {
		// A wrong root element, a truncated element and empty input must each throw.
		for (String bad : new String[] {"<Plan/>", "<MP><P g=\"A\"", ""}) {
			try {
				// fail() in the callback proves that nothing is imported from bad input.
				PlanXmlImporter.getInstance().importPlan(context, bad, imported -> fail());
				fail(bad);
			} catch (ImportException expected) {
				// reported to the caller
			}
		}
	}

	@Test
	public void athinaXmlIsImportedWithoutPharmacyData() {
		MedicationPlan[] result = new MedicationPlan[1];
		// The callback has already run when importXml returns.
		XmlImporter.getInstance().importXml(context, ATHINA, imported -> result[0] = imported);
		assertEquals("Anna", result[0].getPatientFirstname());
		// The A element's name becomes the plan's creator name, and its d timestamp the update
		// time.
		assertEquals("Apotheke", result[0].getCreatorName());
		assertEquals("06.05.2020 07:08", result[0].getDateUpdated());
		List<MedicationEntry> meds = ScanJobsTest.db().getMedsForPlan(result[0].getPlanId());
		assertEquals(2, meds.size());
		// Stored order is not assumed, so the drug and the note are picked by type.
		MedicationEntry drug = meds.get(0).getType().equals("M") ? meds.get(0) : meds.get(1);
		MedicationEntry note = meds.get(0).getType().equals("M") ? meds.get(1) : meds.get(0);
		// Semicolon-separated agents and strengths become newline-separated, without the space
		// after the semicolon.
		assertEquals("A\nB", drug.getActiveAgent());
		assertEquals("5 mg\n10 mg", drug.getStrength());
		// The drug lands in the as-needed category and the B note in the patient observation
		// category, compared by display name.
		assertEquals(new MedicationCategory.AsNeededCategory().getName(), drug.getSectionTitle());
		assertEquals(new MedicationCategory.PatientObservationCategory().getName(), note.getSectionTitle());

		try {
			// Truncated ATHINA XML also ends in ImportException.
			XmlImporter.getInstance().importXml(context, "<MP><P v=\"A\"", imported -> fail());
			fail();
		} catch (ImportException expected) {
			// reported to the caller
		}
	}

	@Test
	public void encryptedFileAsksForThePassword() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		XmlImporter importer = XmlImporter.getInstance();
		// Any bytes are accepted here, even two that are not XML.
		assertTrue(importer.canHandle(new byte[] {1, 2}));
		byte[] encrypted = new AesCipher("pw").encrypt(ATHINA);
		List<MedicationPlan> results = new ArrayList<>();

		// The wrong password comes first, then the right one; each round shows its own password
		// dialog.
		for (String password : new String[] {"falsch", "pw"}) {
			importer.importData(activity, encrypted, results::add);
			// Idle so the password dialog is showing before it is looked up.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ScanJobsTest.shownDialog();
			EditText field = ScanJobsTest.find(dialog.getWindow().getDecorView(), EditText.class);
			field.setText(password);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idle again so the decrypted result reaches the callback.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, results.size());
		// A wrong password delivers null and shows the generic error toast; the right one delivers
		// the plan.
		assertNull(results.get(0));
		assertEquals(context.getString(R.string.error_GenericError), ShadowToast.getTextOfLatestToast());
		assertEquals("Muster", results.get(1).getPatientLastname());

		// plain XML needs no password
		importer.importData(activity, ATHINA.getBytes(StandardCharsets.UTF_8), results::add);
		// Plain UTF-8 XML is imported without a dialog or idling, so the third result is there at
		// once.
		assertEquals(3, results.size());
		assertFalse(results.get(2).getPatientFirstname().isEmpty());
	}
}
