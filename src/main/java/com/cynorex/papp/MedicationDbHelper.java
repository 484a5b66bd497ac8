package com.cynorex.papp;

import app.info.TrackInfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.ContactCard;
import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationGroup;
import app.model.MedicationPlan;
import app.model.Patient;

import app.util.AppLog;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BitmapLoader;
import app.util.CursorUtils;
import app.util.GroupingUtils;

import scoring.CategoryPairRule;
import scoring.ListIndexRule;
import scoring.PredicateRule;
import scoring.ScoreRule;

import common.Pair2;

import filter.GroupFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one instance exists per process: the constructor is private and getInstance creates it
 * lazily under the class lock, bound to the application context.
 */
public class MedicationDbHelper extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and never cleared, so the helper lives as long as the process.
     */
    private static MedicationDbHelper instance;
    /**
     * Shared handle reused across calls; the open helpers replace it only when it is missing or
     * closed (or read-only, for writes), and many methods assign it before use or read it as left
     * by a preceding query.
     */
    private SQLiteDatabase database;
    /**
     * Static map from medication entry id to one listener; registerListener replaces any earlier
     * listener for the same id, and updateMedicationDetails calls the one registered for the saved
     * entry.
     */
    private static final HashMap<Long, ChangeListener> listenersById = new HashMap<>();
    /**
     * Application context rather than the caller's context, so the singleton holds no activity;
     * used for string resources, preferences, logging and the bitmap cache.
     */
    private final Context context;

    /**
     * Rows belong to a profile through addr_profil_id; addr_is_recip splits them into the
     * recipient list (1) and the sender list (0) that queryAddresses filters on.
     */
    private final String createMyAddressesTableSql = "CREATE TABLE my_addresses(" +
            "_id INTEGER PRIMARY KEY," +
            "addr_profil_id INTEGER," +
            "addr_name TEXT," +
            "addr_strasse TEXT," +
            "addr_plz TEXT," +
            "addr_ort TEXT," +
            "addr_email TEXT," +
            "addr_is_recip BIT)";

    /**
     * One row per stored salutation text of a profile; findOrInsertSalutation keeps texts unique
     * per profile by looking them up before inserting.
     */
    private final String createSalutationsTableSql = "CREATE TABLE salutations(" +
            "_id INTEGER PRIMARY KEY," +
            "sal_profil_id INTEGER," +
            "sal_salutations TEXT)";

    /**
     * position is the index of an entry within either the active or the paused list of its plan,
     * chosen by is_paused, so two entries of one plan can share a position. plan_id references
     * plan_table._id.
     */
    private final String createMedsTableSql = "CREATE TABLE meds(" +
            "_id INTEGER PRIMARY KEY," +
            "plan_id BIGINT," +
            "position INTEGER," +
            "typ TEXT," +
            "pzn TEXT," +
            "medikation TEXT," +
            "form_code TEXT," +
            "form TEXT," +
            "morgens INTEGER," +
            "mittags INTEGER," +
            "abends INTEGER," +
            "nachts INTEGER," +
            "dosierschema TEXT," +
            "einheit_code TEXT," +
            "einheit TEXT," +
            "hinweise TEXT," +
            "grund TEXT," +
            "zusatzzeile TEXT," +
            "freitext TEXT," +
            "section_code TEXT," +
            "section TEXT," +
            "staerke TEXT," +
            "wirkstoff TEXT," +
            "is_paused BIT DEFAULT 0," +
            "is_marked BIT DEFAULT 0," +
            "section_title BIT DEFAULT 0," +
            "changed_medikation BIT DEFAULT 0," +
            "changed_form BIT DEFAULT 0," +
            "changed_staerke BIT DEFAULT 0," +
            "changed_wirkstoff BIT DEFAULT 0," +
            "menge_per_packung_str TEXT)";

    /**
     * Columns added to existing tables by the upgrade steps below versions 8 and 10; new installs
     * get them from createMedsTableSql.
     */
    private final String addMedsSectionSql = "ALTER TABLE meds ADD COLUMN section TEXT ";
    private final String addMedsSectionTitleSql = "ALTER TABLE meds ADD COLUMN section_title BIT DEFAULT 0";

    /**
     * Added by the upgrade steps below versions 6 and 7.
     */
    private final String addPlanIsArchivedSql = "ALTER TABLE plan_table ADD COLUMN is_archived BIT DEFAULT 0";
    private final String addPlanIsEditedSql = "ALTER TABLE plan_table ADD COLUMN is_edited BIT DEFAULT 0";

    /**
     * position orders the plans of one profile within the active or the archived list, chosen by
     * is_archived. id_of_origin_plan names the plan this one was copied from and is -1 when there
     * is none; the last_* columns hold ids of the last used address and salutation rows and
     * default to -1.
     */
    private final String createPlanTableSql = "CREATE TABLE plan_table(" +
            "_id INTEGER PRIMARY KEY," +
            "profil_id INTEGER," +
            "position INTEGER," +
            "id_of_origin_plan INTEGER," +
            "is_edited BIT DEFAULT 0," +
            "is_patient BIT DEFAULT 0," +
            "is_athina_reprint BIT DEFAULT 0," +

            "name_of_plan TEXT," +
            "version TEXT," +
            "sprechkennzeichnung TEXT," +
            "egk TEXT," +

            "vorname TEXT," +
            "nachname TEXT," +
            "geburtstag TEXT," +
            "sex_pos TEXT," +
            "titel TEXT," +
            "vorsatzwort TEXT," +
            "namenszusatz TEXT," +

            "arztnr TEXT," +
            "apotheken_idf TEXT," +
            "krankenhaus_kennzeichen TEXT," +

            "printer_import_details TEXT," +

            "name_of_professional TEXT," +
            "strasse TEXT," +
            "plz TEXT," +
            "ort TEXT," +
            "telnr TEXT," +
            "email TEXT," +

            "allergien TEXT," +
            "schwanger BIT DEFAULT 0," +
            "stillend BIT DEFAULT 0," +
            "gewicht TEXT," +
            "groesse TEXT," +
            "kreatinin TEXT," +
            "freitext TEXT," +

            "is_archived BIT DEFAULT 0," +
            "akt_date TEXT," +

            "last_recip_id INTEGER DEFAULT -1," +
            "last_sender_id INTEGER DEFAULT -1," +
            "last_sal_id INTEGER DEFAULT -1)";

    /**
     * Used by the upgrade step below version 9; SQLite accepts ADD without the COLUMN keyword.
     */
    private final String addProfilePlzSql = "ALTER TABLE profile_table ADD plz TEXT";
    private final String addProfileStrasseSql = "ALTER TABLE profile_table ADD strasse TEXT";
    private final String addProfileOrtSql = "ALTER TABLE profile_table ADD ort TEXT";

    /**
     * position orders profiles across the whole table, not per group. last_athina_recip_id and
     * last_athina_salutation_id default to -1 and decide which stored mail and salutation are
     * listed first.
     */
    private final String createProfileTableSql =
            "CREATE TABLE profile_table(" +
            "_id INTEGER PRIMARY KEY," +
            "vorname TEXT," +
            "name TEXT," +
            "telnr TEXT," +
            "email TEXT," +
            "geburtstag TEXT," +
            "strasse TEXT," +
            "plz TEXT," +
            "ort TEXT," +
            "sex_pos INTEGER," +

            "groesse TEXT," +
            "gewicht TEXT," +

            "allergien TEXT," +
            "schwanger BIT DEFAULT 0," +
            "stillend BIT DEFAULT 0," +
            "kreatinin TEXT," +

            "img_path TEXT," +
            "position INTEGER," +

            "last_athina_recip_id INTEGER DEFAULT -1," +
            "last_athina_salutation_id INTEGER DEFAULT -1," +

            "is_demo_profil BIT DEFAULT 0" +
            ")";

    /**
     * Per-profile salutation texts, looked up by exact text in findAthinaSalutationId and listed
     * by getAthinaSalutations.
     */
    private final String createAthinaSalutationsTableSql = "CREATE TABLE athina_salutations(" +
            "_id INTEGER PRIMARY KEY," +
            "ath_sal_profil_id INTEGER," +
            "ath_sal_salut TEXT)";
    /**
     * Per-profile recipient mail addresses; saveRecipMail inserts a text only when findRecipMailId
     * finds no identical one for the profile.
     */
    private final String createAthinaRecipMailsTableSql = "CREATE TABLE athina_recip_mails(" +
            "_id INTEGER PRIMARY KEY," +
            "ath_recip_profil_id INTEGER," +
            "ath_recip_email TEXT)";

    /**
     * Column names and getter names differ: the four changed_* flags come from isUnlocked,
     * isArchived, isSynced and isRemoved, is_marked comes from isVisible, and
     * menge_per_packung_str comes from getComment. getMedication reads them back in the same
     * pairing. plan_id takes getPlanIdText(), the plan id of the entry.
     */
    private ContentValues medicationToValues(MedicationEntry entry) {
        // _id is never put, so insert lets SQLite assign a fresh row id and update leaves the row
        // id unchanged; duplicatePlan depends on this to insert copies of entries read from
        // another plan.
        ContentValues values = new ContentValues();
        values.put("position", entry.getPosition());
        values.put("plan_id", entry.getPlanIdText());
        values.put("typ", entry.getType());
        values.put("pzn", entry.getPzn());
        values.put("medikation", entry.getDrugName());
        values.put("form_code", entry.getFormCode());
        values.put("form", entry.getForm());
        values.put("morgens", entry.getMorningDose());
        values.put("mittags", entry.getNoonDose());
        values.put("abends", entry.getEveningDose());
        values.put("nachts", entry.getNightDose());
        values.put("dosierschema", entry.getDosageText());
        values.put("einheit_code", entry.getUnitCode());
        values.put("einheit", entry.getUnit());
        values.put("hinweise", entry.getHint());
        values.put("grund", entry.getReason());
        values.put("zusatzzeile", entry.getMoreInfo());
        values.put("freitext", entry.getFreeText());
        values.put("section_code", entry.getSectionKey());
        values.put("section", entry.getSectionTitle());
        values.put("staerke", entry.getStrength());
        values.put("wirkstoff", entry.getActiveAgent());
        // Boolean values are bound as 1 or 0, which is what getMedication tests with == 1 when
        // reading the flags back.
        values.put("is_paused", entry.isPaused());
        values.put("is_marked", entry.isVisible());
        values.put("section_title", entry.isSectionHeader());
        values.put("changed_medikation", entry.isUnlocked());
        values.put("changed_form", entry.isArchived());
        values.put("changed_staerke", entry.isSynced());
        values.put("changed_wirkstoff", entry.isRemoved());
        values.put("menge_per_packung_str", entry.getComment());
        return values;
    }

    /**
     * Synchronized on the singleton so concurrent callers don't both open a handle; the cached
     * handle is reused unless it is missing, closed or read-only, since getReadableDatabase can
     * leave a read-only one behind.
     */
    private synchronized SQLiteDatabase openWritableDatabase() {
        if (database == null || !database.isOpen() || database.isReadOnly()) {
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * The recipient flag decides which of the two per-profile lists the row joins; no _id is put,
     * so the insert in findOrInsertAddress gets a new id.
     */
    private ContentValues addressToValues(ContactCard address, long profileId, boolean isRecipient) {
        ContentValues values = new ContentValues();
        values.put("addr_profil_id", profileId);
        values.put("addr_name", address.getName());
        values.put("addr_strasse", address.getStreet());
        values.put("addr_plz", address.getPostalCode());
        values.put("addr_ort", address.getCity());
        values.put("addr_email", address.getEmail());
        values.put("addr_is_recip", isRecipient);
        return values;
    }

    /**
     * Any open handle is good enough for reading, including a writable one, so reads normally
     * share the handle used for writes.
     */
    private synchronized SQLiteDatabase openReadableDatabase() {
        if (database == null || !database.isOpen()) {
            database = getReadableDatabase();
        }
        return database;
    }

    /**
     * fullInsert is true from insertPlan and false from updatePlan; an update leaves position,
     * archive and lock flags, import details, origin id, version and the external identifiers as
     * stored, and those are changed by dedicated methods such as setPlanArchived,
     * movePlanToPosition and setOriginPlan.
     */
    private ContentValues planToValues(MedicationPlan plan, int position, boolean fullInsert) {
        ContentValues values = new ContentValues();
        // profil_id is filled from getProfileId(). Every profile lookup in this class passes
        // that same value as the profile id.
        values.put("profil_id", plan.getProfileId());
        // On insert is_edited is written either way, but an update writes it only when true, so
        // updatePlan can set the flag and cannot clear it; touchPlan also sets it to 1.
        if (fullInsert || plan.isLocallyModified()) {
            values.put("is_edited", plan.isLocallyModified());
        }
        values.put("name_of_plan", plan.getTitle());
        values.put("vorname", plan.getPatientFirstname());
        values.put("nachname", plan.getPatientLastname());
        values.put("geburtstag", plan.getPatientBirthdate());
        values.put("sex_pos", plan.getPatientSex());
        values.put("titel", plan.getPatientTitle());
        values.put("vorsatzwort", plan.getPatientPreface());
        values.put("namenszusatz", plan.getPatientSuffix());
        values.put("name_of_professional", plan.getCreatorName());
        values.put("strasse", plan.getCreatorStreet());
        values.put("plz", plan.getCreatorPLZ());
        values.put("ort", plan.getCreatorTown());
        values.put("telnr", plan.getCreatorPhone());
        values.put("email", plan.getCreatorMail());

        // Putting a key a second time replaces its earlier value; the name, birth date and sex
        // columns get the same getters as above, and the body data, allergies and free text
        // columns are added here.
        values.put("titel", plan.getPatientTitle());
        values.put("vorname", plan.getPatientFirstname());
        values.put("namenszusatz", plan.getPatientSuffix());
        values.put("vorsatzwort", plan.getPatientPreface());
        values.put("nachname", plan.getPatientLastname());
        values.put("geburtstag", plan.getPatientBirthdate());
        values.put("sex_pos", plan.getPatientSex());
        values.put("groesse", plan.getPatientHeight());
        values.put("gewicht", plan.getPatientWeight());
        values.put("allergien", plan.getPatientAllergies());
        values.put("schwanger", plan.getPatientPregnant());
        values.put("stillend", plan.getPatientBreastfeeding());
        values.put("kreatinin", plan.getPatientCreatinine());
        values.put("freitext", plan.getPatientFreetext());

        // The last_* id columns are fed from getLastRecipientId, getLastSenderId and getLastSalutationId.
        // cursorToPlan reads them back through the matching setters, so both sides must change
        // together.
        values.put("last_recip_id", plan.getLastRecipientId());
        values.put("last_sender_id", plan.getLastSenderId());
        values.put("last_sal_id", plan.getLastSalutationId());
        // Fields written only when the row is created, including position, which insertPlan
        // corrects right afterwards with movePlanToPosition, and akt_date taken from
        // getDateUpdated.
        if (fullInsert) {
            values.put("position", position);
            values.put("printer_import_details", plan.getImportDetails());
            values.put("is_patient", plan.isLocked());
            values.put("is_athina_reprint", plan.isAthinaImport());
            values.put("is_archived", plan.isArchived());
            values.put("id_of_origin_plan", plan.getOriginPlanId());
            values.put("version", plan.getFormatVersion());
            values.put("sprechkennzeichnung", plan.getLanguage());
            values.put("egk", plan.getExternalId());
            values.put("arztnr", plan.getCreatorDoctorNumber());
            values.put("apotheken_idf", plan.getCreatorPharmacyId());
            values.put("krankenhaus_kennzeichen", plan.getCreatorHospitalId());
            values.put("akt_date", plan.getDateUpdated());
        }
        return values;
    }

    /**
     * Formats today as two-digit day and month and a four-digit year separated by dots, using the
     * German locale; getPrintableMeds puts it into the notice text.
     */
    public static String currentDate() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
    }

    /**
     * Reads only _id from each row and loads the plan again through getPlan, so every row costs
     * one more query; the caller keeps ownership of the cursor and closes it.
     */
    private List<MedicationPlan> readPlanList(Cursor cursor) {
        List<MedicationPlan> result = new ArrayList<>();
        if (!cursor.moveToFirst()) {
            return result;
        }
        do {
            result.add(getPlan(CursorUtils.getLongOr(cursor, "_id", -1)));
            if (cursor.isLast()) break;
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Same pattern plus 24-hour hours and minutes; touchPlan writes it to akt_date and
     * activateMedicationAt appends it to the activation note.
     */
    public static String currentDateTime() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date());
    }

    /**
     * Rebuilds plan_table in the current schema: the old table is renamed, the new one created,
     * each row copied with its own _id so meds.plan_id and the plan references keep pointing at
     * the same plans, and the renamed table is dropped at the end.
     */
    private void migratePlanTable(SQLiteDatabase db, RowAdjuster adjuster) {
        db.execSQL("ALTER TABLE plan_table RENAME TO plan_table_old");
        db.execSQL(createPlanTableSql);

        Cursor oldData = db.query("plan_table_old", null, null, null, null, null, null);
        if (oldData.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                // A flag read as the -1 default is stored as -1 and later reads as false, because
                // cursorToPlan accepts only 1 as true.
                values.put("_id", CursorUtils.getLongOr(oldData, "_id", -1));
                values.put("profil_id", CursorUtils.getLongOr(oldData, "profil_id", -1));
                values.put("position", CursorUtils.getIntOr(oldData, "position", -1));
                values.put("id_of_origin_plan", CursorUtils.getLongOr(oldData, "id_of_origin_plan", -1));
                values.put("is_edited", CursorUtils.getIntOr(oldData, "is_edited", -1));
                values.put("is_patient", CursorUtils.getIntOr(oldData, "is_patient", -1));
                values.put("is_athina_reprint", CursorUtils.getIntOr(oldData, "is_athina_reprint", -1));
                values.put("name_of_plan", CursorUtils.getStringOr(oldData, "name_of_plan", null));
                values.put("version", CursorUtils.getStringOr(oldData, "version", null));
                values.put("sprechkennzeichnung", CursorUtils.getStringOr(oldData, "sprechkennzeichnung", null));
                values.put("egk", CursorUtils.getStringOr(oldData, "egk", null));

                values.put("vorname", CursorUtils.getStringOr(oldData, "vorname", null));
                values.put("nachname", CursorUtils.getStringOr(oldData, "nachname", null));
                values.put("geburtstag", CursorUtils.getStringOr(oldData, "geburtstag", null));
                values.put("sex_pos", CursorUtils.getIntOr(oldData, "sex_pos", -1));
                values.put("titel", CursorUtils.getStringOr(oldData, "titel", null));
                values.put("vorsatzwort", CursorUtils.getStringOr(oldData, "vorsatzwort", null));
                values.put("namenszusatz", CursorUtils.getStringOr(oldData, "namenszusatz", null));

                values.put("arztnr", CursorUtils.getStringOr(oldData, "arztnr", null));
                values.put("apotheken_idf", CursorUtils.getStringOr(oldData, "apotheken_idf", null));
                values.put("krankenhaus_kennzeichen", CursorUtils.getStringOr(oldData, "krankenhaus_kennzeichen", null));

                values.put("name_of_professional", CursorUtils.getStringOr(oldData, "name_of_professional", null));
                values.put("strasse", CursorUtils.getStringOr(oldData, "strasse", null));
                values.put("plz", CursorUtils.getStringOr(oldData, "plz", null));
                values.put("ort", CursorUtils.getStringOr(oldData, "ort", null));
                values.put("telnr", CursorUtils.getStringOr(oldData, "telnr", null));
                values.put("email", CursorUtils.getStringOr(oldData, "email", null));

                values.put("allergien", CursorUtils.getStringOr(oldData, "allergien", null));
                values.put("schwanger", CursorUtils.getIntOr(oldData, "schwanger", -1));
                values.put("stillend", CursorUtils.getIntOr(oldData, "stillend", -1));
                values.put("gewicht", CursorUtils.getStringOr(oldData, "gewicht", null));
                values.put("groesse", CursorUtils.getStringOr(oldData, "groesse", null));
                values.put("kreatinin", CursorUtils.getStringOr(oldData, "kreatinin", null));
                values.put("freitext", CursorUtils.getStringOr(oldData, "freitext", null));
                values.put("is_archived", CursorUtils.getIntOr(oldData, "is_archived", -1));
                values.put("akt_date", CursorUtils.getStringOr(oldData, "akt_date", null));
                values.put("last_recip_id", CursorUtils.getLongOr(oldData, "last_recip_id", -1));
                values.put("last_sender_id", CursorUtils.getLongOr(oldData, "last_sender_id", -1));
                values.put("last_sal_id", CursorUtils.getLongOr(oldData, "last_sal_id", -1));

                // The adjuster sees the old row and the prepared values and returns the values to
                // insert; the version-30 upgrade step uses it to record ids from a column the new
                // schema no longer has.
                if (adjuster != null) {
                    values = adjuster.adjustRow(oldData, values);
                }

                db.insert("plan_table", null, values);
            } while (oldData.moveToNext());
        }

        oldData.close();
        db.execSQL("DROP TABLE IF EXISTS 'plan_table_old'");
    }

    /**
     * Only the copy's row changes: its id_of_origin_plan becomes origin, which getPlansByOriginId
     * later queries and clearOriginPlanReference resets to -1 when the origin is deleted.
     */
    public void setOriginPlan(long origin, long copy) {
        ContentValues copyValues = new ContentValues();
        copyValues.put("id_of_origin_plan", origin);
        openWritableDatabase().update("plan_table", copyValues, "_id=?", new String[]{
                String.valueOf(copy)
        });
    }

    /**
     * Synchronized so two threads can't build two instances; the application context is taken from
     * whatever context is passed in.
     */
    public static synchronized MedicationDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MedicationDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns last_recip_id or last_sender_id of the plan depending on recipient, and -1 when no
     * plan row has that id.
     */
    private long getLastContactId(long planId, boolean recipient) {
        database = openWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM plan_table WHERE _id=?", new String[]{
                String.valueOf(planId)
        });
        long value = -1;
        if (cursor.moveToFirst()) {
            value = CursorUtils.getLongOr(cursor, recipient ? "last_recip_id" : "last_sender_id", -1);
        }
        cursor.close();
        return value;
    }

    public long getLastRecipId(long planId) {
        return getLastContactId(planId, true);
    }

    /**
     * Plans copied from the deleted plan get id_of_origin_plan -1, the same value plans that were
     * never copied carry. Writes through the database field, which deletePlan has just set to a
     * writable handle.
     */
    private void clearOriginPlanReference(long removedPlanId) {
        ContentValues values = new ContentValues();
        values.put("id_of_origin_plan", -1);
        database.update("plan_table", values, "id_of_origin_plan=?", new String[]{
                String.valueOf(removedPlanId)
        });
    }

    /**
     * Listeners are keyed by medication id in a static map. A later registration for the same id
     * replaces the earlier one, and clearListeners drops all of them.
     */
    interface ChangeListener {
        /**
         * Receives the entry object passed to updateMedicationDetails, including change flags set
         * during comparison, not a copy re-read from the table.
         */
        void onMedicationChanged(MedicationEntry medication);
    }

    /**
     * The plan must exist, because its profile id is read from getPlan's result. The address is
     * matched against the profile's existing list of the same kind and inserted only if new; its
     * id is then stored as the plan's last recipient or sender and returned.
     */
    private long assignAddressToPlan(ContactCard address, long planId, boolean recipient) {
        database = openWritableDatabase();
        MedicationPlan plan = getPlan(planId);
        long addressId = findOrInsertAddress(address, plan.getProfileId(), recipient);
        database = openWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(recipient ? "last_recip_id" : "last_sender_id", addressId);
        database.update("plan_table", values, "_id=? ", new String[]{
                String.valueOf(planId)
        });
        return addressId;
    }

    /**
     * Returns active and paused rows together ordered by position alone, so entries of the two
     * lists interleave; the caller closes the cursor.
     */
    private Cursor queryMedsCursor(long planId) {
        database = openReadableDatabase();
        return database.rawQuery("SELECT * FROM meds WHERE plan_id=? ORDER BY position ASC", new String[]{
                String.valueOf(planId)
        });
    }

    public long setRecipientAddress(ContactCard address, long planId) {
        return assignAddressToPlan(address, planId, true);
    }

    /**
     * Asks sqlite_master for a table of that name; onUpgrade uses it so creating the address,
     * salutation and mail tables doesn't fail on databases that already have them.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{
                tableName
        });
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Copies the plan and archives the original; duplicatePlan does the work.
     */
    public long copyPlan(long planId) {
        return duplicatePlan(planId, true);
    }

    /**
     * Creates all seven tables in their current form; onCreate and resetDatabase go through here,
     * and so does the first upgrade step through onCreate.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(createProfileTableSql);
        db.execSQL(createPlanTableSql);
        db.execSQL(createMedsTableSql);
        db.execSQL(createMyAddressesTableSql);
        db.execSQL(createSalutationsTableSql);
        db.execSQL(createAthinaRecipMailsTableSql);
        db.execSQL(createAthinaSalutationsTableSql);
    }

    /**
     * includeHeaders is passed on to readMedsWithSections, which then inserts a synthetic header
     * item before each section; queryActiveMeds does the same for is_paused=0.
     */
    private List<MedicationEntry> queryPausedMeds(long planId, boolean includeHeaders) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM meds WHERE plan_id=? AND is_paused=1  ORDER BY position ASC",
                new String[]{String.valueOf(planId)}
        );
        List<MedicationEntry> result = readMedsWithSections(cursor, includeHeaders);
        cursor.close();
        return result;
    }

    /**
     * The recipient flag and profile id of the row are not read; callers know both from the query
     * they ran.
     */
    private ContactCard cursorToAddress(Cursor cursor) {
        long id = CursorUtils.getLongOr(cursor, "_id", -1);
        String name = CursorUtils.getStringOr(cursor, "addr_name", null);
        String street = CursorUtils.getStringOr(cursor, "addr_strasse", null);
        String postal = CursorUtils.getStringOr(cursor, "addr_plz", null);
        String city = CursorUtils.getStringOr(cursor, "addr_ort", null);
        String email = CursorUtils.getStringOr(cursor, "addr_email", null);
        return ContactCard.createEmpty()
                .setRecordId(id)
                .setName(name)
                .setStreet(street)
                .setPostalCode(postal)
                .setCity(city)
                .setEmail(email);
    }

    /**
     * The plan is touched whenever its id is 0 or more; the touchPlan flag instead decides whether
     * an activation note is appended to zusatzzeile. Both list sizes come from the
     * header-including getters, so they can exceed the number of stored rows; the shifts only use
     * them as upper bounds for the positions to move.
     */
    private void activateMedicationAt(MedicationEntry entry, boolean touchPlan) {
        // Counts and the target slot are taken while the entry is still paused, so
        // computeInsertPosition does not see the entry among the active ones.
        int activeCount = getActiveMeds(entry.getPlanId()).size();
        int position = computeInsertPosition(entry, true);
        if (entry.getPlanId() >= 0) {
            touchPlan(entry.getPlanId());
        }
        int pausedCount = getPausedMeds(entry.getPlanId()).size();
        String sql = "UPDATE meds SET is_paused= 0,position=" + position;
        if (touchPlan) {
            // The note is joined to the existing text with "; " only when that text isn't blank,
            // then trimmed; substr from 0 with length 200 caps the stored text, and because SQLite
            // counts characters from 1, at most 199 remain.
            sql += ",zusatzzeile=substr(trim(zusatzzeile || '";
            if (AppUtils.isNotBlank(getMedication(entry.getEntryId()).getMoreInfo())) {
                sql += "; ";
            }
            sql += context.getString(R.string.aktivated_on) + currentDateTime() + "'), 0, 200)";
        }
        sql += " WHERE _id=" + entry.getEntryId();
        database = openWritableDatabase();
        // Both shifts run before the row is rewritten: the first opens the target slot among
        // active rows, the second closes the gap in the paused list, and the entry is excluded
        // from both because it is not yet active and the paused shift moves only positions above
        // its own. Example: active rows at 0-2 and a paused entry at 0 going to active slot 1:
        // active rows 1 and 2 become 2 and 3, paused row 1 becomes 0, then the entry turns active
        // at 1.
        database.execSQL(buildMedPositionShiftSql(entry.getPlanId(), true, activeCount, position));
        database.execSQL(buildMedPositionShiftSql(entry.getPlanId(), false, entry.getPosition(), pausedCount));
        database.execSQL(sql);
    }

    /**
     * Newest rows first by _id, with the row whose id equals selectedId moved to the front;
     * passing -1 leaves the order untouched, as row ids that insert assigns are positive.
     */
    private List<Pair2<Long, String>> getAthinaSalutations(long profileId, long selectedId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM athina_salutations WHERE ath_sal_profil_id=? ORDER BY _id DESC",
                new String[]{String.valueOf(profileId)}
        );
        List<Pair2<Long, String>> salutations = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Pair2<Long, String> salutation = new Pair2<>(
                        CursorUtils.getLongOr(cursor, "_id", -1),
                        CursorUtils.getStringOr(cursor, "ath_sal_salut", null)
                );
                if (CursorUtils.getLongOr(cursor, "_id", -1) == selectedId) {
                    salutations.add(0, salutation);
                } else {
                    salutations.add(salutation);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return salutations;
    }

    /**
     * Column-to-field pairing that insertProfile and updateProfile write back: img_path holds the
     * path of the profile photo.
     */
    private Patient cursorToProfile(Cursor cursor) {
        Patient profile = Patient.createEmpty();
        profile.setId(CursorUtils.getLongOr(cursor, "_id", -1));
        profile.setFirstName(CursorUtils.getStringOr(cursor, "vorname", null));
        profile.setLastName(CursorUtils.getStringOr(cursor, "name", null));
        profile.setPhone(CursorUtils.getStringOr(cursor, "telnr", null));
        profile.setEmail(CursorUtils.getStringOr(cursor, "email", null));
        profile.setBirthDate(CursorUtils.getStringOr(cursor, "geburtstag", null));
        profile.setStreet(CursorUtils.getStringOr(cursor, "strasse", null));
        profile.setPostalCode(CursorUtils.getStringOr(cursor, "plz", null));
        profile.setCity(CursorUtils.getStringOr(cursor, "ort", null));
        profile.setGenderCode(CursorUtils.getIntOr(cursor, "sex_pos", -1));
        profile.setSize(CursorUtils.getStringOr(cursor, "groesse", null));
        profile.setWeight(CursorUtils.getStringOr(cursor, "gewicht", null));
        profile.setAllergies(CursorUtils.getStringOr(cursor, "allergien", null));
        // Flags here go through getBooleanOr, unlike the == 1 test in cursorToPlan.
        profile.setPregnant(CursorUtils.getBooleanOr(cursor, "schwanger", false));
        profile.setBreastfeeding(CursorUtils.getBooleanOr(cursor, "stillend", false));
        profile.setCreatinine(CursorUtils.getStringOr(cursor, "kreatinin", null));
        profile.setImagePath(CursorUtils.getStringOr(cursor, "img_path", null));
        profile.setPosition(CursorUtils.getIntOr(cursor, "position", -1));
        profile.setLastAthinaRecipientId(CursorUtils.getIntOr(cursor, "last_athina_recip_id", -1));
        profile.setLastAthinaSalutationId(CursorUtils.getIntOr(cursor, "last_athina_salutation_id", -1));
        profile.setDemoProfile(CursorUtils.getBooleanOr(cursor, "is_demo_profil", false));
        return profile;
    }

    /**
     * Removes the profile's rows from the four per-profile tables one after another; deleteProfile
     * calls it after the plans are gone.
     */
    private void deleteAddressesForProfile(long profileId) {
        database = openWritableDatabase();
        database.delete("my_addresses", "addr_profil_id=?", new String[]{
                String.valueOf(profileId)
        });
        database.delete("salutations", "sal_profil_id=?", new String[]{
                String.valueOf(profileId)
        });
        database.delete("athina_recip_mails", "ath_recip_profil_id=?", new String[]{
                String.valueOf(profileId)
        });
        database.delete("athina_salutations", "ath_sal_profil_id=?", new String[]{
                String.valueOf(profileId)
        });
    }

    // Keeps the entry inside its existing section; otherwise tries every section boundary
    // and picks the slot with the highest layout score.
    private int computeInsertPosition(MedicationEntry entry, boolean active) {
        int index = 0;
        long planId = entry.getPlanId();
        List<MedicationEntry> meds;
        if (active) {
            // The lists are read without header items, so the returned index is a row position in
            // the chosen list.
            meds = queryActiveMeds(planId, false);
        } else {
            meds = queryPausedMeds(planId, false);
        }
        // Finds the first entry whose section title equals the new entry's; sectionIndex becomes
        // -1 when no entry shares it.
        int sectionIndex = 0;
        while (true) {
            if (sectionIndex >= meds.size()) {
                sectionIndex = -1;
                break;
            }
            if (meds.get(sectionIndex).getSectionTitle().equals(entry.getSectionTitle())) {
                break;
            }
            sectionIndex++;
        }
        if (sectionIndex >= 0) {
            // Walks through that section. An entry of type R or X goes after the whole section;
            // any other type stops at the first R or X entry, so other types stay ahead of them.
            // Example: a section at indexes 2-4 holding types A, R, X (A being any other type)
            // gives 3 for a new A entry and 5 for a new R entry.
            for (; sectionIndex < meds.size()
                    && meds.get(sectionIndex).getSectionTitle().equals(entry.getSectionTitle())
                    && (entry.getType().equals("R")
                    || entry.getType().equals("X")
                    || !meds.get(sectionIndex).getType().equals("R") && !meds.get(sectionIndex).getType().equals("X"));
                 sectionIndex++) {
            }
            return sectionIndex;
        }
        // No matching section: the candidates are index 0, the start of each later section and the
        // end of the list, each scored with the entry inserted there. The best starts at -1 and
        // Integer.MIN_VALUE, and the strict greater-than keeps the earliest of equally scored
        // slots.
        Pair2<Integer, Integer> best = new Pair2<>(-1, Integer.MIN_VALUE);
        while (index < meds.size() + 1) {
            List<MedicationEntry> candidate = new ArrayList<>(meds);
            candidate.add(index, entry);
            int score = scoreList(candidate);
            if (score > best.getSecond()) {
                best = new Pair2<>(index, score);
            }
            if (index >= meds.size()) {
                break;
            }
            String section = meds.get(index).getSectionTitle();
            // Skips to the first index of the next section. Example: titles S1, S1, S2 give the
            // candidates 0, 2 and 3.
            for (; index < meds.size() && section.equals(meds.get(index).getSectionTitle()); index++) {
            }
        }
        return best.getFirst();
    }

    private void deleteRecipMail(long mailId) {
        database = openWritableDatabase();
        database.delete("athina_recip_mails", "_id=?", new String[]{
                String.valueOf(mailId)
        });
    }

    /**
     * Opens or closes a slot for a row moving from oldIndex to newIndex within one list of one
     * plan. Moving from 1 to 4 lowers rows at 2-4 by one; moving from 4 to 1 raises rows at 1-3 by
     * one. The bounds exclude the moving row's own position, so it is left alone and the caller
     * writes its new position afterwards.
     */
    private String buildMedPositionShiftSql(long planId, boolean active, int oldIndex, int newIndex) {
        int pausedFlag = !active ? 1 : 0;
        String sql;
        if (oldIndex < newIndex) {
            sql = "UPDATE meds SET position=position -1 WHERE plan_id=" + planId
                    + " AND position>" + oldIndex
                    + " AND position<=" + newIndex;
        } else if (newIndex < oldIndex) {
            sql = "UPDATE meds SET position=position +1 WHERE plan_id=" + planId
                    + " AND position<" + oldIndex
                    + " AND position>=" + newIndex;
        } else {
            // Equal indexes give a statement that leaves every position as it is, so callers can
            // execute the result unconditionally.
            return "UPDATE meds SET position=position";
        }
        // Limits the shift to the active (0) or paused (1) list.
        return sql + " AND is_paused=" + pausedFlag;
    }

    private void deleteAthinaSalutation(long salutationId) {
        database = openWritableDatabase();
        database.delete("athina_salutations", "_id=?", new String[]{
                String.valueOf(salutationId)
        });
    }

    /**
     * Same scheme for the plans of one profile, limited to the active (is_archived 0) or archived
     * (1) list.
     */
    private String buildPlanPositionShiftSql(long profileId, boolean active, int oldIndex, int newIndex) {
        int archivedFlag = !active ? 1 : 0;
        String sql;
        if (oldIndex < newIndex) {
            sql = "UPDATE plan_table SET position=position-1 WHERE profil_id=" + profileId
                    + " AND position>" + oldIndex
                    + " AND position<=" + newIndex;
        } else if (newIndex < oldIndex) {
            sql = "UPDATE plan_table SET position=position+1 WHERE profil_id=" + profileId
                    + " AND position<" + oldIndex
                    + " AND position>=" + newIndex;
        } else {
            return "UPDATE plan_table SET position=position";
        }
        return sql + " AND is_archived=" + archivedFlag;
    }

    /**
     * Profiles share one global order, so no group condition is added; for equal indexes the
     * returned statement leaves every position as it is.
     */
    private String buildProfilePositionShiftSql(int oldIndex, int newIndex) {
        if (oldIndex < newIndex) {
            return "UPDATE profile_table SET position=position-1 WHERE position>" + oldIndex
                    + " AND position<=" + newIndex;
        }
        if (newIndex >= oldIndex) {
            return "UPDATE plan_table SET position=position";
        }
        return "UPDATE profile_table SET position=position+1 WHERE position<" + oldIndex
                + " AND position>=" + newIndex;
    }

    /**
     * A plan id of 0 or more is touched before its entries are deleted; no positions need shifting
     * because the plan's whole list goes.
     */
    private void deleteMedsForPlan(long planId) {
        if (planId >= 0) {
            touchPlan(planId);
        }
        openWritableDatabase().delete("meds", "plan_id=?", new String[]{
                String.valueOf(planId)
        });
    }

    /**
     * Same ordering as getAthinaSalutations, over the salutations table.
     */
    private List<Pair2<Long, String>> getSalutationEntries(long profileId, long selectedId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM salutations WHERE sal_profil_id=? ORDER BY _id DESC",
                new String[]{String.valueOf(profileId)}
        );
        List<Pair2<Long, String>> salutations = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Pair2<Long, String> salutation = new Pair2<>(
                        CursorUtils.getLongOr(cursor, "_id", -1),
                        CursorUtils.getStringOr(cursor, "sal_salutations", null)
                );
                if (CursorUtils.getLongOr(cursor, "_id", -1) == selectedId) {
                    salutations.add(0, salutation);
                } else {
                    salutations.add(salutation);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return salutations;
    }

    private void deleteSalutation(long salutationId) {
        database = openWritableDatabase();
        database.delete("salutations", "_id=?", new String[]{
                String.valueOf(salutationId)
        });
    }

    private List<MedicationEntry> queryActiveMeds(long planId, boolean includeHeaders) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM meds WHERE plan_id=? AND is_paused=0  ORDER BY position ASC",
                new String[]{String.valueOf(planId)}
        );
        List<MedicationEntry> result = readMedsWithSections(cursor, includeHeaders);
        cursor.close();
        return result;
    }

    /**
     * Index of the last group, -1 for an empty list; used by the scoring rule for the notice
     * category.
     */
    private static Integer lastIndex(List<MedicationGroup> groups) {
        return groups.size() - 1;
    }

    /**
     * Mirror of planToValues. The stored list position is read into setListPosition, and the callers
     * use getListPosition() as the plan's current position. Integer flags count as true only when they
     * equal 1, so the -1 fallback reads as false.
     */
    private MedicationPlan cursorToPlan(Cursor cursor) {
        MedicationPlan plan = new MedicationPlan();

        plan.setPlanId(CursorUtils.getLongOr(cursor, "_id", -1));
        plan.setProfileId(CursorUtils.getLongOr(cursor, "profil_id", -1));
        plan.setListPosition(CursorUtils.getIntOr(cursor, "position", -1));
        plan.setOriginPlanId(CursorUtils.getLongOr(cursor, "id_of_origin_plan", -1));
        plan.setLocallyModified(CursorUtils.getIntOr(cursor, "is_edited", -1) == 1);
        plan.setLocked(CursorUtils.getIntOr(cursor, "is_patient", -1) == 1);
        plan.setAthinaImport(CursorUtils.getIntOr(cursor, "is_athina_reprint", -1) == 1);
        plan.setArchived(CursorUtils.getIntOr(cursor, "is_archived", -1) == 1);
        plan.setTitle(CursorUtils.getStringOr(cursor, "name_of_plan", null));
        plan.setFormatVersion(CursorUtils.getStringOr(cursor, "version", null));
        plan.setLanguage(CursorUtils.getStringOr(cursor, "sprechkennzeichnung", null));
        plan.setExternalId(CursorUtils.getStringOr(cursor, "egk", null));
        plan.setPatientFirstname(CursorUtils.getStringOr(cursor, "vorname", null));
        plan.setPatientLastname(CursorUtils.getStringOr(cursor, "nachname", null));
        plan.setPatientBirthdate(CursorUtils.getStringOr(cursor, "geburtstag", null));
        plan.setPatientSex(CursorUtils.getIntOr(cursor, "sex_pos", -1));
        plan.setPatientTitle(CursorUtils.getStringOr(cursor, "titel", null));
        plan.setPatientPreface(CursorUtils.getStringOr(cursor, "vorsatzwort", null));
        plan.setPatientSuffix(CursorUtils.getStringOr(cursor, "namenszusatz", null));
        plan.setImportDetails(CursorUtils.getStringOr(cursor, "printer_import_details", null));
        plan.setCreatorDoctorNumber(CursorUtils.getStringOr(cursor, "arztnr", null));
        plan.setCreatorPharmacyId(CursorUtils.getStringOr(cursor, "apotheken_idf", null));
        plan.setCreatorHospitalId(CursorUtils.getStringOr(cursor, "krankenhaus_kennzeichen", null));
        plan.setCreatorName(CursorUtils.getStringOr(cursor, "name_of_professional", null));
        plan.setCreatorStreet(CursorUtils.getStringOr(cursor, "strasse", null));
        plan.setCreatorPLZ(CursorUtils.getStringOr(cursor, "plz", null));
        plan.setCreatorTown(CursorUtils.getStringOr(cursor, "ort", null));
        plan.setCreatorPhone(CursorUtils.getStringOr(cursor, "telnr", null));
        plan.setCreatorMail(CursorUtils.getStringOr(cursor, "email", null));
        plan.setPatientAllergies(CursorUtils.getStringOr(cursor, "allergien", null));
        plan.setPatientPregnant(CursorUtils.getIntOr(cursor, "schwanger", -1));
        plan.setPatientBreastfeeding(CursorUtils.getIntOr(cursor, "stillend", -1));
        plan.setPatientWeight(CursorUtils.getStringOr(cursor, "gewicht", null));
        plan.setPatientHeight(CursorUtils.getStringOr(cursor, "groesse", null));
        plan.setPatientCreatinine(CursorUtils.getStringOr(cursor, "kreatinin", null));
        plan.setPatientFreetext(CursorUtils.getStringOr(cursor, "freitext", null));
        plan.setDateUpdated(CursorUtils.getStringOr(cursor, "akt_date", null));
        plan.setLastRecipientId(CursorUtils.getLongOr(cursor, "last_recip_id", -1));
        plan.setLastSenderId(CursorUtils.getLongOr(cursor, "last_sender_id", -1));
        plan.setLastSalutationId(CursorUtils.getLongOr(cursor, "last_sal_id", -1));

        return plan;
    }

    // Sums the scores of all layout rules for the given medication order.
    int scoreList(List<MedicationEntry> entries) {
        int acc = 0;
        // Rules score the list of groups that GroupingUtils builds from the entries, not single
        // entries.
        List<MedicationGroup> groups = GroupingUtils.groupByKey(entries);

        // Matches groups whose entries are all of type R or X; used on both sides of one pair rule
        // and inside isOtherGroup and isFixedGroup.
        GroupFilter isSpecialType = (MedicationGroup group) -> (
                isRecipeOnlyGroup(group
        ));

        // The first two rules pair a category with an index function, firstIndex for the
        // blank-named category and lastIndex for the notice category, and the third pairs the two
        // observation predicates; those three are built with 0 and -10000, the other seven with
        // one weight each between 8 and 20.
        ScoreRule[] rules = {
                new ListIndexRule(
                        0,
                        -10000,
                        MedicationCategory.fromName(""),
                        MedicationDbHelper::firstIndex
                ),

                new ListIndexRule(
                        0,
                        -10000,
                        new MedicationCategory.ActualityNoticeCategory(),
                        MedicationDbHelper::lastIndex
                ),
                new PredicateRule(
                        0,
                        -10000,
                        MedicationDbHelper::isObservationGroup,
                        MedicationDbHelper::isObservationOrNoticeGroup
                ),

                new CategoryPairRule(
                        10,
                        new MedicationCategory.PatientPermanentCategory(),
                        new MedicationCategory.PatientOnDemandCategory()
                ),
                new CategoryPairRule(
                        20,
                        new MedicationCategory.PatientOnDemandCategory(),
                        new MedicationCategory.SelfMedicationCategory()
                ),
                new CategoryPairRule(
                        20,
                        new MedicationCategory.PatientPermanentCategory(),
                        new MedicationCategory.SelfMedicationCategory()
                ),
                new CategoryPairRule(
                        20,
                        new MedicationCategory.PatientMedicationCategory(),
                        new MedicationCategory.SelfMedicationCategory()
                ),
                new CategoryPairRule(
                        15,
                        isSpecialType,
                        isSpecialType
                ),
                new CategoryPairRule(
                        10,
                        item -> (MedicationDbHelper.isOtherGroup(isSpecialType, item)),
                        item -> (MedicationDbHelper.isFixedGroup(isSpecialType, item))
                ),
                new CategoryPairRule(
                        8,
                        new MedicationCategory.PatientObservationCategory(),
                        new MedicationCategory.ObservationCategory()
                ),
        };

        // The score is the plain sum over all ten rules; computeInsertPosition keeps the candidate
        // order with the highest sum.
        for (int index = 0; index < rules.length; index++) {
            acc += rules[index].score(groups);
        }

        return acc;
    }

    /**
     * A group with no entries counts as matching, since the loop finds nothing to reject.
     */
    private static boolean isRecipeOnlyGroup(MedicationGroup group) {
        for (MedicationEntry entry : group.getEntries()) {
            if (!entry.getType().equals("R") &&
                    !entry.getType().equals("X")) {
                return false;
            }
        }
        return true;
    }

    /**
     * All tables are dropped and recreated inside one transaction; if any statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls everything back. The bitmap
     * disk cache is cleared after the transaction is marked successful but before it ends.
     */
    public void resetDatabase() {
        database = openWritableDatabase();
        database.beginTransaction();
        try {
            database.execSQL("DROP TABLE profile_table");
            database.execSQL("DROP TABLE plan_table");
            database.execSQL("DROP TABLE meds");
            database.execSQL("DROP TABLE my_addresses");
            database.execSQL("DROP TABLE salutations");
            database.execSQL("DROP TABLE athina_recip_mails");
            database.execSQL("DROP TABLE athina_salutations");

            createTables(database);

            database.setTransactionSuccessful();
            BitmapLoader.clearDiskCache(context);

        } finally {
            database.endTransaction();
        }
    }

    /**
     * Opens a writable handle because queryAddresses reads through the database field; the plan
     * must exist.
     */
    private List<ContactCard> getAddressesForPlan(long planId, boolean recipient, long selectedId) {
        database = openWritableDatabase();
        MedicationPlan plan = getPlan(planId);
        return queryAddresses(recipient, plan.getProfileId(), selectedId);
    }

    /**
     * Recipient or sender rows of the profile, newest first, with the selectedId row moved to the
     * front; -1 selects none.
     */
    private List<ContactCard> queryAddresses(boolean recipient, long profileId, long selectedId) {
        List<ContactCard> addresses = new ArrayList<>();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM my_addresses WHERE addr_is_recip=? AND addr_profil_id=? ORDER BY _id DESC",
                new String[]{
                        recipient ? "1" : "0",
                        String.valueOf(profileId)
                }
        );
        if (cursor.moveToFirst()) {
            do {
                long id = CursorUtils.getLongOr(cursor, "_id", -1);
                ContactCard address = cursorToAddress(cursor);
                if (selectedId == id) {
                    addresses.add(0, address);
                } else {
                    addresses.add(address);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return addresses;
    }

    /**
     * Active and archived plans together, ordered by position only, so the two lists interleave.
     */
    private Cursor queryPlansForProfile(long profileId) {
        return openReadableDatabase().rawQuery(
                "SELECT * FROM plan_table WHERE profil_id=? ORDER BY position ASC",
                new String[]{
                        String.valueOf(profileId)
                }
        );
    }

    /**
     * Categories are compared by name against fresh instances on each call; a group counts when it
     * is in one of the PatientPermanent, PatientOnDemand, PatientMedication or SelfMedication
     * categories or matches isSpecialType.
     */
    private static boolean isFixedGroup(GroupFilter isSpecialType, MedicationGroup group) {
        return group.getCategory().getName().equals(new MedicationCategory.PatientPermanentCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.PatientOnDemandCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.PatientMedicationCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.SelfMedicationCategory().getName())
                || isSpecialType.matches(group);
    }

    /**
     * Mirror of activateMedicationAt without a note: counts and target are taken while the entry
     * is active, the active shift closes its gap, the paused shift opens the target slot, then the
     * row is marked paused there. The plan is touched when its id is 0 or more.
     */
    private void pauseMedicationAt(MedicationEntry entry, boolean touchPlan) {
        List<MedicationEntry> pausedMeds = getPausedMeds(entry.getPlanId());
        int activeCount = getActiveMeds(entry.getPlanId()).size();
        int pausedCount = pausedMeds.size();
        int position = computeInsertPosition(entry, false);
        if (entry.getPlanId() >= 0) {
            touchPlan(entry.getPlanId());
        }
        String sql = "UPDATE meds SET is_paused= 1,position=" + position;
        sql += " WHERE _id=" + entry.getEntryId();
        database = openWritableDatabase();
        // Example: active rows at 0-3 with the entry at 1 make rows 2 and 3 become 1 and 2; with
        // target 0 in the paused list, every paused row moves up by one before the entry takes 0.
        database.execSQL(buildMedPositionShiftSql(entry.getPlanId(), true, entry.getPosition(), activeCount));
        database.execSQL(buildMedPositionShiftSql(entry.getPlanId(), false, pausedCount, position));
        database.execSQL(sql);
    }

    /**
     * A LIMIT 1 query is enough, as the cursor reports the table's columns even when it returns no
     * row. Table and column names are concatenated into the SQL, so only constant names are passed
     * in.
     */
    private void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
        if (cursor.getColumnIndex(column) < 0) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        }
        cursor.close();
    }

    /**
     * Each row is loaded again through getMedication. An empty cursor with includeHeaders yields a
     * single blank header with plan id -1, so a header-including list is never empty.
     */
    private List<MedicationEntry> readMedsWithSections(Cursor cursor, boolean includeHeaders) {
        List<MedicationEntry> items = new ArrayList<>();
        if (!cursor.moveToFirst()) {
            if (items.isEmpty() && includeHeaders) {
                items.add(MedicationEntry.createSectionHeader("", -1));
            }
            return items;
        }
        String currentSection = "";
        do {
            MedicationEntry entry = getMedication(CursorUtils.getLongOr(cursor, "_id", -1));
            // A header item is added whenever an entry's section title differs from the previous
            // one, counting from an initial empty title.
            if (includeHeaders && !currentSection.equals(entry.getSectionTitle())) {
                currentSection = entry.getSectionTitle();
                if (currentSection.equals("")) {
                    items.add(MedicationEntry.createSectionHeader("", entry.getPlanId()));
                } else {
                    items.add(MedicationEntry.createSectionHeader(currentSection, entry.getPlanId()));
                }
            }
            items.add(entry);
        } while (!cursor.isLast() && cursor.moveToNext());
        if (items.isEmpty() && includeHeaders) {
            items.add(MedicationEntry.createSectionHeader("", -1));
        }
        return items;
    }

    /**
     * Exact text match within one profile; -1 when no row matches.
     */
    private long findRecipMailId(String email, long profileId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM athina_recip_mails WHERE ath_recip_email=? AND ath_recip_profil_id=?",
                new String[]{
                        email,
                        String.valueOf(profileId)
                }
        );
        long id = -1;
        if (cursor.moveToFirst()) {
            id = CursorUtils.getLongOr(cursor, "_id", -1);
        }
        cursor.close();
        return id;
    }

    /**
     * Same lookup over athina_salutations.
     */
    private long findAthinaSalutationId(String salutation, long profileId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM athina_salutations WHERE ath_sal_salut=? AND ath_sal_profil_id=?",
                new String[]{
                        salutation,
                        String.valueOf(profileId)
                }
        );
        long id = -1;
        if (cursor.moveToFirst()) {
            id = CursorUtils.getLongOr(cursor, "_id", -1);
        }
        cursor.close();
        return id;
    }

    /**
     * Print order: regular active entries, then paused entries retitled with the paused category
     * name (only on these objects, not in the table), then patient observations, then
     * observations, then a generated notice dated today. Active observation notes and notices
     * appear only if their section is one of the two observation categories.
     */
    public List<MedicationEntry> getPrintableMeds(long planId) {
        List<MedicationEntry> activeMeds = queryActiveMeds(planId, false);
        List<MedicationEntry> pausedMeds = queryPausedMeds(planId, false);
        for (MedicationEntry entry : pausedMeds) {
            entry.setSectionTitle(new MedicationCategory.PausedCategory().getName());
        }
        List<MedicationEntry> meds = new ArrayList<>();
        for (MedicationEntry entry : activeMeds) {
            // Regular entries are those that are neither observation notes nor in a special
            // section.
            if (!entry.isObservationNote() && !entry.isSpecialSection()) {
                meds.add(entry);
            }
        }
        meds.addAll(pausedMeds);
        for (MedicationEntry entry : activeMeds) {
            if (entry.getSectionTitle().equals(new MedicationCategory.PatientObservationCategory().getName())) {
                meds.add(entry);
            }
        }
        for (MedicationEntry entry : activeMeds) {
            if (entry.getSectionTitle().equals(new MedicationCategory.ObservationCategory().getName())) {
                meds.add(entry);
            }
        }
        // A final free-text entry is built from the actuality_notice string filled with
        // currentDate(), in the notice category.
        meds.add(MedicationEntry.createFreeTextEntry(
                context.getString(R.string.actuality_notice, currentDate()),
                new MedicationCategory.ActualityNoticeCategory().getName(),
                planId
        ));
        return meds;
    }

    /**
     * Shifts the other profiles first, then writes the new position. Example: moving from 3 to 1
     * raises the profiles at 1 and 2 by one, then this profile takes 1.
     */
    void moveProfile(long profilId, int oldProfilPosition, int newProfilPosition) {
        ContentValues values = new ContentValues();
        values.put("position", newProfilPosition);

        String shiftSql = buildProfilePositionShiftSql(oldProfilPosition, newProfilPosition);
        AppLog.infoAndSave(context, "DbHelper: moveProfil", "moveProfilToPos()" +
                " old:" + oldProfilPosition +
                " new:" + newProfilPosition);
        database = openWritableDatabase();
        if (!shiftSql.equals("")) {
            database.execSQL(shiftSql);
        }
        database.update(
                "profile_table",
                values,
                "_id=?",
                new String[]{String.valueOf(profilId)}
        );
    }

    /**
     * The new plan first gets the position after the last plan in its list (the row count before
     * the insert) and is then moved to 0. Example: with three active plans at 0-2, the new one is
     * inserted at 3, the shift raises 0-2 to 1-3 and the new plan takes 0.
     */
    public long insertPlan(MedicationPlan plan) {
        int position = plan.isArchived()
                ? queryArchivedPlans(plan.getProfileId()).getCount()
                : queryActivePlans(plan.getProfileId()).getCount();
        ContentValues values = planToValues(plan, position, true);
        long planId = openWritableDatabase().insert("plan_table", null, values);
        movePlanToPosition(planId, position, 0);
        return planId;
    }

    /**
     * Matching uses ContactCard.equals through indexOf; on a match the stored row's id is
     * returned, otherwise the id the insert returns. Inserts through the database field, so a
     * handle must already be open.
     */
    public long findOrInsertAddress(ContactCard address, long profileId, boolean recipient) {
        List<ContactCard> existingAddresses = getAddresses(recipient, profileId);
        int index = existingAddresses.indexOf(address);
        return index >= 0
                ? existingAddresses.get(index).getRecordId()
                : database.insert("my_addresses", null, addressToValues(address, profileId, recipient));
    }

    /**
     * Copies of one plan, newest first.
     */
    public List<MedicationPlan> getPlansByOriginId(long originId) {
        Cursor cursor = openReadableDatabase().query(
                "plan_table",
                null,
                "id_of_origin_plan=?",
                new String[]{
                        String.valueOf(originId)
                },
                null,
                null,
                "_id DESC"
        );
        List<MedicationPlan> plans = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                plans.add(cursorToPlan(cursor));
            } while (cursor.moveToNext());
        }
        return plans;
    }

    /**
     * Returns the existing id for the same text and profile, otherwise inserts; the insert goes
     * through the database field set by findSalutationId.
     */
    public long findOrInsertSalutation(String salutation, long profileId) {
        long id = findSalutationId(salutation, profileId);
        if (id >= 0) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("sal_salutations", salutation);
        values.put("sal_profil_id", profileId);
        return database.insert("salutations", null, values);
    }

    /**
     * The new profile is stored at position 0 without shifting the others. The id returned is the
     * highest _id in the table, read by getLastProfileId, not the value insert returns.
     */
    public long insertProfile(Patient profile) {
        database = openWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vorname", profile.getFirstName());
        values.put("name", profile.getLastName());
        values.put("telnr", profile.getPhone());
        values.put("email", profile.getEmail());
        values.put("geburtstag", profile.getBirthDate());
        values.put("strasse", profile.getStreet());
        values.put("plz", profile.getPostalCode());
        values.put("ort", profile.getCity());
        values.put("sex_pos", profile.getGenderCode());
        values.put("groesse", profile.getSize());
        values.put("gewicht", profile.getWeight());
        values.put("allergien", profile.getAllergies());
        values.put("schwanger", profile.isPregnant() ? 1 : 0);
        values.put("stillend", profile.isBreastfeeding() ? 1 : 0);
        values.put("kreatinin", profile.getCreatinine());
        values.put("img_path", profile.getImagePath());
        values.put("position", 0);
        values.put("last_athina_recip_id", profile.getLastAthinaRecipientId());
        values.put("last_athina_salutation_id", profile.getLastAthinaSalutationId());
        values.put("is_demo_profil", profile.isDemoProfile());
        database.insert("profile_table", null, values);
        return getLastProfileId();
    }

    void clearListeners() {
        listenersById.clear();
    }

    /**
     * The plan is not touched, so akt_date and is_edited stay as they were.
     */
    public void renamePlan(long planId, String newName) {
        ContentValues values = new ContentValues();
        values.put("name_of_plan", newName);
        openWritableDatabase().update("plan_table", values, "_id=?", new String[]{
                String.valueOf(planId)
        });
    }

    /**
     * Writes the position directly, without shifting other profiles as moveProfile does.
     */
    void updateProfilePosition(int profilId, int position) {
        database = openWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("position", position);
        database.update("profile_table", values, "_id=?", new String[]{
                String.valueOf(profilId)
        });
    }

    /**
     * last_sal_id of the plan, or -1 when no plan row has the id.
     */
    public long getLastSalId(long planId) {
        database = openWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM plan_table WHERE _id=?", new String[]{
                String.valueOf(planId)
        });
        long id = -1;
        if (cursor.moveToFirst()) {
            id = CursorUtils.getLongOr(cursor, "last_sal_id", -1);
        }
        cursor.close();
        return id;
    }

    /**
     * Rewrites positions as 0, 1, 2 and so on in the current order, separately for the active and
     * the paused list; stored positions 0, 2, 5 become 0, 1, 2. Updates go through the handle the
     * preceding query left in database.
     */
    public void renumberMeds(long planId) {
        List<MedicationEntry> activeMeds = queryActiveMeds(planId, false);
        int position = 0;
        for (MedicationEntry entry : activeMeds) {
            ContentValues values = new ContentValues();
            values.put("position", position);
            database.update("meds", values, "_id=?", new String[]{
                    String.valueOf(entry.getEntryId())
            });
            position++;
        }
        List<MedicationEntry> pausedMeds = queryPausedMeds(planId, false);
        position = 0;
        for (MedicationEntry entry : pausedMeds) {
            ContentValues values = new ContentValues();
            values.put("position", position);
            database.update("meds", values, "_id=?", new String[]{
                    String.valueOf(entry.getEntryId())
            });
            position++;
        }
    }

    public long getLastSenderId(long planId) {
        return getLastContactId(planId, false);
    }

    /**
     * Always 0; index function for the blank-named category rule.
     */
    private static Integer firstIndex(List<MedicationGroup> groups) {
        return 0;
    }

    /**
     * True for groups outside the four fixed categories, the blank-named, observation, patient
     * observation and notice categories, and not matching isSpecialType.
     */
    private static boolean isOtherGroup(GroupFilter isSpecialType, MedicationGroup group) {
        return !(group.getCategory().getName().equals(new MedicationCategory.PatientPermanentCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.PatientOnDemandCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.PatientMedicationCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.SelfMedicationCategory().getName())
                || isSpecialType.matches(group)
                || group.getCategory().getName().equals(new MedicationCategory.NamedOnlyCategory("").getName())
                || group.getCategory().getName().equals(new MedicationCategory.ObservationCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.PatientObservationCategory().getName())
                || group.getCategory().getName().equals(new MedicationCategory.ActualityNoticeCategory().getName()));
    }

    /**
     * Returns null when no row has the id; otherwise every field is filled from its column and the
     * plan is read afterwards.
     */
    public MedicationEntry getMedication(long entryId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM meds WHERE _id=?",
                new String[]{String.valueOf(entryId)}
        );
        if (!cursor.moveToFirst()) {
            return null;
        }
        MedicationEntry entry = new MedicationEntry();
        entry.setEntryId(CursorUtils.getLongOr(cursor, "_id", -1));
        entry.setPlanId(CursorUtils.getLongOr(cursor, "plan_id", -1));
        entry.setPosition(CursorUtils.getIntOr(cursor, "position", -1));
        entry.setType(CursorUtils.getStringOr(cursor, "typ", null));
        entry.setPzn(CursorUtils.getStringOr(cursor, "pzn", null));
        entry.setDrugName(CursorUtils.getStringOr(cursor, "medikation", null));
        entry.setFormCode(CursorUtils.getStringOr(cursor, "form_code", null));
        entry.setForm(CursorUtils.getStringOr(cursor, "form", null));
        entry.setMorningDose(CursorUtils.getStringOr(cursor, "morgens", null));
        entry.setNoonDose(CursorUtils.getStringOr(cursor, "mittags", null));
        entry.setEveningDose(CursorUtils.getStringOr(cursor, "abends", null));
        entry.setNightDose(CursorUtils.getStringOr(cursor, "nachts", null));
        entry.setDosageText(CursorUtils.getStringOr(cursor, "dosierschema", null));
        entry.setUnitCode(CursorUtils.getStringOr(cursor, "einheit_code", null));
        entry.setUnit(CursorUtils.getStringOr(cursor, "einheit", null));
        entry.setHint(CursorUtils.getStringOr(cursor, "hinweise", null));
        entry.setReason(CursorUtils.getStringOr(cursor, "grund", null));
        entry.setMoreInfo(CursorUtils.getStringOr(cursor, "zusatzzeile", null));
        entry.setFreeText(CursorUtils.getStringOr(cursor, "freitext", null));
        entry.setSectionTitleAndKey(
                CursorUtils.getStringOr(cursor, "section", null),
                CursorUtils.getStringOr(cursor, "section_code", null)
        );
        entry.setStrength(CursorUtils.getStringOr(cursor, "staerke", null));
        entry.setActiveAgent(CursorUtils.getStringOr(cursor, "wirkstoff", null));
        // Flags count as true only when stored as 1.
        entry.setPaused(CursorUtils.getIntOr(cursor, "is_paused", -1) == 1);
        entry.setVisible(CursorUtils.getIntOr(cursor, "is_marked", -1) == 1);
        entry.setSectionHeader(CursorUtils.getIntOr(cursor, "section_title", -1) == 1);
        entry.setUnlocked(CursorUtils.getIntOr(cursor, "changed_medikation", -1) == 1);
        entry.setArchived(CursorUtils.getIntOr(cursor, "changed_form", -1) == 1);
        entry.setSynced(CursorUtils.getIntOr(cursor, "changed_staerke", -1) == 1);
        entry.setRemoved(CursorUtils.getIntOr(cursor, "changed_wirkstoff", -1) == 1);
        entry.setComment(CursorUtils.getStringOr(cursor, "menge_per_packung_str", null));
        // The plan is read once per entry; confirmed, editable and flagged become true only when
        // the plan is neither locked nor archived, and are left unset when the plan row is
        // missing.
        MedicationPlan plan = getPlan(entry.getPlanId());
        if (plan != null) {
            entry.setConfirmed(!plan.isLockedFlag() && !plan.isArchived());
            entry.setEditable(!plan.isLockedFlag() && !plan.isArchived());
            entry.setFlagged(!plan.isLockedFlag() && !plan.isArchived());
        }
        cursor.close();
        return entry;
    }

    private long findSalutationId(String salutation, long profileId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM salutations WHERE sal_salutations=? AND sal_profil_id=?",
                new String[]{
                        salutation,
                        String.valueOf(profileId)
                }
        );
        long id = -1;
        if (cursor.moveToFirst()) {
            id = CursorUtils.getLongOr(cursor, "_id", -1);
        }
        cursor.close();
        return id;
    }

    /**
     * Entries of each plan are deleted first, touching that plan, then all plan rows of the
     * profile go in one delete; no positions are shifted because the whole list disappears.
     */
    private void deletePlansForProfile(long profileId) {
        Cursor cursor = queryPlansForProfile(profileId);
        if (cursor.moveToFirst()) {
            do {
                deleteMedsForPlan(CursorUtils.getLongOr(cursor, "_id", -1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database = openWritableDatabase();
        database.delete("plan_table", "profil_id=?", new String[]{
                String.valueOf(profileId)
        });
    }

    /**
     * The plan must exist; the text is matched or stored under the plan's profile and its id saved
     * as the plan's last_sal_id, through the database field set by findSalutationId.
     */
    public long setLastSalutation(String salutation, long planId) {
        MedicationPlan plan = getPlan(planId);
        long salutationId = findOrInsertSalutation(salutation, plan.getProfileId());
        ContentValues values = new ContentValues();
        values.put("last_sal_id", salutationId);
        database.update("plan_table", values, "_id=?", new String[]{
                String.valueOf(planId)
        });
        return salutationId;
    }

    /**
     * Active and paused entries together, ordered by position only and without headers, each
     * re-read through getMedication.
     */
    public List<MedicationEntry> getMedsForPlan(long planId) {
        List<MedicationEntry> entries = new ArrayList<>();
        Cursor cursor = queryMedsCursor(planId);
        if (cursor.moveToFirst()) {
            do {
                entries.add(getMedication(CursorUtils.getLongOr(cursor, "_id", -1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return entries;
    }

    public long setSenderAddress(ContactCard address, long planId) {
        return assignAddressToPlan(address, planId, false);
    }

    /**
     * The highest _id in the table, or -1 when the table has no rows.
     */
    public long getLastProfileId() {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT _id FROM profile_table ORDER BY _id ASC",
                null
        );
        if (cursor == null) {
            return -1;
        }
        long id = -1;
        if (cursor.moveToLast()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * The copy's title is derived from the original's. Example: a title ending in "(Kopie 2)"
     * captures "2", so the marker is replaced by the num_copy string with 3; "(Kopie)" captures an
     * empty string, parseInt throws and the number becomes 2; a title without the marker gets the
     * single_copy string appended.
     */
    public long duplicatePlan(long planId, boolean archiveOriginal) {
        MedicationPlan sourcePlan = getPlan(planId);
        Matcher matcher = Pattern
                .compile(".*\\(Kopie\\s*(\\d*)\\)")
                .matcher(sourcePlan.getTitle());
        String newTitle;
        if (matcher.find()) {
            int copyNumber;
            String existingNumber = matcher.group(1);
            try {
                copyNumber = Integer.parseInt(existingNumber) + 1;
            } catch (Exception exception) {
                AppLog.printException(exception);
                copyNumber = 2;
            }
            // replaceAll replaces every marker in the title, not just the last one.
            newTitle = sourcePlan.getTitle().replaceAll(
                    "\\(Kopie\\s*(\\d*)\\)",
                    context.getString(R.string.num_copy, String.valueOf(copyNumber))
            );
        } else {
            newTitle = sourcePlan.getTitle() + " " + context.getString(R.string.single_copy);
        }
        // Only the in-memory plan object gets the new title; the original row keeps its name.
        sourcePlan.setTitle(newTitle);
        // Work on PC during onboarding copies plans before any pharmacy data is stored.
        TrackInfo pharmacy = AppPreferences.getInstance(context).loadPharmacyInfo();
        if (pharmacy != null) sourcePlan.applyPharmacy(pharmacy, false);
        // Each entry keeps its position and paused flag; since those positions are 0 or more,
        // insertMedication stores them as they are without moving neighbours.
        List<MedicationEntry> medications = getMedsForPlan(planId);
        // The copy goes to the top of the active list through insertPlan even when the original is
        // archived.
        sourcePlan.setArchived(false);
        long newPlanId = insertPlan(sourcePlan);
        setOriginPlan(planId, newPlanId);
        touchPlan(newPlanId);
        for (MedicationEntry entry : medications) {
            entry.setPlanId(newPlanId);
            insertMed(entry);
        }
        if (archiveOriginal) {
            setPlanArchived(planId, true);
        }
        return newPlanId;
    }

    public List<MedicationEntry> getPausedMeds(long planId) {
        return queryPausedMeds(planId, true);
    }

    public void activateMedication(MedicationEntry entry) {
        activateMedicationAt(entry, true);
    }

    public List<Pair2<Long, String>> getAthinaSalutationsForProfile(long profileId) {
        return getAthinaSalutations(profileId, -1);
    }

    /**
     * Rewrites stored references through one map: for every row with _id 0 or more, each listed
     * column holding 0 or more is replaced by its map value. Profile, plan, address and salutation
     * references share that key space, and the _id of each row is not changed.
     */
    public void remapIds(HashMap<Long, Long> oldToNewIdMap) {
        database = openWritableDatabase();
        HashMap<String, List<String>> tablesWithIdColumns = new HashMap<>();
        tablesWithIdColumns.put("profile_table", Arrays.asList("last_athina_recip_id", "last_athina_salutation_id"));
        tablesWithIdColumns.put("plan_table", Arrays.asList("profil_id", "id_of_origin_plan", "last_recip_id", "last_sender_id", "last_sal_id"));
        tablesWithIdColumns.put("meds", Collections.singletonList("plan_id"));
        tablesWithIdColumns.put("salutations", Collections.singletonList("sal_profil_id"));
        tablesWithIdColumns.put("my_addresses", Collections.singletonList("addr_profil_id"));
        tablesWithIdColumns.put("athina_recip_mails", Collections.singletonList("ath_recip_profil_id"));
        tablesWithIdColumns.put("athina_salutations", Collections.singletonList("ath_sal_profil_id"));
        for (Map.Entry<String, List<String>> entry : tablesWithIdColumns.entrySet()) {
            String tableName = entry.getKey();
            Cursor cursor = database.query(tableName, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    long rowId = CursorUtils.getLongOr(cursor, "_id", -1);
                    if (rowId >= 0) {
                        ContentValues values = new ContentValues();
                        for (String columnName : entry.getValue()) {
                            long currentIdValue = CursorUtils.getLongOr(cursor, columnName, -1);
                            if (currentIdValue >= 0) {
                                Long newIdValue = oldToNewIdMap.get(currentIdValue);
                                values.put(columnName, newIdValue);
                            }
                        }
                        // Rows whose listed columns all hold negative values are not updated.
                        if (values.size() > 0) {
                            database.update(tableName, values, "_id=?", new String[]{String.valueOf(rowId)});
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Stored salutations newest first, with the one whose id equals getLastAthinaSalutationId() moved to the
     * front. The default text is appended with id -1 unless an identical text is already stored.
     */
    public List<Pair2<Long, String>> buildSalutationsWithMessage(
            TrackInfo pharmacy,
            Patient profile,
            MedicationPlan plan) {
        long selectedId = profile.getLastAthinaSalutationId();
        List<Pair2<Long, String>> salutations = getAthinaSalutations(profile.getId(), selectedId);
        // The message is rebuilt from the plan's full name and the pharmacy name, so pharmacy must
        // not be null; stored texts are compared with it exactly.
        String message = "Hallo " + plan.getFullName() + ",\n" +
                "\n" +
                "im Anhang finden Sie Ihren Medikationsplan als PDF und die dazugeh\u00f6rige ATHINA-Datei f\u00fcr den Import.\n" +
                "\n" +
                "Viele Gr\u00fc\u00dfe\n" +
                pharmacy.getName();
        for (Pair2<Long, String> salutation : salutations) {
            if (salutation.getSecond().equals(message)) {
                return salutations;
            }
        }
        salutations.add(new Pair2<>((long) -1, message));
        return salutations;
    }

    /**
     * Writes only img_path, leaving the other profile columns alone.
     */
    public void updateProfileImage(Patient profile) {
        long profileId = profile.getId();
        ContentValues values = new ContentValues();
        values.put("img_path", profile.getImagePath());
        openWritableDatabase().update("profile_table", values, "_id=?", new String[]{
                String.valueOf(profileId)
        });
    }

    public void deleteAddress(long addressId) {
        database = openWritableDatabase();
        database.delete("my_addresses", "_id=?", new String[]{
                String.valueOf(addressId)
        });
    }

    /**
     * Returns null when no row has the id.
     */
    public MedicationPlan getPlan(long planId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM plan_table WHERE _id=?",
                new String[]{String.valueOf(planId)}
        );
        if (cursor == null || cursor.getCount() <= 0) {
            return null;
        }
        cursor.moveToFirst();
        MedicationPlan plan = cursorToPlan(cursor);
        cursor.close();
        return plan;
    }

    /**
     * Marks the plan as edited and stamps akt_date with currentDateTime(); most entry changes call
     * this for their plan.
     */
    public void touchPlan(long planId) {
        ContentValues values = new ContentValues();
        values.put("akt_date", currentDateTime());
        values.put("is_edited", 1);
        openWritableDatabase().update("plan_table", values, "_id=?", new String[]{
                String.valueOf(planId)
        });
    }

    /**
     * Saves with the plan touched and change tracking on.
     */
    public void saveMedication(MedicationEntry entry) {
        updateMedicationDetails(entry, true, true);
    }

    public Patient getProfile(long profileId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM profile_table WHERE _id=?",
                new String[]{String.valueOf(profileId)}
        );
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            Patient profile = cursorToProfile(cursor);
            cursor.close();
            return profile;
        }
        cursor.close();
        return null;
    }

    /**
     * With compareMode, fields that differ from the stored row set the matching change flag, and a
     * changed unit or form text clears its code; flags are only set here, never cleared. The
     * stored drug name, form, strength, agent and unit must not be null for these comparisons.
     */
    public void updateMedicationDetails(MedicationEntry entry, boolean touchPlan, boolean compareMode) {
        MedicationEntry original = getMedication(entry.getEntryId());
        if (original != null && compareMode) {
            if (!original.getDrugName().equals(entry.getDrugName())) {
                entry.setUnlocked(true);
            }
            if (!original.getForm().equals(entry.getForm())) {
                entry.setArchived(true);
            }
            if (!original.getStrength().equals(entry.getStrength())) {
                entry.setSynced(true);
            }
            if (!original.getActiveAgent().equals(entry.getActiveAgent())) {
                entry.setRemoved(true);
            }
            if (!original.getUnit().equals(entry.getUnit())) {
                entry.setUnitCode("");
            }
            if (!original.getForm().equals(entry.getForm())) {
                entry.setFormCode("");
            }
        }
        // Writes through the database field set by getMedication.
        database.update("meds", medicationToValues(entry), "_id=?", new String[]{
                String.valueOf(entry.getEntryId())
        });
        if (entry.getPlanId() >= 0 && touchPlan) {
            touchPlan(entry.getPlanId());
        }
        MedicationEntry updated = getMedication(entry.getEntryId());
        // A changed section needs a new slot, so the entry passes through the other list and back
        // and computeInsertPosition places it in its new section. Each step re-reads the entry
        // because the step before changed its position and paused flag; passing false keeps the
        // activation note out.
        if (original != null && updated != null && !original.getSectionTitle().equals(updated.getSectionTitle())) {
            if (updated.isPaused()) {
                activateMedicationAt(updated, false);
                pauseMedicationAt(getMedication(updated.getEntryId()), false);
            } else {
                pauseMedicationAt(updated, false);
                activateMedicationAt(getMedication(updated.getEntryId()), false);
            }
        }
        // The listener gets the entry as passed in, not the re-read row.
        if (listenersById != null && listenersById.containsKey(entry.getEntryId())) {
            ChangeListener listener = listenersById.get(entry.getEntryId());
            if (listener != null) {
                listener.onMedicationChanged(entry);
            }
        }
    }

    /**
     * When no such mail is stored, the id is -1 and the delete matches no row.
     */
    public void deleteRecipMailFor(String email, Patient profile) {
        deleteRecipMail(findRecipMailId(email, profile.getId()));
    }

    long findProfileIdAtPosition(int index) {
        long profileId;
        database = openReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT _id FROM profile_table WHERE position=?",
                new String[]{String.valueOf(index)}
        );
        cursor.moveToFirst();
        profileId = CursorUtils.getLongOr(cursor, "_id", -1);
        cursor.close();
        return profileId;
    }

    /**
     * Ordered by last name, case-insensitively, not by the position column.
     */
    public List<Patient> getAllProfiles() {
        List<Patient> profiles = new ArrayList<>();
        Cursor cursor = queryAllProfiles();
        if (cursor.moveToFirst()) {
            do {
                profiles.add(cursorToProfile(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return profiles;
    }

    /**
     * Works on athina_salutations; returns false when the text isn't stored for the profile.
     */
    public boolean deleteSalutationFor(String salutation, Patient profile) {
        long salutationId = findAthinaSalutationId(salutation, profile.getId());
        if (salutationId >= 0) {
            deleteAthinaSalutation(salutationId);
            return true;
        }
        return false;
    }

    Cursor queryAllProfiles() {
        return openReadableDatabase().rawQuery(
                "SELECT * FROM profile_table ORDER BY name COLLATE NOCASE ASC",
                null
        );
    }

    /**
     * Counts are taken before the delete, and the shift then lowers every later row of the entry's
     * list by one. Example: with paused rows at 0-3, deleting the one at 1 moves rows 2 and 3 to 1
     * and 2.
     */
    public void deleteMedication(MedicationEntry entry) {
        int activeCount = getActiveMeds(entry.getPlanId()).size();
        int pausedCount = getPausedMeds(entry.getPlanId()).size();
        if (entry.getPlanId() >= 0) {
            touchPlan(entry.getPlanId());
        }
        database = openWritableDatabase();
        database.delete("meds", "_id=?", new String[]{
                String.valueOf(entry.getEntryId())
        });
        String shiftSql = entry.isPaused()
                ? buildMedPositionShiftSql(entry.getPlanId(), false, entry.getPosition(), pausedCount)
                : buildMedPositionShiftSql(entry.getPlanId(), true, entry.getPosition(), activeCount);
        database.execSQL(shiftSql);
    }

    /**
     * Recipients of the plan's profile with the plan's last used recipient first.
     */
    public List<ContactCard> getRecipientAddresses(long planId) {
        return getAddressesForPlan(planId, true, getLastContactId(planId, true));
    }

    /**
     * With touchPlan, the plan is also moved to the top of its list. getListPosition() gives its
     * current position.
     */
    public void updatePlan(MedicationPlan plan, boolean touchPlan) {
        if (touchPlan) {
            touchPlan(plan.getPlanId());
        }
        // Position isn't written here; getListPosition() serves only as the old index when the
        // plan moves to the top.
        ContentValues values = planToValues(plan, plan.getListPosition(), false);
        openWritableDatabase().update("plan_table", values, "_id=?", new String[]{
                String.valueOf(plan.getPlanId())
        });
        if (touchPlan) {
            movePlanToPosition(plan.getPlanId(), plan.getListPosition(), 0);
        }
    }

    /**
     * Entries go first, which also touches the plan. The plan is then moved to the end of its list
     * so later plans close the gap, and only then deleted. Example: four active plans at 0-3,
     * deleting the one at 1: the count is 4 and rows 2 and 3 become 1 and 2. Returns true when no
     * such plan exists and false when the delete removed no row.
     */
    public boolean deletePlan(long planId) {
        deleteMedsForPlan(planId);
        MedicationPlan plan = getPlan(planId);
        if (plan == null) {
            return true;
        }
        int position = plan.isArchived()
                ? queryArchivedPlans(plan.getProfileId()).getCount()
                : queryActivePlans(plan.getProfileId()).getCount();
        movePlanToPosition(planId, plan.getListPosition(), position);
        boolean deleted = true;
        database = openWritableDatabase();
        if (database.delete("plan_table", "_id=?", new String[]{
                String.valueOf(planId)
        }) != 1) {
            deleted = false;
        }
        // Copies of the deleted plan lose their origin reference.
        clearOriginPlanReference(planId);
        return deleted;
    }

    /**
     * Returns the stored salutation texts with selectedSalutationId first, then two default texts. The
     * sender name is the profile's full name unless the plan's last sender address has a name.
     */
    public List<String> getSalutationOptions(long planId, long selectedSalutationId) {
        MedicationPlan plan = getPlan(planId);
        List<Pair2<Long, String>> salutations = getSalutationEntries(plan.getProfileId(), selectedSalutationId);
        List<String> salutationTexts = new ArrayList<>();
        for (Pair2<Long, String> salutation : salutations) {
            salutationTexts.add(salutation.getSecond());
        }
        // The profile must exist.
        String senderName = getProfile(plan.getProfileId()).getFullName();
        long lastSenderId = getLastSenderId(planId);
        List<ContactCard> addresses = getSenderAddresses(planId);
        for (ContactCard address : addresses) {
            if (address.getRecordId() == lastSenderId) {
                senderName = address.getName();
            }
        }
        // Each default text is added only when no stored salutation equals it exactly, including
        // the sender name.
        String doctorSalutation = "Sehr geehrte Damen und Herren,\n" +
                "hiermit bitte ich um die Ausstellung eines Folgerezepts f\u00fcr die folgenden Medikamente:" +
                "db2d771a-fec3-41b8-873e-20f52a0a2cd2" +
                "Mit freundlichen Gr\u00fc\u00dfen\n" +
                senderName;
        if (!salutationTexts.contains(doctorSalutation)) {
            salutationTexts.add(doctorSalutation);
        }
        String pharmacySalutation = "Liebes Praxis-Team,\n" +
                "hiermit bitte ich um die Ausstellung eines Folgerezepts f\u00fcr die folgenden Medikamente:" +
                "db2d771a-fec3-41b8-873e-20f52a0a2cd2" +
                "Viele Gr\u00fc\u00dfe\n" +
                senderName;
        if (!salutationTexts.contains(pharmacySalutation)) {
            salutationTexts.add(pharmacySalutation);
        }
        return salutationTexts;
    }

    /**
     * Position and _id aren't written; moveProfile and updateProfilePosition handle the position.
     * img_path is stored as an empty string rather than null, and is_demo_profil as the text "1"
     * or "0".
     */
    public void updateProfile(Patient profile) {
        ContentValues values = new ContentValues();
        values.put("vorname", profile.getFirstName());
        values.put("name", profile.getLastName());
        values.put("telnr", profile.getPhone());
        values.put("email", profile.getEmail());
        values.put("geburtstag", profile.getBirthDate());
        values.put("strasse", profile.getStreet());
        values.put("plz", profile.getPostalCode());
        values.put("ort", profile.getCity());
        values.put("sex_pos", profile.getGenderCode());
        values.put("gewicht", profile.getWeight());
        values.put("groesse", profile.getSize());
        values.put("allergien", profile.getAllergies());
        values.put("schwanger", profile.isPregnant() ? 1 : 0);
        values.put("stillend", profile.isBreastfeeding() ? 1 : 0);
        values.put("kreatinin", profile.getCreatinine());
        values.put("img_path", AppUtils.nullToEmpty(profile.getImagePath()));
        values.put("last_athina_recip_id", profile.getLastAthinaRecipientId());
        values.put("last_athina_salutation_id", profile.getLastAthinaSalutationId());
        values.put("is_demo_profil", profile.isDemoProfile() ? "1" : "0");
        openWritableDatabase().update("profile_table", values, "_id=?", new String[]{
                String.valueOf(profile.getId())
        });
    }

    public List<Pair2<Long, String>> getSalutations(long profileId) {
        return getSalutationEntries(profileId, -1);
    }

    /**
     * Plans with their entries go first, then the four per-profile tables, then the image file,
     * and the profile row last. The profile must still exist when its image path is read; returns
     * true when exactly one profile row was deleted.
     */
    public boolean deleteProfile(long profileId) {
        deletePlansForProfile(profileId);
        deleteAddressesForProfile(profileId);
        database = openWritableDatabase();
        Patient profile = getProfile(profileId);
        BitmapLoader.deleteImageFile(profile.getImagePath());
        return database.delete("profile_table", "_id=?", new String[]{
                String.valueOf(profileId)
        }) == 1;
    }

    // Collects the entries of current's section; the counter restarts whenever another section begins.
    Pair2<List<MedicationEntry>, Integer> groupBySection(MedicationEntry current, List<MedicationEntry> entries) {
        // Example with sections A, B, B, C, C, D and current in C: A sets the section to A, the
        // first B resets the counter to 0, the second B lowers it to -1, both C entries are
        // collected, and D ends the loop, giving ([C, C], -1).
        List<MedicationEntry> group = new ArrayList<>();
        int modifier = 0;
        String section = "";
        for (MedicationEntry entry : entries) {
            if (current.getSectionTitle().equals(entry.getSectionTitle())) {
                section = entry.getSectionTitle();
                group.add(entry);
            } else if (section.equals(entry.getSectionTitle())) {
                modifier--;
            } else if (section.equals(current.getSectionTitle())) {
                break;
            } else {
                section = entry.getSectionTitle();
                modifier = 0;
            }
        }
        return new Pair2<>(group, modifier);
    }

    /**
     * Looks the text up among the salutations of the plan's profile; the plan must exist.
     */
    public boolean deleteSalutationByText(String salutation, long planId) {
        MedicationPlan plan = getPlan(planId);
        long salutationId = findSalutationId(salutation, plan.getProfileId());
        if (salutationId >= 0) {
            deleteSalutation(salutationId);
            return true;
        }
        return false;
    }

    public List<ContactCard> getSenderAddresses(long planId) {
        return getAddressesForPlan(planId, false, getLastContactId(planId, false));
    }

    public List<MedicationEntry> getActiveMeds(long planId) {
        return queryActiveMeds(planId, true);
    }

    /**
     * The plan must exist; the active plans of its profile are scanned for its id.
     */
    boolean isPlanActive(long planId) {
        MedicationPlan plan = getPlan(planId);
        Cursor cursor = queryActivePlans(plan.getProfileId());
        while (cursor.moveToNext()) {
            if (CursorUtils.getLongOr(cursor, "_id", -1) == planId) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * A LIMIT 1 query is enough to tell whether any row exists.
     */
    boolean isProfileTableEmpty() {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT _id FROM profile_table LIMIT 1",
                null
        );
        boolean isEmpty = cursor.getCount() == 0;
        cursor.close();
        return isEmpty;
    }

    Cursor queryActivePlans(long profileId) {
        return openReadableDatabase().rawQuery(
                "SELECT * FROM plan_table WHERE profil_id=? AND is_archived=0 ORDER BY position ASC",
                new String[]{String.valueOf(profileId)}
        );
    }

    public List<MedicationPlan> getActivePlans(long profileId) {
        Cursor cursor = queryActivePlans(profileId);
        List<MedicationPlan> plans = readPlanList(cursor);
        cursor.close();
        return plans;
    }

    /**
     * Returns null when no address row has the id.
     */
    public ContactCard getAddress(long addressId) {
        database = openReadableDatabase();
        Cursor cursor = database.query(
                "my_addresses",
                null,
                "_id=?",
                new String[]{String.valueOf(addressId)},
                null,
                null,
                null
        );
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            ContactCard address = cursorToAddress(cursor);
            cursor.close();
            return address;
        }
        cursor.close();
        return null;
    }

    public List<ContactCard> getAddresses(boolean recipient, long profileId) {
        return queryAddresses(recipient, profileId, -1);
    }

    /**
     * Active items with headers followed by paused items with headers.
     */
    public List<MedicationEntry> getAllMeds(long planId) {
        List<MedicationEntry> entries = getActiveMeds(planId);
        entries.addAll(getPausedMeds(planId));
        return entries;
    }

    /**
     * Existing id for the same text, otherwise a new row; the insert goes through the database
     * field set by findRecipMailId.
     */
    public long saveRecipMail(String email, long profileId) {
        long id = findRecipMailId(email, profileId);
        if (id >= 0) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("ath_recip_email", email);
        values.put("ath_recip_profil_id", profileId);
        return database.insert("athina_recip_mails", null, values);
    }

    public List<MedicationPlan> getPlansForProfile(long profileId) {
        Cursor cursor = queryPlansForProfile(profileId);
        List<MedicationPlan> plans = readPlanList(cursor);
        cursor.close();
        return plans;
    }

    public void pauseMedication(MedicationEntry entry) {
        pauseMedicationAt(entry, true);
    }

    /**
     * Same as saveRecipMail for athina_salutations.
     */
    public long saveAthinaSalutation(String salutation, long profileId) {
        long id = findAthinaSalutationId(salutation, profileId);
        if (id >= 0) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("ath_sal_salut", salutation);
        values.put("ath_sal_profil_id", profileId);
        return database.insert("athina_salutations", null, values);
    }

    /**
     * Only items whose isSectionHeader() is true count; a blank title maps to PermanentCategory
     * and others go through MedicationCategory.fromName. Duplicates by name are dropped, keeping
     * first-seen order with active sections before paused ones.
     */
    public List<MedicationCategory> getSectionCategories(long planId) {
        List<MedicationEntry> entries = getActiveMeds(planId);
        entries.addAll(getPausedMeds(planId));
        List<MedicationCategory> categories = new ArrayList<>();
        for (MedicationEntry entry : entries) {
            if (!entry.isSectionHeader()) {
                continue;
            }
            MedicationCategory category;
            if (AppUtils.isNotBlank(entry.getSectionTitle())) {
                category = MedicationCategory.fromName(entry.getSectionTitle());
            } else {
                category = new MedicationCategory.PermanentCategory();
            }
            boolean exists = false;
            for (MedicationCategory existing : categories) {
                if (existing.getName().equals(category.getName())) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                continue;
            }
            categories.add(category);
        }
        return categories;
    }

    /**
     * Counts header items up to and including the target's place in the list; when no item equals
     * the target, every header is counted.
     */
    public int countSectionsUpTo(boolean isActive, long planId, MedicationEntry targetEntry) {
        int count = 0;
        List<MedicationEntry> entries = isActive ? getActiveMeds(planId) : getPausedMeds(planId);
        for (MedicationEntry entry : entries) {
            if (entry.isSectionHeader()) {
                ++count;
            }
            if (entry.equals(targetEntry)) {
                break;
            }
        }
        return count;
    }

    /**
     * Returns without change when the plan is already in the requested state; otherwise the plan
     * ends at position 0 of the other list.
     */
    public void setPlanArchived(long planId, boolean archived) {
        MedicationPlan plan = getPlan(planId);
        database = openWritableDatabase();
        if (plan.isArchived() == archived) {
            return;
        }
        int activeCount = queryActivePlans(plan.getProfileId()).getCount();
        int archivedCount = queryArchivedPlans(plan.getProfileId()).getCount();
        ContentValues values = new ContentValues();
        values.put("position", 0);
        long profileId;
        int fromPosition;
        int toPosition;
        // Archiving: the active list closes the plan's gap and every archived row moves up by one
        // to free slot 0. Example: with active plans at 0-2 and archived plans at 0-2, archiving
        // the active plan at 1 lowers active 2 to 1, archived rows become 1-3, and the plan takes
        // archived slot 0.
        if (archived) {
            values.put("is_archived", 1);
            database.execSQL(buildPlanPositionShiftSql(plan.getProfileId(), true, plan.getListPosition(), activeCount));
            profileId = plan.getProfileId();
            fromPosition = archivedCount;
            toPosition = 0;
        } else {
            // Unarchiving: all active rows move up by one to free slot 0, and archived rows after
            // the plan close its gap.
            values.put("is_archived", 0);
            database.execSQL(buildPlanPositionShiftSql(plan.getProfileId(), true, activeCount, 0));
            profileId = plan.getProfileId();
            fromPosition = plan.getListPosition();
            toPosition = archivedCount;
        }
        database.execSQL(buildPlanPositionShiftSql(profileId, false, fromPosition, toPosition));
        database.update("plan_table", values, "_id=?", new String[]{
                String.valueOf(planId)
        });
    }

    Cursor queryArchivedPlans(long profileId) {
        return openReadableDatabase().rawQuery(
                "SELECT * FROM plan_table WHERE profil_id=? AND is_archived=1 ORDER BY position ASC",
                new String[]{String.valueOf(profileId)}
        );
    }

    public List<MedicationPlan> getArchivedPlans(long profileId) {
        Cursor cursor = queryArchivedPlans(profileId);
        List<MedicationPlan> plans = readPlanList(cursor);
        cursor.close();
        return plans;
    }

    /**
     * Moves each non-header entry by offset one after another; each move re-reads the entry, so it
     * starts from the position earlier moves left.
     */
    void shiftMeds(List<MedicationEntry> entries, int offset) {
        for (MedicationEntry entry : entries) {
            if (!entry.isSectionHeader()) {
                shiftMedPosition(entry.getEntryId(), offset, true);
            }
        }
    }

    public long insertMed(MedicationEntry entry) {
        return insertMedication(entry, true);
    }

    /**
     * Does nothing when the entry doesn't exist; otherwise the neighbours in the chosen list are
     * shifted and then newIndex is written to the row.
     */
    void moveMedToPosition(boolean isActive, long medId, int oldIndex, int newIndex, boolean touchPlan) {
        MedicationEntry entry = getMedication(medId);
        if (entry == null) {
            return;
        }
        long planId = entry.getPlanId();
        if (planId >= 0 && touchPlan) {
            touchPlan(planId);
        }
        ContentValues values = new ContentValues();
        values.put("position", newIndex);
        String shiftSql = buildMedPositionShiftSql(planId, isActive, oldIndex, newIndex);
        AppLog.infoAndSave(context, "Dbhelper: moveMed", "moveMedToPos() old:" + oldIndex + " new:" + newIndex);
        // The result isn't kept, but the call leaves a writable handle in database for the
        // statements below.
        openWritableDatabase();
        if (!shiftSql.equals("")) {
            database.execSQL(shiftSql);
        }
        database.update("meds", values, "_id=?", new String[]{String.valueOf(medId)});
    }

    /**
     * With touchPlan and a plan id of 0 or more, the plan must exist, otherwise -1 is returned and
     * nothing is inserted. An entry with a position of 0 or more is stored there as is; otherwise
     * it is appended after the current list and moved to the slot from computeInsertPosition.
     */
    public long insertMedication(MedicationEntry entry, boolean touchPlan) {
        if (entry.getPlanId() >= 0 && touchPlan) {
            MedicationPlan plan = getPlan(entry.getPlanId());
            if (plan == null) {
                return -1;
            }
            touchPlan(entry.getPlanId());
        }
        // The target is computed before the insert, so the new entry isn't part of the list that
        // is searched.
        int targetPosition = computeInsertPosition(entry, !entry.isPaused());
        int currentCount = entry.isPaused()
                ? getPausedMeds(entry.getPlanId()).size()
                : getActiveMeds(entry.getPlanId()).size();
        // The count comes from the header-including getters, so the append position can lie beyond
        // the last row; the move still raises every row from the target slot on.
        boolean keepPosition = entry.getPosition() >= 0;
        if (!keepPosition) {
            entry.setPosition(currentCount);
        }
        ContentValues values = medicationToValues(entry);
        long medId = openWritableDatabase().insert("meds", null, values);
        if (!keepPosition) {
            moveMedToPosition(!entry.isPaused(), medId, currentCount, targetPosition, touchPlan);
        }
        return medId;
    }

    /**
     * Blank addresses are excluded by the query. The row whose id equals getLastAthinaRecipientId() goes
     * first. The profile's own email is appended with id -1 when no stored row has the same text.
     */
    public List<Pair2<Long, String>> getRecipMails(Patient profile) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT * FROM athina_recip_mails WHERE ath_recip_profil_id=? AND ath_recip_email!=\"\" ORDER BY _id DESC",
                new String[]{String.valueOf(profile.getId())}
        );
        List<Pair2<Long, String>> mails = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                long id = CursorUtils.getLongOr(cursor, "_id", -1);
                Pair2<Long, String> mail = new Pair2<>(
                        id,
                        CursorUtils.getStringOr(cursor, "ath_recip_email", null)
                );
                if (id == profile.getLastAthinaRecipientId()) {
                    mails.add(0, mail);
                } else {
                    mails.add(mail);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (AppUtils.isNotBlank(profile.getEmail())) {
            String email = profile.getEmail();
            boolean exists = false;
            for (Pair2<Long, String> mail : mails) {
                if (mail.getSecond().equals(email)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                mails.add(new Pair2<>((long) -1, email));
            }
        }
        return mails;
    }

    /**
     * The entry must exist; it moves within its current list by offset.
     */
    void shiftMedPosition(long medId, int offset, boolean touchPlan) {
        MedicationEntry entry = getMedication(medId);
        moveMedToPosition(!entry.isPaused(), entry.getEntryId(), entry.getPosition(), entry.getPosition() + offset, touchPlan);
    }

    void registerListener(long medId, ChangeListener listener) {
        listenersById.put(medId, listener);
    }

    /**
     * The plan must exist; the shift is limited to the list its current archive flag puts it in.
     */
    void movePlanToPosition(long planId, int oldIndex, int newIndex) {
        MedicationPlan plan = getPlan(planId);
        long profileId = plan.getProfileId();
        ContentValues values = new ContentValues();
        values.put("position", newIndex);
        String shiftSql = buildPlanPositionShiftSql(profileId, !plan.isArchived(), oldIndex, newIndex);
        AppLog.infoAndSave(context, "DbHelper: moveMed", "movePlanToPos()" +
                " old:" + oldIndex +
                " new:" + newIndex);
        openWritableDatabase();
        if (!shiftSql.equals("")) {
            database.execSQL(shiftSql);
        }
        database.update("plan_table", values, "_id=?", new String[]{
                String.valueOf(planId)
        });
    }

    /**
     * Database name and schema version 31; opening an older database runs onUpgrade from its
     * version, and a new one runs onCreate.
     */
    private MedicationDbHelper(Context applicationContext) {
        super(applicationContext, "database", null, 31);
        context = applicationContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets all seven tables in their current form.
        createTables(db);
    }

    /**
     * Steps are cumulative: every block whose bound exceeds oldVersion runs, in ascending order.
     * Below 5 the tables are dropped and built in the current form, so no later step runs.
     * Upgrading from below 15 drops and recreates plan_table and meds, so all plans and
     * medications are lost. From step 19 on, columns are added through addColumnIfMissing, so
     * those steps also work on tables already created with the full current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases below version 5 lose their profile, plan and medication rows and are rebuilt
        // through onCreate; returning here skips every later step.
        if (oldVersion < 5) {
            String dropProfileTable = "DROP TABLE IF EXISTS 'profile_table'";
            String dropPlanTable = "DROP TABLE IF EXISTS 'plan_table'";
            String dropMedsTable = "DROP TABLE IF EXISTS 'meds'";
            db.execSQL(dropProfileTable);
            db.execSQL(dropPlanTable);
            db.execSQL(dropMedsTable);
            onCreate(db);
            return;
        }
        if (oldVersion < 6) {
            db.execSQL(addPlanIsArchivedSql);
        }
        if (oldVersion < 7) {
            db.execSQL(addPlanIsEditedSql);
        }
        if (oldVersion < 8) {
            db.execSQL(addMedsSectionSql);
        }
        if (oldVersion < 9) {
            db.execSQL(addProfileStrasseSql);
            db.execSQL(addProfilePlzSql);
            db.execSQL(addProfileOrtSql);
        }
        if (oldVersion < 10) {
            db.execSQL(addMedsSectionTitleSql);
        }
        // Below 13 this drop runs and then again in the next step, so plan_table and meds are
        // empty and in current form before the later steps add columns.
        if (oldVersion < 13) {
            String dropPlanTable = "DROP TABLE IF EXISTS 'plan_table'";
            String dropMedsTable = "DROP TABLE IF EXISTS 'meds'";
            db.execSQL(dropPlanTable);
            db.execSQL(dropMedsTable);
            db.execSQL(createPlanTableSql);
            db.execSQL(createMedsTableSql);
        }
        if (oldVersion < 15) {
            String dropPlanTable = "DROP TABLE IF EXISTS 'plan_table'";
            String dropMedsTable = "DROP TABLE IF EXISTS 'meds'";
            db.execSQL(dropPlanTable);
            db.execSQL(dropMedsTable);
            db.execSQL(createPlanTableSql);
            db.execSQL(createMedsTableSql);
        }
        // From here columns are added only when missing, as plan_table and meds may already have
        // them from the recreation steps above.
        if (oldVersion < 19) {
            addColumnIfMissing(db, "plan_table", "akt_date", "TEXT");
        }
        if (oldVersion < 20) {
            addColumnIfMissing(db, "profile_table", "schwanger", "BIT DEFAULT 0");
            addColumnIfMissing(db, "profile_table", "stillend", "BIT DEFAULT 0");
            addColumnIfMissing(db, "profile_table", "kreatinin", "TEXT");
        }
        if (oldVersion < 21) {
            addColumnIfMissing(db, "meds", "changed_medikation", "BIT DEFAULT 0");
            addColumnIfMissing(db, "meds", "changed_form", "BIT DEFAULT 0");
            addColumnIfMissing(db, "meds", "changed_staerke", "BIT DEFAULT 0");
            addColumnIfMissing(db, "meds", "changed_wirkstoff", "BIT DEFAULT 0");
        }
        // The address and salutation tables are created only when they don't exist yet.
        if (oldVersion < 22) {
            if (!tableExists(db, "my_addresses")) {
                db.execSQL(createMyAddressesTableSql);
            }
            if (!tableExists(db, "salutations")) {
                db.execSQL(createSalutationsTableSql);
            }
        }
        if (oldVersion < 23) {
            addColumnIfMissing(db, "plan_table", "last_sender_id", "INTEGER DEFAULT -1");
            addColumnIfMissing(db, "plan_table", "last_recip_id", "INTEGER DEFAULT -1");
        }
        if (oldVersion < 24) {
            addColumnIfMissing(db, "profile_table", "last_athina_recip_id", "INTEGER DEFAULT -1");
            addColumnIfMissing(db, "profile_table", "last_athina_salutation_id", "INTEGER DEFAULT -1");
            if (!tableExists(db, "athina_recip_mails")) {
                db.execSQL(createAthinaRecipMailsTableSql);
            }
            if (!tableExists(db, "athina_salutations")) {
                db.execSQL(createAthinaSalutationsTableSql);
            }
        }
        if (oldVersion < 26) {
            addColumnIfMissing(db, "plan_table", "is_athina_reprint", "Bit DEFAULT 0");
        }
        if (oldVersion < 27) {
            addColumnIfMissing(db, "meds", "menge_per_packung_str", "TEXT");
        }
        if (oldVersion < 28) {
            addColumnIfMissing(db, "plan_table", "printer_import_details", "TEXT");
        }
        // Fills the new last_sal_id of each plan from the addr_con_sal_id column of the address
        // row its last_recip_id points to; plans without such an address row keep the default -1.
        if (oldVersion < 29) {
            addColumnIfMissing(db, "plan_table", "last_sal_id", "INTEGER DEFAULT -1");
            Cursor cursor = db.query("plan_table", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    long planId = CursorUtils.getLongOr(cursor, "_id", -1);
                    Cursor addrCursor = db.query(
                            "my_addresses",
                            null,
                            "_id=?",
                            new String[]{String.valueOf(CursorUtils.getLongOr(cursor, "last_recip_id", -1))},
                            null,
                            null,
                            null
                    );
                    if (addrCursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("last_sal_id", CursorUtils.getLongOr(addrCursor, "addr_con_sal_id", -1));
                        db.update("plan_table", values, "_id=?", new String[]{
                                String.valueOf(planId)
                        });
                    }
                    addrCursor.close();
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Rebuilds plan_table through migratePlanTable; the adjuster maps each old row's
        // id_of_copied_plan, when 0 or more, to that row's own id, and afterwards the plan named
        // by it gets the row's id as id_of_origin_plan. Example: if row 4 held id_of_copied_plan
        // 9, plan 9 ends with id_of_origin_plan 4. When two rows name the same plan, the one
        // processed later wins.
        if (oldVersion < 30) {
            Cursor cursor = db.query("plan_table", null, null, null, null, null, null);
            HashMap<Long, Long> originMap = new HashMap<>();
            migratePlanTable(db, (planCursor, values) -> {
                long newId = values.getAsLong("_id");
                long oldId = CursorUtils.getLongOr(planCursor, "id_of_copied_plan", -1);
                if (oldId >= 0) {
                    originMap.put(oldId, newId);
                }
                return values;
            });
            for (Map.Entry<Long, Long> mapping : originMap.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("id_of_origin_plan", mapping.getValue());
                db.update("plan_table", values, "_id=?", new String[]{
                        String.valueOf(mapping.getKey())
                });
            }
            cursor.close();
        }
        // is_demo_profil is the last column added; a further step here needs the version in the
        // constructor raised.
        if (oldVersion < 31) {
            addColumnIfMissing(db, "profile_table", "is_demo_profil", "BIT DEFAULT 0");
        }
    }

    /**
     * True for the observation and patient observation categories.
     */
    private static boolean isObservationGroup(MedicationGroup group) {
        if (group.getCategory().getName().equals(new MedicationCategory.ObservationCategory().getName()) || group.getCategory().getName().equals(new MedicationCategory.PatientObservationCategory().getName())  ) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True for the notice and observation categories; unlike isObservationGroup it leaves out
     * patient observations.
     */
    private static boolean isObservationOrNoticeGroup(MedicationGroup group) {
        if (group.getCategory().getName().equals(new MedicationCategory.ActualityNoticeCategory().getName()) || group.getCategory().getName().equals(new MedicationCategory.ObservationCategory().getName()) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook for migratePlanTable: it gets the old row and the values prepared from it and returns
     * the values to insert.
     */
    private interface RowAdjuster {
        ContentValues adjustRow(Cursor cursor, ContentValues values);
    }

}
