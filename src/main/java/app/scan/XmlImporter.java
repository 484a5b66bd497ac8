/*
 * Imports a medication plan given as XML bytes, optionally encrypted with a password. importData
 * reads the bytes as UTF-8 text and imports it directly when it parses as XML. Otherwise it asks
 * for a password, decrypts the bytes and then imports. importXml walks the document once, mapping
 * P to patient data, A to creator data, M to medication entries and B to free-text observation
 * entries. It then stores the plan and its entries and passes the stored plan to the callback. On
 * the password path, failures end in a toast and a null result.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import app.model.Gender;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;

import app.util.AesCipher;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.XmlAttributeReader;

import app.crypto.CryptoException;

import app.info.TrackInfo;

import app.callback.ApiCallback;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlImporter implements ImportHandler {

	/**
	 * Created lazily by getInstance and shared afterwards.
	 */
	private static XmlImporter instance;

	/**
	 * Fills only the creator fields of a temporary plan; importXml copies them onto the real plan
	 * after the whole document is read.
	 */
	private MedicationPlan readCreator(XmlAttributeReader xpp) {
		MedicationPlan result = new MedicationPlan();
		result.setCreatorName(xpp.getAttribute("n"));
		result.setCreatorPLZ(xpp.getAttribute("plz"));
		result.setCreatorTown(xpp.getAttribute("o"));
		result.setCreatorStreet(xpp.getAttribute("s"));
		result.setCreatorPhone(xpp.getAttribute("tel"));
		result.setCreatorMail(xpp.getAttribute("m"));
		result.setDateUpdated(xpp.getAttribute("d"));

		return result;
	}

	/**
	 * B elements become hidden entries of type X in the patient-observation section, holding only
	 * the t attribute as free text.
	 */
	private MedicationEntry readBasicEntry(XmlAttributeReader xpp) {
		MedicationEntry entry = new MedicationEntry();

		entry.setVisible(false);
		entry.setType("X");
		entry.setSectionTitle(new MedicationCategory.PatientObservationCategory().getName());
		entry.setFreeText(xpp.getAttribute("t"));

		return entry;
	}

	public static XmlImporter getInstance() {
		if(instance == null) {
			instance = new XmlImporter();
		}

		return instance;
	}

	private MedicationEntry readMedication(XmlAttributeReader xpp) {
		MedicationEntry entry = new MedicationEntry();

		entry.setVisible(false);
		entry.setPzn(xpp.getAttribute("pzn"));

		entry.setDrugName(xpp.getAttribute("am"));
		entry.setUnlocked(true);
		// Values separated by semicolons, with or without a following space, are put on separate
		// lines: for example "A; B;C" becomes the three lines A, B and C.
		entry.setActiveAgent(xpp.getAttribute("w").replaceAll("; ", "\n").replaceAll(";", "\n"));
		entry.setRemoved(true);
		entry.setStrength(xpp.getAttribute("s").replaceAll("; ", "\n").replaceAll(";", "\n"));
		entry.setSynced(true);
		entry.setForm(xpp.getAttribute("df"));
		entry.setArchived(true);
		entry.setMorningDose(xpp.getAttribute("mo"));
		entry.setNoonDose(xpp.getAttribute("mi"));
		entry.setEveningDose(xpp.getAttribute("ab"));
		entry.setNightDose(xpp.getAttribute("na"));

		entry.setUnit(xpp.getAttribute("e"));

		entry.setHint(xpp.getAttribute("h"));

		entry.setReason(xpp.getAttribute("g"));
		entry.setMoreInfo(xpp.getAttribute("bem"));

		String bm = xpp.getAttribute("bm");
		String dm = xpp.getAttribute("dm");

		// bm alone sets section key 411, and dm alone sets an empty key. When both are marked,
		// only a log note is written, and when neither is marked, the section key is left as is.
		if("x".equalsIgnoreCase(bm) && !"x".equalsIgnoreCase(dm)){
			entry.setSectionKey("411"); // Bedarfsmedikation
		}else if(!"x".equalsIgnoreCase(bm) && "x".equalsIgnoreCase(dm)){
			entry.setSectionKey(""); // Dauermedikation
		}else if("x".equalsIgnoreCase(bm) && "x".equalsIgnoreCase(dm)){
			AppLog.debug("Sowohl Bedarfs- als auch Dauermedikation wurde für Medikament \"" + entry.getDrugName() + "\" angekreuzt");
		}

		return entry;
	}

	private MedicationPlan readPatientInfo(XmlAttributeReader xpp) {
		MedicationPlan result = new MedicationPlan();
		result.setAthinaImport(true);

		result.setPatientFirstname(xpp.getAttribute("v"));
		result.setPatientLastname(xpp.getAttribute("n"));
		result.setPatientBirthdate(xpp.getAttribute("g"));

		// The e attribute gets a midnight time appended; if an A element is present, its d
		// attribute later replaces this value.
		result.setDateUpdated(xpp.getAttribute("e") + " 00:00");

		// The x attribute is mapped through Gender.fromString and stored as that gender's code.
		result.setPatientSex(Gender.fromString(xpp.getAttribute("x")).getCode());

		result.setPatientWeight(xpp.getAttribute("ge"));
		result.setPatientHeight(xpp.getAttribute("gr"));
		result.setPatientCreatinine(xpp.getAttribute("kr"));
		result.setPatientAllergies(xpp.getAttribute("al"));
		result.setPatientFreetext(xpp.getAttribute("etc"));

		return result;
	}

	/**
	 * Text counts as XML when the parser reads its first token without throwing; empty text is
	 * rejected before parsing.
	 */
	private boolean isXml(String text) {
		boolean result = false;

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();

			if(text.length() <= 0) {
				return false;
			}

			// Strip a leading byte order mark
			if(text.charAt(0) == '\ufeff') {
				text = text.substring(1);
			}

			xpp.setInput(new StringReader(text));

			xpp.next();
			result = true;
		} catch(XmlPullParserException | IOException e) {
			// not parseable as XML
		}

		return result;
	}

	private void promptForPassword(Activity activity, byte[] data, ApiCallback<MedicationPlan> callback) {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp side padding and 8 dp top padding.
		int padding = AppUtils.dpToPx(activity, 16);
		layout.setPadding(padding, AppUtils.dpToPx(activity, 8), padding, 0);

		final EditText passField = new EditText(activity);
		passField.setHint(R.string.value_PasswordHint);
		passField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

		layout.addView(passField);

		// Cancel only closes the dialog, and in that case the callback is never called.
		builder
		.setTitle(R.string.title_Pass_Enter)
		.setMessage(R.string.message_Pass_Enter)
		.setView(layout)
		.setNegativeButton(R.string.button_Cancel, null)
		.setPositiveButton(
			R.string.button_OK,
			(dialog, which) -> decryptAndImport(passField, data, activity, callback, dialog, which)
		)
		;

		builder.show();
	}

	private void decryptAndImport(
		EditText passField,
		byte[] data,
		Activity context,
		ApiCallback<MedicationPlan> callback,
		DialogInterface dialog,
		int which
	) {
		try {
			// Decryption errors arrive as CryptoException and XML errors from importXml as
			// ImportException; both end in a toast and a null result.
			String text = new AesCipher(passField.getText().toString()).decryptToString(data);

			importXml(context, text, callback);
		} catch(ImportException | CryptoException e) {
			AppLog.printException(e);
			Toast.makeText(context, R.string.error_GenericError, Toast.LENGTH_SHORT).show();
			if(callback != null) {
				callback.onResult(null);
			}
		}
	}

	@Override
	public void importData(Activity activity, byte[] data, ApiCallback<MedicationPlan> callback) {
		// The bytes are decoded as UTF-8 only to test for XML; the original bytes go to decryption
		// when the test fails.
		String text = new String(data, StandardCharsets.UTF_8);

		if(isXml(text)) {
			importXml(activity, text, callback);
		} else {
			promptForPassword(activity, data, callback);
		}
	}

	@Override
	public boolean canHandle(byte[] data) {
		// Accepts any data; importData makes the choice between plain and encrypted input.
		return true;
	}

	public void importXml(Context context, String xml, ApiCallback<MedicationPlan> callback) {
		try {
			XmlAttributeReader xpp = new XmlAttributeReader(XmlPullParserFactory.newInstance().newPullParser());

			xpp.setInput(new StringReader(xml));

			// Starts empty so a document without P still yields a plan; a later P element replaces
			// it wholesale, and for repeated P or A elements the last one wins.
			MedicationPlan plan = new MedicationPlan();
			MedicationPlan creator = null;
			List<MedicationEntry> meds = new ArrayList<>();

			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if(xpp.getTagName().equals("P")) {
						plan = readPatientInfo(xpp);
					} else if(xpp.getTagName().equals("A")) {
						creator = readCreator(xpp);
					} else if(xpp.getTagName().equals("M")) {
						meds.add(readMedication(xpp));
					} else if(xpp.getTagName().equals("B")) {
						meds.add(readBasicEntry(xpp));
					}
				}

				eventType = xpp.next();
			}

			// Creator fields are copied only after the loop because readPatientInfo builds a new
			// plan, which would drop creator data read from an earlier A element.
			if(creator != null) {
				plan.setCreatorName(creator.getCreatorName());
				plan.setCreatorPLZ(creator.getCreatorPLZ());
				plan.setCreatorTown(creator.getCreatorTown());
				plan.setCreatorStreet(creator.getCreatorStreet());
				plan.setCreatorPhone(creator.getCreatorPhone());
				plan.setCreatorMail(creator.getCreatorMail());
				plan.setDateUpdated(creator.getDateUpdated());
			}

			// Stored pharmacy details, if any, are applied, and the plan is then marked as not
			// locally modified.
			TrackInfo pharmacy = AppPreferences.getInstance(context).loadPharmacyInfo();
			if(pharmacy != null) {
				plan.applyPharmacy(pharmacy, true);
			}
			plan.setLocallyModified(false);

			MedicationDbHelper db = MedicationDbHelper.getInstance(context);

			// Entries are tied to the plan through its new id, so they must be inserted after the
			// plan.
			final long id = db.insertPlan(plan);
			for(MedicationEntry entry : meds) {
				entry.setPlanId(id);
				db.insertMedication(entry, false);
			}

			// The callback gets the plan as read back from the database, not the in-memory object.
			callback.onResult(db.getPlan(id));
		} catch(XmlPullParserException e) {
			// Only parser errors are wrapped in ImportException.
			throw new ImportException(e);
		}
	}
}
