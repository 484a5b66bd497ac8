/*
 * Writes the profiles from getAllProfiles as one XML document, together with their plans,
 * medication entries, message texts, addresses and the pharmacy details, and stores it behind a
 * short header, deflated and optionally encrypted. Import runs the same chain in reverse, parses
 * everything into a ParseResult, resets the database and inserts the rows again. On export,
 * database ids are replaced by export ids drawn from one shared counter. On import, each export id
 * or temporary profile id is paired with the id the database assigns, and all pairs are handed to
 * remapIds at the end. Single plans can also be exported or imported as bare Plan XML.
 */
package app.backup;

import app.info.TrackInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.model.ContactCard;
import app.model.Gender;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AesCipher;
import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BitmapLoader;
import app.util.XmlAttributeReader;

import app.crypto.CryptoException;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import progress.ProgressManager;
import progress.ProgressTask;

import common.Pair2;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BackupManager {
    /**
     * Fixed separator that joins a message text and its closing in one stored string;
     * writeRezeptbestellungNachricht splits on it to write the two parts as separate attributes.
     */
    static final String MESSAGE_SEPARATOR = "db2d771a-fec3-41b8-873e-20f52a0a2cd2";

    /**
     * Selects which id map mapExportId uses. Each kind has its own map, but all kinds draw their
     * values from the one counter.
     */
    private enum EntityKind {
        PROFILES, PLANS, SALUTATIONS, ADDRESSES, ATH_RECIP_EMAILS, ATH_SALUTATIONS
    }

    private final Context context;
    private final MedicationDbHelper database;

    /**
     * One database-id to export-id map per kind, created on the first id of that kind. Pairs last
     * for the instance's lifetime, so a second export on the same instance would reuse earlier
     * pairs and keep counting upward.
     */
    private final HashMap<EntityKind, HashMap<Long, Long>> idMaps = new HashMap<>();

    /**
     * Old-to-new id pairs gathered by importBackup. It holds export ids of plans, messages,
     * addresses and the other kinds, plus temporary profile ids, each mapped to the id the
     * database assigned. The map is passed whole to remapIds.
     */
    private final HashMap<Long, Long> remappedIds = new HashMap<>();
    /**
     * Shared by all kinds and pre-incremented, so the first export id handed out is 1.
     */
    private long idCounter = 0;

    // Maps database ids to export ids; one counter is shared by all kinds, so export ids are unique across them.
    private long mapExportId(EntityKind entity, long id) {
        // Negative ids stand for no row. They return -1 and use no counter value.
        if (id < 0) return -1;
        // Example: plan 42 gets 1, then salutation 7 gets 2, and plan 42 again returns 1; a plan
        // with id 7 would get 3, because the maps are kept per kind.
        HashMap<Long, Long> map = idMaps.get(entity);

        if (map != null) {
            Long prev = map.get(id);

            if (prev != null) {
                return prev;
            } else {
                // First sighting in an existing map: the counter is advanced and the new value is
                // stored and then returned below.
                idCounter += 1;
                map.put(id, idCounter);
            }
        } else {
            // First id of this kind: the map is created, takes the next counter value and is
            // registered under the kind.
            idCounter += 1;
            map = new HashMap<>();
            map.put(id, idCounter);
            idMaps.put(entity, map);


        }

        // Both new-id branches end here and return the value just assigned.
        return idCounter;
    }

    /**
     * The context is used for strings, preferences, the files directory and dialogs. The database
     * helper comes from its shared instance.
     */
    public BackupManager(Context context) {
        this.context = context;
        this.database = MedicationDbHelper.getInstance(context);
    }

    /**
     * Writes a self-closing element with only the text and the paused flag; parseFreitext reads
     * back the same two attributes.
     */
    private void writeFreitext(MedicationDbHelper db, BufferedWriter writer, MedicationEntry entry) throws IOException {
        writer.write("<Freitext");
        writer.write(AppUtils.attribute("freitext", entry.getFreeText()));
        writer.write(AppUtils.booleanAttribute("pausiert", entry.isPaused()));
        writer.write("/>");
    }

    /**
     * Attribute names match those read by parseMedikament. The isDefaultState flag is written as
     * ifapOriginal and comes back through setLocked.
     */
    private void writeMedikament(MedicationDbHelper db, BufferedWriter writer, MedicationEntry entry) throws IOException {
        writer.write("<Medikament");
        writer.write(AppUtils.attribute("handelsname", entry.getDrugName()));
        writer.write(AppUtils.attribute("pzn", entry.getPzn()));
        writer.write(AppUtils.booleanAttribute("pausiert", entry.isPaused()));
        writer.write(AppUtils.attribute("dosierungFreitext", entry.getDosageText()));
        writer.write(AppUtils.attribute("dosierungMorgens", entry.getMorningDose()));
        writer.write(AppUtils.attribute("dosierungMittags", entry.getNoonDose()));
        writer.write(AppUtils.attribute("dosierungAbends", entry.getEveningDose()));
        writer.write(AppUtils.attribute("dosierungNachts", entry.getNightDose()));
        writer.write(AppUtils.attribute("dosierungForm", entry.getForm()));
        writer.write(AppUtils.attribute("dosierungEinheit", entry.getUnit()));
        writer.write(AppUtils.attribute("hinweise", entry.getHint()));
        writer.write(AppUtils.attribute("zusatzzeile", entry.getMoreInfo()));
        writer.write(AppUtils.attribute("packungsgroesse", entry.getComment()));
        writer.write(AppUtils.attribute("behandlungsgrund", entry.getReason()));
        writer.write(AppUtils.booleanAttribute("ifapOriginal", entry.isDefaultState()));
        writer.write(">");

        // Active agents and strengths are stored as newline-joined lists, and each row becomes one
        // Wirkstoff child. Example: agents "A\n\nC" and strength "10 mg" split into [A, "", C] and
        // ["10 mg"].
        String[] drugs = entry.getActiveAgent().split("\n");
        String[] strengths = entry.getStrength().split("\n");

        // Runs to the longer list, so an agent without a strength, or a strength without an agent,
        // still gets a row.
        for (int i = 0; i < Math.max(drugs.length, strengths.length); i++) {
            // Rows where both sides are missing or blank are dropped. In the example, row 1 has a
            // blank agent and no strength, so it is skipped.
            if ((i >= drugs.length || !AppUtils.isNotBlank(drugs[i])) && (i >= strengths.length || !AppUtils.isNotBlank(strengths[i])))
                continue;

            writer.write("<Wirkstoff");
            // In the example, row 2 writes only name "C", because strengths has one element.
            if (i < drugs.length)
                writer.write(AppUtils.attribute("name", drugs[i]));
            if (i < strengths.length)
                writer.write(AppUtils.attribute("staerke", strengths[i]));
            writer.write("/>");
        }

        writer.write("</Medikament>");
    }

    /**
     * Prescription entries keep only the extra line, the text and the paused flag, which is what
     * parseRezept reads back.
     */
    private void writeRezept(MedicationDbHelper db, BufferedWriter writer, MedicationEntry entry) throws IOException {
        writer.write("<Rezept");
        writer.write(AppUtils.attribute("zusatzzeile", entry.getMoreInfo()));
        writer.write(AppUtils.attribute("freitext", entry.getFreeText()));
        writer.write(AppUtils.booleanAttribute("pausiert", entry.isPaused()));
        writer.write("/>");
    }

    /**
     * Writes the patient data stored on the plan itself, which is separate from the profile's own
     * fields written by writeProfil.
     */
    private void writePatient(MedicationDbHelper db, BufferedWriter writer, MedicationPlan plan) throws IOException {
        writer.write("<Patient");
        writer.write(AppUtils.attribute("vorname", plan.getPatientFirstname()));
        writer.write(AppUtils.attribute("nachname", plan.getPatientLastname()));
        writer.write(AppUtils.attribute("geburtsdatum", plan.getPatientBirthdate()));
        // Converts the stored code to a symbol; parsePatient goes back through Gender.fromString
        // and getCode.
        writer.write(AppUtils.attribute("geschlecht", Gender.fromCode(plan.getPatientSex()).getSymbol()));
        writer.write(AppUtils.attribute("groesse", plan.getPatientHeight()));
        writer.write(AppUtils.attribute("gewicht", plan.getPatientWeight()));
        writer.write(AppUtils.attribute("allergien", plan.getPatientAllergies()));
        // Only a stored 1 writes "true"; any other value passes null. parsePatient turns the
        // boolean it reads back into 1 or 0.
        writer.write(AppUtils.attribute("schwanger", plan.getPatientPregnant() == 1 ? "true" : null));
        writer.write(AppUtils.attribute("stillend", plan.getPatientBreastfeeding() == 1 ? "true" : null));
        writer.write(AppUtils.attribute("kreatinin", plan.getPatientCreatinine()));
        writer.write(AppUtils.attribute("freitext", plan.getPatientFreetext()));
        writer.write(AppUtils.attribute("egk", plan.getExternalId()));
        writer.write(AppUtils.attribute("titel", plan.getPatientTitle()));
        writer.write(AppUtils.attribute("vorsatzwort", plan.getPatientPreface()));
        writer.write(AppUtils.attribute("namenszusatz", plan.getPatientSuffix()));
        writer.write("/>");
    }

    /**
     * Writes the profile's fields as attributes, then nests its plans, message texts, addresses
     * and export entries. parseProfil dispatches on the same child element names.
     */
    private void writeProfil(MedicationDbHelper db, BufferedWriter writer, Patient patient) throws IOException {
        writer.write("<Profil");
        writer.write(AppUtils.attribute("vorname", patient.getFirstName()));
        writer.write(AppUtils.attribute("nachname", patient.getLastName()));
        writer.write(AppUtils.attribute("email", patient.getEmail()));
        writer.write(AppUtils.attribute("geburtsdatum", patient.getBirthDate()));
        writer.write(AppUtils.attribute("tel", patient.getPhone()));
        writer.write(AppUtils.attribute("strasse", patient.getStreet()));
        writer.write(AppUtils.attribute("plz", patient.getPostalCode()));
        writer.write(AppUtils.attribute("ort", patient.getCity()));
        writer.write(AppUtils.attribute("geschlecht", Gender.fromCode(patient.getGenderCode()).getSymbol()));
        writer.write(AppUtils.attribute("groesse", patient.getSize()));
        writer.write(AppUtils.attribute("gewicht", patient.getWeight()));
        writer.write(AppUtils.attribute("allergien", patient.getAllergies()));
        writer.write(AppUtils.attribute("schwanger", patient.isPregnant() ? "true" : null));
        writer.write(AppUtils.attribute("stillend", patient.isBreastfeeding() ? "true" : null));
        writer.write(AppUtils.attribute("kreatinin", patient.getCreatinine()));

        // A blank photo path writes no photo. Otherwise the image is embedded as encoded text, and
        // importBackup turns it back into a file.
        String photoPath = patient.getImagePath();
        if (AppUtils.isNotBlank(photoPath))
            writer.write(AppUtils.attribute("profilFoto", BitmapLoader.encodeImage(photoPath)));

        writer.write(AppUtils.attribute("isDemoProfile", patient.isDemoProfile() ? "true" : null));
        writer.write(">");

        // Plans come first, so their last-used address and message ids are mapped through the
        // ADDRESSES and SALUTATIONS maps before those elements are written. The later elements
        // then receive the same export ids.
        for (MedicationPlan plan : db.getPlansForProfile(patient.getId()))
            writePlan(db, writer, plan);

        for (Pair2<Long, String> salutation : db.getSalutations(patient.getId()))
            writeRezeptbestellungNachricht(db, writer, salutation);

        // getAddresses with false yields the Sender elements and with true the Empfaenger
        // elements; parseProfil maps these names back to the same flag.
        for (ContactCard card : db.getAddresses(false, patient.getId()))
            writeRezeptbestellungPartner(db, writer, false, card);

        for (ContactCard card : db.getAddresses(true, patient.getId()))
            writeRezeptbestellungPartner(db, writer, true, card);

        // Only messages with a non-negative id are written here. writeAthinaMessage skips negative
        // ids as well.
        for (Pair2<Long, String> salutation : db.getAthinaSalutationsForProfile(patient.getId()))
            if (salutation.getFirst() >= 0)
                writeAthinaMessage(db, writer, salutation);

        for (Pair2<Long, String> recipient : db.getRecipMails(patient))
            writeAthinaRecipient(db, writer, recipient);

        writer.write("</Profil>");
    }

    private void writeRezeptbestellungNachricht(MedicationDbHelper db, BufferedWriter writer, Pair2<Long, String> salutation) throws IOException {
        String[] parts;

        writer.write("<RezeptbestellungNachricht");
        // Export id from the SALUTATIONS map. It matches the rezeptLetzteNachrichtID that
        // writePlan wrote for the same database row.
        writer.write(AppUtils.optLongAttribute("id", mapExportId(EntityKind.SALUTATIONS, salutation.getFirst())));

        // A stored message can hold the message text and the closing joined by
        // MESSAGE_SEPARATOR. Without the separator, the whole text becomes "nachricht" and
        // no "grussformel" is written. Text after a second separator is dropped.
        if ((parts = salutation.getSecond().split(MESSAGE_SEPARATOR)).length > 1) {
            // With the separator present, part 0 becomes the message and part 1 the closing.
            writer.write(AppUtils.attribute("nachricht", parts[0]));
            writer.write(AppUtils.attribute("grussformel", parts[1]));
        } else {
            writer.write(AppUtils.attribute("nachricht", salutation.getSecond()));
        }

        writer.write(">");
        writer.write("</RezeptbestellungNachricht>");
    }

    /**
     * Writes the whole document: declaration, root with version 1.0 (which parseDatabase checks),
     * pharmacy, then every profile with its nested data.
     */
    private void writeDatabase(MedicationDbHelper db, BufferedWriter writer) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        writer.write("<Database version=\"1.0\" xmlns=\"http://schema.example/XMLSchema/backup.xsd\">");

        // The pharmacy comes from preferences, not the database, and importBackup saves it back
        // there.
        writeApotheke(writer, AppPreferences.getInstance(context).loadPharmacyInfo());

        for (Patient patient : db.getAllProfiles())
            writeProfil(db, writer, patient);

        writer.write("</Database>");
    }

    /**
     * Returns a bare Plan element with no XML declaration and no Database root. It returns null on
     * an IOException. A fresh BackupManager is used, so export ids start at 1 for every call.
     */
    public static String exportPlanXml(Context context, MedicationPlan plan) {
        // The writer and toString both use the platform default charset, so the encoding and
        // decoding of the text match.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(byteOut));
        // The fresh instance means ids from earlier exports do not affect this one.
        BackupManager backupMgr = new BackupManager(context);

        try {
            MedicationDbHelper db = MedicationDbHelper.getInstance(context);

            backupMgr.writePlan(db, writer, plan);

            // Closing flushes the BufferedWriter into byteOut; without it, toString could return a
            // partial or empty element.
            writer.close();
        } catch (IOException e) {
            return null;
        }

        return byteOut.toString();
    }

    /**
     * Writes the plan's attributes, the Patient and Ausdruckender children, then the entries
     * grouped into Bereich sections.
     */
    private void writePlan(MedicationDbHelper db, BufferedWriter writer, MedicationPlan plan) throws IOException {
        writer.write("<Plan");

        long planID = plan.getPlanId();
        // The plan's own id and its copyOf link share the PLANS map. A plan referenced as a copy
        // source before it is written already has its export id when its turn comes.
        writer.write(AppUtils.optLongAttribute("id", mapExportId(EntityKind.PLANS, planID)));
        writer.write(AppUtils.attribute("titel", plan.getTitle()));
        // getOriginPlanId is passed through the PLANS id map and written as copyOf. parsePlan reads it
        // back with setOriginPlanId.
        writer.write(AppUtils.optLongAttribute("copyOf", mapExportId(EntityKind.PLANS, plan.getOriginPlanId())));
        // The state is written as an int, and parsePlan hands the string back to applyStatusCode.
        writer.write(AppUtils.intAttribute("freischaltungsZustand", plan.getStateCode()));
        // A non-import plan writes an empty value; parsePlan sets the import flag only when the
        // text equals "athina-import".
        writer.write(AppUtils.attribute("creationType", plan.isAthinaImport() ? "athina-import" : ""));
        writer.write(AppUtils.attribute("version", plan.getFormatVersion()));
        writer.write(AppUtils.attribute("sprache", plan.getLanguage()));
        writer.write(AppUtils.attribute("importDetails", plan.getImportDetails()));
        writer.write(AppUtils.booleanAttribute("archiviert", plan.isArchived()));
        writer.write(AppUtils.attribute("datumAktualisierung", plan.getDateUpdated()));
        // Sender and recipient ids both use the ADDRESSES map, the same map
        // writeRezeptbestellungPartner uses for the address elements themselves.
        writer.write(AppUtils.optLongAttribute("rezeptLetzteEmpfaengerID", mapExportId(EntityKind.ADDRESSES, db.getLastRecipId(planID))));
        writer.write(AppUtils.optLongAttribute("rezeptLetzteSenderID", mapExportId(EntityKind.ADDRESSES, db.getLastSenderId(planID))));
        writer.write(AppUtils.optLongAttribute("rezeptLetzteNachrichtID", mapExportId(EntityKind.SALUTATIONS, db.getLastSalId(planID))));

        writer.write(">");

        writePatient(db, writer, plan);
        writeAusdruckender(db, writer, plan);

        List<MedicationEntry> entries = db.getMedsForPlan(planID);

        // A plan without entries gets no Bereich element at all.
        if (!entries.isEmpty()) {
            writer.write("<Bereich");
            String section = entries.get(0).getSectionTitle();
            writer.write(AppUtils.attribute("titel", section));
            writer.write(">");

            // A new section opens whenever the title differs from the previous entry's. Example:
            // titles A, A, B, A give three Bereich elements A, B, A, so entries keep the order
            // returned by getMedsForPlan.
            for (MedicationEntry entry : entries) {
                if (!section.equals(entry.getSectionTitle())) {
                    writer.write("</Bereich>");

                    writer.write("<Bereich");
                    section = entry.getSectionTitle();
                    writer.write(AppUtils.attribute("titel", section));
                    writer.write(">");
                }

                writeEntry(db, writer, entry);
            }

            writer.write("</Bereich>");
        }

        writer.write("</Plan>");
    }

    private void writeAusdruckender(MedicationDbHelper db, BufferedWriter writer, MedicationPlan plan) throws IOException {
        writer.write("<Ausdruckender");
        writer.write(AppUtils.attribute("name", plan.getCreatorName()));
        writer.write(AppUtils.attribute("strasse", plan.getCreatorStreet()));
        writer.write(AppUtils.attribute("plz", plan.getCreatorPLZ()));
        writer.write(AppUtils.attribute("ort", plan.getCreatorTown()));
        writer.write(AppUtils.attribute("email", plan.getCreatorMail()));
        writer.write(AppUtils.attribute("tel", plan.getCreatorPhone()));
        writer.write(AppUtils.attribute("lanr", plan.getCreatorDoctorNumber()));
        writer.write(AppUtils.attribute("idf", plan.getCreatorPharmacyId()));
        writer.write(AppUtils.attribute("kik", plan.getCreatorHospitalId()));
        writer.write("/>");
    }

    /**
     * Type "R" writes Rezept and "X" writes Freitext. "M" and any unknown type write Medikament.
     */
    private void writeEntry(MedicationDbHelper db, BufferedWriter writer, MedicationEntry entry) throws IOException {
        switch (entry.getType()) {
            case "R":
                writeRezept(db, writer, entry);
                break;
            case "M":
            default:
                writeMedikament(db, writer, entry);
                break;
            case "X":
                writeFreitext(db, writer, entry);
                break;
        }
    }

    /**
     * Writes a backup to files/backup and returns that file. On an error, which is logged, the
     * partly written file is deleted, so the returned File does not exist.
     */
    public File exportBackupFile(String password) {
        // Backups live in files/backup under the app's files directory.
        File baseDir = new File(context.getFilesDir(), "backup");
        // listFiles returns null when the folder does not exist yet, and the loop is then skipped.
        // Otherwise all earlier files in it are removed, so the folder holds only the newest
        // export.
        File[] oldFiles = baseDir.listFiles();

        if (oldFiles != null)
            for (File file : oldFiles)
                //noinspection ResultOfMethodCallIgnored
                file.delete();

        // The file name uses the current date, so two exports on the same day produce the same
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        File file = new File(baseDir, "Export_" + sdf.format(new Date()) + ".pappdb");

        try {
            //noinspection ResultOfMethodCallIgnored
            baseDir.mkdirs();
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();

            // The whole XML is built in memory first, so its byte count is known before the header
            // is written.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(byteOut, StandardCharsets.UTF_8));

            writeDatabase(database, writer);
            writer.close();

            // Counts UTF-8 bytes of the uncompressed XML, not characters.
            long size = byteOut.size();
            DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(file));
            OutputStream out = dataOut;

            // Header: magic, uncompressed XML size, flags (0x01 encrypted, 0x02 deflated)
            out.write("PAPPDB".getBytes(StandardCharsets.US_ASCII));
            dataOut.writeLong(size);
            // With a password the flags are 0x03, without one 0x02. The deflate bit is always set
            // here.
            dataOut.writeByte((AppUtils.isNotBlank(password) ? 0x01 : 0) | 0x02);
            dataOut.flush();

            // Encryption wraps the file stream below the deflater, so data is compressed first and
            // then encrypted. Import must decrypt before it inflates.
            if (AppUtils.isNotBlank(password))
                out = new AesCipher(password).encryptStream(out);

            // The true argument selects raw deflate without the zlib wrapper, which importBackup
            // matches with new Inflater(true).
            DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION, true));
            byteOut.writeTo(deflaterOut);
            // Closing finishes the compressed stream and closes every stream beneath it, down to
            // the file.
            deflaterOut.close();
        } catch (IOException | CryptoException e) {
            // Both I/O and cipher failures end up here. The returned File then points at a deleted
            // path.
            AppLog.printException(e);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        return file;
    }

    /**
     * Inserts the first Plan found in the XML under profileId and returns its new id, or -1 when
     * parsing or the number formats fail.
     */
    public static long importPlanXml(Context context, String xml, long profileId) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlAttributeReader parser = new XmlAttributeReader(factory.newPullParser());
            ParseResult result = new ParseResult();
            InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

            parser.setInput(in, StandardCharsets.UTF_8.toString());

            int eventType = parser.getEventType();

            // Plan start tags are handled at any depth. parsePlan consumes events up to the
            // matching end tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    switch (parser.getTagName()) {
                        case "Plan":
                            parsePlan(parser, result, profileId);
                            break;
                    }
                }

                eventType = parser.next();
            }

            in.close();

            // With no Plan element, get(0) throws IndexOutOfBoundsException, which the catch turns
            // into -1.
            MedicationPlan plan = result.getPlans().get(0);
            MedicationDbHelper database = MedicationDbHelper.getInstance(context);

            // The copy link and the letter ids of the file point at rows of another database.
            plan.setOriginPlanId(-1);
            plan.setLastRecipientId(-1);
            plan.setLastSenderId(-1);
            plan.setLastSalutationId(-1);
            // The plan id from the file is replaced by the id the database assigns.
            long newId = database.insertPlan(plan);
            plan.setPlanId(newId);

            for (MedicationEntry entry : result.getEntries()) {
                // Entries are tied to their plan through their plan id. Here it is set to
                // the plan id the database just assigned.
                entry.setPlanId(newId);
                database.insertMedication(entry, false);
            }

            return plan.getPlanId();
        } catch (XmlPullParserException | IOException | NumberFormatException | IndexOutOfBoundsException e) {
            AppLog.printException(e);
            return -1;
        }
    }

    /**
     * Temporary profile ids count down from Long.MAX_VALUE: MAX_VALUE, then MAX_VALUE-1, and so
     * on. This keeps them far from export ids, which count up from 1, so all of them can share
     * remappedIds.
     */
    private long nextTemporaryId() {
        // Post-decrement returns the current value and then lowers the counter.
        return temporaryIdCounter--;
    }

    /**
     * Declared after its only user, which is legal for fields. It belongs to the instance, so each
     * import starts again from Long.MAX_VALUE.
     */
    private long temporaryIdCounter = Long.MAX_VALUE;

    /**
     * Each old id may be recorded once. A repeat throws DuplicateIdException, which importBackup
     * reports as a failed import.
     */
    private void recordRemappedId(long prevId, long newId) throws DuplicateIdException {
        if (remappedIds.get(prevId) != null)
            throw new DuplicateIdException();

        remappedIds.put(prevId, newId);
    }

    /**
     * Checks the header, decrypts and inflates as the flags demand, parses the XML, then replaces
     * the database contents and reports the outcome through progress.
     */
    private void importBackup(ProgressTask progress, byte[] data, String password) {
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            InputStream in = dataIn;

            byte[] magic = "PAPPDB".getBytes(StandardCharsets.US_ASCII);

            // Compares the six magic bytes one at a time. A short file raises an IOException from
            // readByte.
            for (byte b : magic)
                if (b != dataIn.readByte())
                    throw new BadMagicException();

            dataIn.readLong(); // Uncompressed XML size, unused on import.

            // Flag 0x01 means encrypted, 0x02 deflated, mirroring exportBackupFile.
            byte fmtFlags = dataIn.readByte();
            boolean encrypt = ((fmtFlags & 0x01) != 0);
            boolean compact = ((fmtFlags & 0x02) != 0);

            // Files without the deflate bit are rejected; only compressed data is read.
            if (!compact)
                throw new UnsupportedFormatException();

            // An encrypted file with a blank password stops here with its own message, before any
            // decryption is tried.
            if (encrypt) {
                if (!AppUtils.isNotBlank(password))
                    throw new PasswordRequiredException();

                in = new AesCipher(password).decryptStream(in);
            }

            // Raw inflate, matching the nowrap Deflater used on export.
            InflaterInputStream inflaterIn = new InflaterInputStream(in, new Inflater(true));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlAttributeReader parser = new XmlAttributeReader(factory.newPullParser());
            ParseResult result = new ParseResult();

            // The XML is parsed straight from the decrypting, inflating stream, so a wrong
            // password surfaces as a parse or cipher error.
            parser.setInput(inflaterIn, StandardCharsets.UTF_8.toString());

            int eventType = parser.getEventType();

            // Only the Database start tag is dispatched; parseDatabase reads everything beneath
            // it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    switch (parser.getTagName()) {
                        case "Database":
                            parseDatabase(parser, result);
                            break;
                    }
                }

                eventType = parser.next();
            }

            inflaterIn.close();

            AppPreferences prefs = AppPreferences.getInstance(context);

            // The reset comes only after the whole file has parsed, so a bad file or wrong
            // password leaves the existing data in place.
            database.resetDatabase();
            // parseApotheke stores a pharmacy whenever an Apotheke element appears, even an empty
            // one.
            if (result.getPharmacy() != null)
                AppPreferences.getInstance(context).savePharmacyInfo(result.getPharmacy());

            // The first profile inserted becomes the current profile.
            boolean first = true;

            for (Patient profile : result.getProfiles()) {
                // The photo is written to a file only now, after the reset cleared the image folder.
                profile.setImagePath(BitmapLoader.decodeImage(context, profile.getImagePath()));
                long newId = database.insertProfile(profile);

                // Pairs the temporary profile id, which plans and messages still carry as their
                // profile id, with the real row id.
                recordRemappedId(profile.getId(), newId);
                profile.setId(newId);

                if (first) {
                    prefs.setCurrentProfile(newId);
                    first = false;
                }
            }

            // Plans are inserted in reverse of their order in the file.
            List<MedicationPlan> plans = result.getPlans();
            Collections.reverse(plans);

            for (MedicationPlan plan : plans) {
                long newId = database.insertPlan(plan);

                recordRemappedId(plan.getPlanId(), newId);
                plan.setPlanId(newId);
            }

            // Entries still hold the export plan ids set during parsing. Those ids are in
            // remappedIds, which is passed to remapIds below.
            for (MedicationEntry entry : result.getEntries())
                entry.setEntryId(database.insertMedication(entry, false));

            // findOrInsert can return an existing row. Old ids are still unique, so
            // recordRemappedId only rejects a duplicate export id.
            for (SalutationEntry salutation : result.getSalutations()) {
                long newId = database.findOrInsertSalutation(salutation.getText(), salutation.getProfileId());

                recordRemappedId(salutation.getId(), newId);
                salutation.setNewId(newId);
            }

            for (RecipientAddressEntry recipient : result.getRecipients()) {
                long newId = database.findOrInsertAddress(recipient.getContact(), recipient.getProfileId(), recipient.isRecipient());

                recordRemappedId(recipient.getContact().getRecordId(), newId);
                recipient.getContact().setRecordId(newId);
            }

            List<AthinaMessageEntry> athinaMsgs = result.getAthinaMessages();
            Collections.reverse(athinaMsgs);

            for (AthinaMessageEntry salutation : athinaMsgs) {
                long newId = database.saveAthinaSalutation(salutation.getText(), salutation.getProfileId());

                recordRemappedId(salutation.getId(), newId);
                salutation.setNewId(newId);
            }

            List<RecipientEmailEntry> recipientEmails = result.getRecipientEmails();
            Collections.reverse(recipientEmails);

            for (RecipientEmailEntry entry : recipientEmails) {
                long newId = database.saveRecipMail(entry.getEmail(), entry.getProfileId());

                recordRemappedId(entry.getId(), newId);
                entry.setNewId(newId);
            }

            // Hands over every pair recorded above: profiles, plans, messages, addresses and the
            // export message and recipient kinds.
            database.remapIds(remappedIds);

            progress.showMessage(context.getString(R.string.backup_import_success), true);
        } catch (BadMagicException | PasswordRequiredException | DuplicateIdException | IOException | XmlPullParserException | UnsupportedVersionException | CryptoException | UnsupportedFormatException | RuntimeException e) {
            // Picks the message by exception type. Any other failure counts as a wrong password
            // when one was given, and as a generic failure otherwise. Example: a corrupt file
            // opened with a password reports an invalid password.
            progress.showMessage(context.getString((e instanceof UnsupportedFormatException) ? R.string.backup_import_fail_unsupported : (e instanceof BadMagicException) ? R.string.backup_import_fail_invalid_file : (e instanceof PasswordRequiredException) ? R.string.backup_import_no_password : AppUtils.isNotBlank(password) ? R.string.backup_import_fail_invalid_password : R.string.backup_import_fail), true);
            AppLog.printException(e);
        }
    }

    /**
     * Builds the pharmacy details from the element's attributes. The result replaces any earlier
     * one in the result.
     */
    private void parseApotheke(XmlAttributeReader parser, ParseResult result) {
        TrackInfo pharmacyInfo = new TrackInfo();

        pharmacyInfo.setName(parser.getAttribute("name"));
    	pharmacyInfo.setEmail(parser.getAttribute("email"));
    	pharmacyInfo.setCity(parser.getAttribute("ort"));
    	pharmacyInfo.setPostalCode(parser.getAttribute("plz"));
    	pharmacyInfo.setStreet(parser.getAttribute("strasse"));
    	pharmacyInfo.setPhone(parser.getAttribute("tel"));

        result.setPharmacy(pharmacyInfo);
    }

    /**
     * A missing id reads as -1, and such entries are skipped, matching the id check on export.
     */
    private void parseAthinaRecipient(XmlAttributeReader parser, ParseResult result, long profileID) {
        long entryID = parser.getLongAttribute("id", -1);
        String email = parser.getAttribute("email");

        if (entryID < 0) return;
        result.getRecipientEmails().add(new RecipientEmailEntry(entryID, email, profileID));
    }

    /**
     * Same id rule as parseAthinaRecipient. The text is stored with the current profile's
     * temporary id.
     */
    private void parseAthinaMessage(XmlAttributeReader parser, ParseResult result, long profileID) {
        long entryID = parser.getLongAttribute("id", -1);
        String text = parser.getAttribute("text");

        if (entryID < 0) return;
        result.getAthinaMessages().add(new AthinaMessageEntry(entryID, text, profileID));
    }

    /**
     * Copies the creator attributes onto the plan, mirroring writeAusdruckender.
     */
    private static void parseAusdruckender(XmlAttributeReader parser, ParseResult result, MedicationPlan plan) {
        plan.setCreatorName(parser.getAttribute("name"));
        plan.setCreatorStreet(parser.getAttribute("strasse"));
        plan.setCreatorPLZ(parser.getAttribute("plz"));
        plan.setCreatorTown(parser.getAttribute("ort"));
        plan.setCreatorMail(parser.getAttribute("email"));
        plan.setCreatorPhone(parser.getAttribute("tel"));
        plan.setCreatorDoctorNumber(parser.getAttribute("lanr"));
        plan.setCreatorPharmacyId(parser.getAttribute("idf"));
        plan.setCreatorHospitalId(parser.getAttribute("kik"));
    }

    /**
     * Called on the Bereich start tag and reads events until its end tag. Each entry gets the
     * section title and a position from idx, which is shared across all sections of one plan.
     */
    private static void parseBereich(XmlAttributeReader parser, ParseResult result, long planID, AtomicInteger idx) {
    	String title = parser.getAttribute("titel");
        int eventType = parser.getEventType();

        // The loop begins on the Bereich tag itself, which matches no case, and returns on its end
        // tag. The caller's next() then moves past it.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && parser.getTagName().equals("Bereich"))
                break;

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getTagName()) {
                    case "Freitext":
                        parseFreitext(parser, result, planID, title, idx);
                        break;
                    case "Rezept":
                        parseRezept(parser, result, planID, title, idx);
                        break;
                    case "Medikament":
                        parseMedikament(parser, result, planID, title, idx);
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Called on the Database start tag. The version attribute must equal "1.0" exactly, or the
     * import is rejected.
     */
    private void parseDatabase(XmlAttributeReader parser, ParseResult result) throws UnsupportedVersionException {
        if (!parser.getAttribute("version").equals("1.0"))
            throw new UnsupportedVersionException();

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && parser.getTagName().equals("Database"))
                break;

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getTagName()) {
                    case "Apotheke":
                        parseApotheke(parser, result);
                        break;
                    case "Profil":
                        parseProfil(parser, result);
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * getAndIncrement gives positions 0, 1, 2 and so on across the plan, in the order the entries
     * appear.
     */
    private static void parseFreitext(XmlAttributeReader parser, ParseResult result, long planID, String bereich, AtomicInteger idx) {
        MedicationEntry entry = new MedicationEntry();

        entry.setPosition(idx.getAndIncrement());
        entry.setType("X");
        entry.setPlanId(planID);
        entry.setSectionTitle(bereich);
        entry.setFreeText(parser.getAttribute("freitext"));
        entry.setPaused(parser.getBooleanAttribute("pausiert"));

        result.getEntries().add(entry);
    }

    /**
     * Reads the entry attributes, then collects the Wirkstoff children until the Medikament end
     * tag.
     */
    private static void parseMedikament(XmlAttributeReader parser, ParseResult result, long planID, String bereich, AtomicInteger idx) {
        MedicationEntry entry = new MedicationEntry();

        entry.setPosition(idx.getAndIncrement());
        entry.setType("M");
        entry.setPlanId(planID);
        entry.setSectionTitle(bereich);
        entry.setDrugName(parser.getAttribute("handelsname"));
        entry.setPzn(parser.getAttribute("pzn"));
        entry.setPaused(parser.getBooleanAttribute("pausiert"));
        entry.setDosageText(parser.getAttribute("dosierungFreitext"));
        entry.setMorningDose(parser.getAttribute("dosierungMorgens"));
        entry.setNoonDose(parser.getAttribute("dosierungMittags"));
        entry.setEveningDose(parser.getAttribute("dosierungAbends"));
        entry.setNightDose(parser.getAttribute("dosierungNachts"));
        entry.setForm(parser.getAttribute("dosierungForm"));
        entry.setUnit(parser.getAttribute("dosierungEinheit"));
        entry.setHint(parser.getAttribute("hinweise"));
        entry.setMoreInfo(parser.getAttribute("zusatzzeile"));
        entry.setComment(parser.getAttribute("packungsgroesse"));
        entry.setReason(parser.getAttribute("behandlungsgrund"));
        entry.setLocked(parser.getBooleanAttribute("ifapOriginal"));

        List<String> drugs = new ArrayList<>();
        List<String> strengths = new ArrayList<>();

        // Each Wirkstoff adds one item to both lists, keeping agent and strength rows aligned by
        // index.
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && parser.getTagName().equals("Medikament"))
                break;

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getTagName()) {
                    case "Wirkstoff":
                        drugs.add(parser.getAttribute("name"));
                        strengths.add(parser.getAttribute("staerke"));
                        break;
                }
            }

            eventType = parser.next();
        }

        // Rejoins the rows with newlines, the form writeMedikament splits.
        entry.setActiveAgent(TextUtils.join("\n", drugs));
        entry.setStrength(TextUtils.join("\n", strengths));

        result.getEntries().add(entry);
    }

    /**
     * Copies the patient attributes onto the plan, mirroring writePatient.
     */
    private static void parsePatient(XmlAttributeReader parser, ParseResult result, MedicationPlan plan) {
        plan.setPatientFirstname(parser.getAttribute("vorname"));
        plan.setPatientLastname(parser.getAttribute("nachname"));
        plan.setPatientBirthdate(parser.getAttribute("geburtsdatum"));
        plan.setPatientSex(Gender.fromString(parser.getAttribute("geschlecht")).getCode());
        plan.setPatientHeight(parser.getAttribute("groesse"));
        plan.setPatientWeight(parser.getAttribute("gewicht"));
        plan.setPatientAllergies(parser.getAttribute("allergien"));
        plan.setPatientPregnant(parser.getBooleanAttribute("schwanger") ? 1 : 0);
        plan.setPatientBreastfeeding(parser.getBooleanAttribute("stillend") ? 1 : 0);
        plan.setPatientCreatinine(parser.getAttribute("kreatinin"));
        plan.setPatientFreetext(parser.getAttribute("freitext"));
        plan.setExternalId(parser.getAttribute("egk"));
        plan.setPatientTitle(parser.getAttribute("titel"));
        plan.setPatientPreface(parser.getAttribute("vorsatzwort"));
        plan.setPatientSuffix(parser.getAttribute("namenszusatz"));
    }

    /**
     * profileId is set as the plan's profile id. When called from parseProfil, it receives
     * the profile's temporary id.
     */
    private static void parsePlan(XmlAttributeReader parser, ParseResult result, long profileId) {
        // Called on a Plan start tag and reads up to its end tag. The id read here is the export
        // id, which later becomes a key in remappedIds or is replaced on insert.
        MedicationPlan plan = new MedicationPlan();

        plan.setProfileId(profileId);
        // A missing or non-numeric id throws NumberFormatException, which both import paths catch.
        plan.setPlanId(Long.parseLong(parser.getAttribute("id")));
        plan.setTitle(parser.getAttribute("titel"));

        String copyOf = parser.getAttribute("copyOf");

        // copyOf is set only when present and not blank; otherwise the plan keeps its default
        // origin id.
        if (AppUtils.isNotBlank(copyOf))
            plan.setOriginPlanId(Long.parseLong(copyOf));

        plan.applyStatusCode(parser.getAttribute("freischaltungsZustand"));
        plan.setAthinaImport(parser.getAttribute("creationType").equals("athina-import"));
        plan.setFormatVersion(parser.getAttribute("version"));
        plan.setLanguage(parser.getAttribute("sprache"));
        plan.setImportDetails(parser.getAttribute("importDetails"));
        plan.setArchived(parser.getBooleanAttribute("archiviert"));
        plan.setDateUpdated(parser.getAttribute("datumAktualisierung"));

        // Missing last-used ids default to -1.
        plan.setLastRecipientId(parser.getLongAttribute("rezeptLetzteEmpfaengerID", -1));
        plan.setLastSenderId(parser.getLongAttribute("rezeptLetzteSenderID", -1));
        plan.setLastSalutationId(parser.getLongAttribute("rezeptLetzteNachrichtID", -1));

        // A fresh counter per plan, so positions restart at 0 for each plan.
        AtomicInteger idx = new AtomicInteger(0);

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && parser.getTagName().equals("Plan"))
                break;

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getTagName()) {
                    case "Ausdruckender":
                        parseAusdruckender(parser, result, plan);
                        break;
                    case "Patient":
                        parsePatient(parser, result, plan);
                        break;
                    case "Bereich":
                        // Entries receive the plan's export id, which importBackup maps through
                        // remappedIds.
                        parseBereich(parser, result, plan.getPlanId(), idx);
                        break;
                }
            }

            eventType = parser.next();
        }

        result.getPlans().add(plan);
    }

    /**
     * The profile is added before its children are read, so the profile list keeps file order.
     */
    private void parseProfil(XmlAttributeReader parser, ParseResult result) {
    	Patient profile = Patient.createEmpty();

    	// Profiles carry no id in the file. A temporary id from the top of the long range links
    	// their plans and messages until the real id is known.
    	profile.setId(nextTemporaryId());
    	profile.setFirstName(parser.getAttribute("vorname"));
    	profile.setLastName(parser.getAttribute("nachname"));
    	profile.setEmail(parser.getAttribute("email"));
    	profile.setBirthDate(parser.getAttribute("geburtsdatum"));
    	profile.setPhone(parser.getAttribute("tel"));
    	profile.setStreet(parser.getAttribute("strasse"));
    	profile.setPostalCode(parser.getAttribute("plz"));
    	profile.setCity(parser.getAttribute("ort"));
    	profile.setGenderCode(Gender.fromString(parser.getAttribute("geschlecht")).getCode());
    	profile.setSize(parser.getAttribute("groesse"));
    	profile.setWeight(parser.getAttribute("gewicht"));
    	profile.setAllergies(parser.getAttribute("allergien"));
    	profile.setPregnant(parser.getBooleanAttribute("schwanger"));
    	profile.setBreastfeeding(parser.getBooleanAttribute("stillend"));
    	profile.setCreatinine(parser.getAttribute("kreatinin"));
        // Holds the encoded image text in the path field; importBackup decodes it into a file and
        // replaces it with that path.
        profile.setImagePath(parser.getAttribute("profilFoto"));
        profile.setDemoProfile(parser.getBooleanAttribute("isDemoProfile"));
    	result.getProfiles().add(profile);

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && parser.getTagName().equals("Profil"))
                break;

            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getTagName()) {
                    case "Plan":
                        parsePlan(parser, result, profile.getId());
                        break;

                    case "RezeptbestellungNachricht":
                        parseRezeptbestellungNachricht(parser, result, profile.getId());
                        break;

                    case "RezeptbestellungEmpfaenger":
                        parseRezeptbestellungPartner(parser, result, profile.getId(), true);
                        break;

                    case "RezeptbestellungSender":
                        parseRezeptbestellungPartner(parser, result, profile.getId(), false);
                        break;

                    case "AthinaExportNachricht":
                        parseAthinaMessage(parser, result, profile.getId());
                        break;

                    case "AthinaExportEmpfaenger":
                        parseAthinaRecipient(parser, result, profile.getId());
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    private static void parseRezept(XmlAttributeReader parser, ParseResult result, long planID, String bereich, AtomicInteger idx) {
        MedicationEntry entry = new MedicationEntry();

        entry.setPosition(idx.getAndIncrement());
        entry.setType("R");
        entry.setPlanId(planID);
        entry.setSectionTitle(bereich);
        entry.setMoreInfo(parser.getAttribute("zusatzzeile"));
        entry.setFreeText(parser.getAttribute("freitext"));
        entry.setPaused(parser.getBooleanAttribute("pausiert"));

        result.getEntries().add(entry);
    }

    /**
     * The id is required here; a missing one throws from parseLong, which importBackup reports as
     * a failed import.
     */
    private void parseRezeptbestellungPartner(XmlAttributeReader parser, ParseResult result, long profileID, boolean empfaenger) {
        long id = Long.parseLong(parser.getAttribute("id"));
        ContactCard card = ContactCard.createEmpty();

        card.setRecordId(id);
        card.setName(parser.getAttribute("name"));
        card.setStreet(parser.getAttribute("strasse"));
        card.setPostalCode(parser.getAttribute("plz"));
        card.setCity(parser.getAttribute("ort"));
        card.setEmail(parser.getAttribute("email"));

        result.getRecipients().add(new RecipientAddressEntry(profileID, empfaenger, card));
    }

    /**
     * Message and closing are kept apart, as written from the two halves of the separator-joined
     * text.
     */
    private void parseRezeptbestellungNachricht(XmlAttributeReader parser, ParseResult result, long profileID) {
        long id = Long.parseLong(parser.getAttribute("id"));
        String message = parser.getAttribute("nachricht");
        String closing = parser.getAttribute("grussformel");

        result.getSalutations().add(new SalutationEntry(id, message, closing, profileID));
    }

    /**
     * One method writes both address kinds; the flag picks the element name, and parseProfil maps
     * that name back to the same flag.
     */
    private void writeRezeptbestellungPartner(MedicationDbHelper db, BufferedWriter writer, boolean empfaenger, ContactCard card) throws IOException {
        writer.write(empfaenger ? "<RezeptbestellungEmpfaenger" : "<RezeptbestellungSender");
        writer.write(AppUtils.optLongAttribute("id", mapExportId(EntityKind.ADDRESSES, card.getRecordId())));
        writer.write(AppUtils.attribute("email", card.getEmail()));
        writer.write(AppUtils.attribute("name", card.getName()));
        writer.write(AppUtils.attribute("plz", card.getPostalCode()));
        writer.write(AppUtils.attribute("ort", card.getCity()));
        writer.write(AppUtils.attribute("strasse", card.getStreet()));
        writer.write(">");
        writer.write(empfaenger ? "</RezeptbestellungEmpfaenger>" : "</RezeptbestellungSender>");
    }

    /**
     * With no stored pharmacy, an empty Apotheke element is written.
     */
    private void writeApotheke(BufferedWriter writer, TrackInfo pharmacy) throws IOException {
        writer.write("<Apotheke");
        if (pharmacy == null) {
            writer.write("/>");
            return;
        }
        writer.write(AppUtils.attribute("name", pharmacy.getName()));
        writer.write(AppUtils.attribute("email", pharmacy.getEmail()));
        writer.write(AppUtils.attribute("ort", pharmacy.getCity()));
        writer.write(AppUtils.attribute("plz", pharmacy.getPostalCode()));
        writer.write(AppUtils.attribute("strasse", pharmacy.getStreet()));
        writer.write(AppUtils.attribute("tel", pharmacy.getPhone()));
        writer.write("/>");
    }

    /**
     * Negative ids write nothing and use no export id.
     */
    private void writeAthinaMessage(MedicationDbHelper db, BufferedWriter writer, Pair2<Long, String> message) throws IOException {
        long id = message.getFirst();
        if (id < 0) return;

        writer.write("<AthinaExportNachricht");
        writer.write(AppUtils.optLongAttribute("id", mapExportId(EntityKind.ATH_SALUTATIONS, id)));
        writer.write(AppUtils.attribute("text", message.getSecond()));
        writer.write(">");
        writer.write("</AthinaExportNachricht>");
    }

    /**
     * Same id rule as writeAthinaMessage, using the ATH_RECIP_EMAILS map.
     */
    private void writeAthinaRecipient(MedicationDbHelper db, BufferedWriter writer, Pair2<Long, String> recipient) throws IOException {
        long id = recipient.getFirst();
        if (id < 0) return;

        writer.write("<AthinaExportEmpfaenger");
        writer.write(AppUtils.optLongAttribute("id", mapExportId(EntityKind.ATH_RECIP_EMAILS, id)));
        writer.write(AppUtils.attribute("email", recipient.getSecond()));
        writer.write(">");
        writer.write("</AthinaExportEmpfaenger>");
    }

    /**
     * Returns the task at once. The confirmation dialog and the import follow later and report
     * into the same task.
     */
    public ProgressTask importBackupAsync(byte[] data, String password) {
        ProgressTask task = ProgressManager.getInstance().createTask();

        task.showMessage(context.getString(R.string.please_wait), false);
        // The dialog is posted to the main looper, because Android dialogs must be built and shown
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> showImportConfirmDialog(task, data, password));
        return task;
    }

    private void showImportConfirmDialog(ProgressTask task, byte[] data, String password) {
        // The dialog cannot be dismissed without a button, so every path ends in a final message:
        // restore runs the import, cancel reports cancellation.
        AppUtils.createAlertBuilder(context)
            .setTitle(R.string.menu_import_database)
            .setMessage(R.string.menu_import_warning)
            .setPositiveButton(R.string.action_restore, (dialog, which) -> onImportConfirmed(task, data, password, dialog, which))
            .setNegativeButton(R.string.action_cancel, (dialog, which) -> onImportCancelled(task, dialog, which))
            .setCancelable(false)
            .show();
    }

    /**
     * The task shows the running message before the worker thread starts.
     */
    private void onImportConfirmed(ProgressTask task, byte[] data, String password, DialogInterface dialog, int which) {
        task.showMessage(context.getString(R.string.backup_import_running), false);
        // The import runs on its own thread, so decrypting, parsing and storing do not hold up the
        // main thread. The running message is set first.
        new Thread(() -> startImport(task, data, password)).start();
    }

    /**
     * Shows the cancelled message with the same true flag used for the other final outcomes.
     */
    private void onImportCancelled(ProgressTask task, DialogInterface dialog, int which) {
        task.showMessage(context.getString(R.string.backup_import_cancelled), true);
    }

    /**
     * Runs on the worker thread started in onImportConfirmed.
     */
    private void startImport(ProgressTask progress, byte[] data, String password) {
        importBackup(progress, data, password);
    }
}
