/*
 * Turns one page of plan XML into a MedicationPlan and its entries, and can store both. parse
 * walks the document once with a pull parser. It fills plan fields from the MP, P, A and O
 * elements and creates one entry per M, R or X element, taking each entry's section from the last
 * S element seen. An M element's W children are collected and merged into its entry at the M end
 * tag. importPlan runs parse, then store, then hands back the plan as re-read from the database.
 */
package app.scan;

import android.content.Context;

import com.cynorex.papp.MedicationDbHelper;

import app.model.Gender;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.util.XmlAttributeReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Imports a plan in the BMP XML form that MedicationPlan.buildXmlList writes (one page of a
 * scanned Data Matrix code).
 */
public class PlanXmlImporter {

	/**
	 * Receives the stored plan as returned by MedicationDbHelper.getPlan.
	 */
	public interface ImportCallback {
		void onImportComplete(MedicationPlan plan);
	}

	/**
	 * One parsed page: the plan, its entries, the plan's U and the page index a of z.
	 */
	public static class ParsedPlan {
		public final MedicationPlan plan = new MedicationPlan();
		public final List<MedicationEntry> entries = new ArrayList<>();
		/**
		 * Empty, and page 1 of 1, unless the MP element carries U, a and z.
		 */
		public String uuid = "";
		public int index = 1;
		public int count = 1;
	}

	private static PlanXmlImporter instance;

	public static PlanXmlImporter getInstance() {
		if (instance == null) {
			instance = new PlanXmlImporter();
		}
		return instance;
	}

	/**
	 * Stores the plan and its entries and calls back on the calling thread with the stored plan.
	 */
	public void importPlan(Context context, String xml, ImportCallback callback) {
		// Only parse errors become ImportException; failures inside store propagate unchanged.
		ParsedPlan page;
		try {
			page = parse(xml);
		} catch (XmlPullParserException | RuntimeException e) {
			throw new ImportException(e);
		}
		MedicationDbHelper db = MedicationDbHelper.getInstance(context);
		long id = store(db, page.plan, page.entries);
		// The plan is read back by id, so the callback sees the stored row rather than the parsed
		// object.
		callback.onImportComplete(db.getPlan(id));
	}

	public static long store(MedicationDbHelper db, MedicationPlan plan, List<MedicationEntry> entries) {
		// The plan row is inserted first because each entry needs its id as planId.
		long id = db.insertPlan(plan);
		for (MedicationEntry entry : entries) {
			entry.setPlanId(id);
			db.insertMedication(entry, false);
		}
		return id;
	}

	/**
	 * Reads one page; the root element must be MP. "~" in values stands for a line break.
	 */
	public static ParsedPlan parse(String xml) throws XmlPullParserException {
		// A leading byte order mark is dropped, so the root element is the first thing the parser
		// reads.
		if (xml.startsWith("\ufeff")) {
			xml = xml.substring(1);
		}
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		XmlAttributeReader xpp = new XmlAttributeReader(parser);
		parser.setInput(new StringReader(xml));

		ParsedPlan result = new ParsedPlan();
		MedicationPlan plan = result.plan;
		String sectionKey = null;
		String sectionTitle = "";
		MedicationEntry medication = null;
		List<String> agents = new ArrayList<>();
		List<String> strengths = new ArrayList<>();
		// Stays true until the first start tag, so the first element is checked to be MP, and a
		// document with no element is rejected after the loop.
		boolean root = true;

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getTagName();
				if (root && !"MP".equals(tag)) {
					throw new XmlPullParserException("not a medication plan: " + tag);
				}
				root = false;
				switch (tag) {
					case "MP":
						result.uuid = get(xpp, "U");
						plan.setUuid(result.uuid);
						plan.setFormatVersion(get(xpp, "v"));
						plan.setLanguage(get(xpp, "l"));
						// Page index and page count default to 1 when missing; the long is cast to
						// int.
						result.index = (int) xpp.getLongAttribute("a", 1);
						result.count = (int) xpp.getLongAttribute("z", 1);
						break;
					case "P":
						plan.setPatientFirstname(get(xpp, "g"));
						plan.setPatientLastname(get(xpp, "f"));
						plan.setExternalId(get(xpp, "egk"));
						String birthdate = get(xpp, "b");
						// An eight-character value is read as yyyyMMdd and rewritten as
						// dd.MM.yyyy; any other length is stored unchanged.
						plan.setPatientBirthdate(birthdate.length() == 8 ? birthdate.substring(6, 8) + "." + birthdate.substring(4, 6) + "." + birthdate.substring(0, 4) : birthdate);
						// Unknown sex text maps to NONE, code 0.
						plan.setPatientSex(Gender.fromString(get(xpp, "s")).getCode());
						plan.setPatientTitle(get(xpp, "t"));
						plan.setPatientPreface(get(xpp, "v"));
						plan.setPatientSuffix(get(xpp, "z"));
						break;
					case "A":
						plan.setCreatorDoctorNumber(get(xpp, "lanr"));
						plan.setCreatorPharmacyId(get(xpp, "idf"));
						plan.setCreatorHospitalId(get(xpp, "kik"));
						plan.setCreatorName(get(xpp, "n"));
						plan.setCreatorStreet(get(xpp, "s"));
						plan.setCreatorPLZ(get(xpp, "z"));
						plan.setCreatorTown(get(xpp, "c"));
						plan.setCreatorPhone(get(xpp, "p"));
						plan.setCreatorMail(get(xpp, "e"));
						// Values shorter than 16 characters are stored unchanged.
						String timestamp = get(xpp, "t");
						// ISO yyyy-MM-ddTHH:mm:ss → dd.MM.yyyy HH:mm
						plan.setDateUpdated(timestamp.length() >= 16 ? timestamp.substring(8, 10) + "." + timestamp.substring(5, 7) + "." + timestamp.substring(0, 4) + " " + timestamp.substring(11, 16) : timestamp);
						break;
					case "O":
						plan.setPatientAllergies(get(xpp, "ai"));
						// Numeric flags, 0 when the attribute is absent.
						plan.setPatientBreastfeeding((int) xpp.getLongAttribute("p", 0));
						plan.setPatientPregnant((int) xpp.getLongAttribute("b", 0));
						plan.setPatientWeight(get(xpp, "w"));
						plan.setPatientHeight(get(xpp, "h"));
						plan.setPatientCreatinine(get(xpp, "c"));
						plan.setPatientFreetext(get(xpp, "x"));
						break;
					case "S":
						// Both values stay in force for every following entry until the next S
						// element.
						sectionKey = get(xpp, "c");
						sectionTitle = get(xpp, "t");
						break;
					case "M":
						// Created and listed at the start tag, so its W children can be attached
						// until the M end tag.
						medication = newEntry(result, "M", sectionKey, sectionTitle);
						medication.setPzn(get(xpp, "p"));
						// A drug name given as text also marks the entry unlocked.
						if (!get(xpp, "a").isEmpty()) {
							medication.setDrugName(get(xpp, "a"));
							medication.setUnlocked(true);
						}
						medication.setFormCode(get(xpp, "f"));
						if (!get(xpp, "fd").isEmpty()) {
							medication.setForm(get(xpp, "fd"));
							// archived is set only when a form text is present, and it is true
							// only when the form code is empty.
							medication.setArchived(get(xpp, "f").isEmpty());
						}
						medication.setMorningDose(get(xpp, "m"));
						medication.setNoonDose(get(xpp, "d"));
						medication.setEveningDose(get(xpp, "v"));
						medication.setNightDose(get(xpp, "h"));
						medication.setDosageText(get(xpp, "t"));
						medication.setUnitCode(get(xpp, "du"));
						medication.setUnit(get(xpp, "dud"));
						medication.setHint(get(xpp, "i"));
						medication.setReason(get(xpp, "r"));
						medication.setMoreInfo(get(xpp, "x"));
						// Cleared here so W elements of an earlier M never carry over.
						agents.clear();
						strengths.clear();
						break;
					case "W":
						// Agent and strength are added as a pair, which keeps both lists the same
						// length.
						agents.add(get(xpp, "w"));
						strengths.add(get(xpp, "s"));
						break;
					case "R":
						MedicationEntry recipe = newEntry(result, "R", sectionKey, sectionTitle);
						recipe.setFreeText(get(xpp, "t"));
						recipe.setMoreInfo(get(xpp, "x"));
						break;
					case "X":
						// X entries hold only free text.
						newEntry(result, "X", sectionKey, sectionTitle).setFreeText(get(xpp, "t"));
						break;
				}
			} else if (eventType == XmlPullParser.END_TAG && "M".equals(xpp.getTagName()) && medication != null) {
				if (!agents.isEmpty()) {
					// Several agents become one newline-separated text, so two W elements for
					// agents A and B give "A\nB", with strengths aligned line by line. Entries
					// with agents are also marked removed and synced.
					medication.setActiveAgent(String.join("\n", agents));
					medication.setStrength(String.join("\n", strengths));
					medication.setRemoved(true);
					medication.setSynced(true);
				}
				medication = null;
			}
			eventType = xpp.next();
		}
		if (root) {
			throw new XmlPullParserException("empty document");
		}
		return result;
	}

	private static MedicationEntry newEntry(ParsedPlan result, String type, String sectionKey, String sectionTitle) {
		MedicationEntry entry = new MedicationEntry();
		entry.setType(type);
		// A non-empty code takes priority and the title stays unset; before any S element the key
		// is null and the empty title is used.
		if (sectionKey != null && !sectionKey.isEmpty()) {
			entry.setSectionKey(sectionKey);
		} else {
			entry.setSectionTitle(sectionTitle);
		}
		result.entries.add(entry);
		return entry;
	}

	private static String get(XmlAttributeReader xpp, String name) {
		// Every attribute read goes through here, so every stored value, including codes and
		// dates, has "~" turned into a newline.
		return xpp.getAttribute(name).replace('~', '\n');
	}
}
