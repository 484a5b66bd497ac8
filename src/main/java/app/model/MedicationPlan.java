/*
 * Holds one patient's medication plan (patient data, creator contact and state flags) and renders
 * it as several text forms. buildXmlList turns pages of MedicationEntry lists into compact MP
 * strings made of header, patient, creator, observation and section elements, and toXmlWithEntries
 * feeds it a single page of printable entries from MedicationDbHelper. buildXml produces a
 * separate namespaced document with a patient summary, the creator and one element per entry, and
 * exportBytes may AES-encrypt it. toJson, toJsonSummary and loadFromJson move the fields to and
 * from JSON, while toPatient, applyPatient and computeMatchScore link the plan with a Patient
 * record. Most string getters pass values through AppUtils.nullToEmpty, so the builders and
 * isContentEqual call equals without null checks.
 */
package app.model;

import app.info.TrackInfo;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppLog;
import app.util.AesCipher;
import app.util.PrintLayout;
import app.util.AppUtils;
import app.util.PharmaCatalog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crypto.CryptoException;

import com.cynorex.papp.MedicationDbHelper;

import app.data.ExtendedJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicationPlan {

    /**
     * Row id used to look up this plan's entries in MedicationDbHelper; it stays -1 until
     * setPlanId or loadFromJson assigns one.
     */
    private long planId = -1;
    /**
     * Default format tag; buildPlanHeaderXml writes its own literal "026" rather than reading this
     * field.
     */
    private String formatVersion = "026";
    /**
     * Replaced by regenerateUuid each time buildPlanHeaderXml renders a first page, so every
     * buildXmlList call leaves a new value here.
     */
    private String uuid;
    private String title;
    private String language;
    private String externalId;
    private String dateUpdated;
    private String creatorDoctorNumber;
    private String creatorName;
    private String creatorStreet;
    private String creatorTown;
    private String creatorPLZ;
    private String creatorPhone;
    private String creatorMail;
    private String creatorPharmacyId;
    private String patientTitle;
    private String patientFirstname = "";
    private String patientPreface;
    private String patientSuffix;
    private String patientLastname = "";
    private String patientBirthdate = "";
    private String creatorHospitalId;
    /**
     * Numeric code converted through Gender into a label, a symbol or a description; JSON carries
     * the symbol, not this number.
     */
    private int patientSex = 0;
    private String patientAllergies;
    private String patientWeight;
    private String patientHeight;
    private String patientCreatinine;
    private String patientFreetext;
    private long originPlanId = -1;
    private long profileId;
    private long lastSalutationId = -1;
    private long lastSenderId = -1;
    private long lastRecipientId = -1;
    private boolean locallyModified = false;
    private boolean athinaImport = false;
    private boolean archived = false;
    /**
     * 1 means yes; toPatient and buildPatientSummaryXml test for equality with 1, so any other
     * value counts as no. The breastfeeding field below follows the same rule.
     */
    private int patientPregnant = 0;
    private int patientBreastfeeding = 0;
    private int listPosition;
    /**
     * Free text about the previous creator, one item per line, filled by applyPharmacy; while it
     * is blank, isModified reports true.
     */
    private String importDetails;

    /**
     * Each higher variant drops one more optional part. Variant 0 keeps title, first name, suffix,
     * preface and last name; 1 drops the suffix; 2 also drops the preface; 3 and above keep only
     * first and last name. Parts are added in that order, each followed by a space, so for title
     * T, first F, suffix S, preface P and last L, variant 1 gives "T F P L". A missing last name
     * leaves a trailing space.
     */
    private String buildDisplayName(int variant) {
        String name = "";
        if (!getPatientTitle().equals("") && variant < 3)
            name += getPatientTitle() + " ";
        if (!getPatientFirstname().equals(""))
            name += getPatientFirstname() + " ";
        if (!getPatientSuffix().equals("") && variant < 1)
            name += getPatientSuffix() + " ";
        if (!getPatientPreface().equals("") && variant < 2)
            name += getPatientPreface() + " ";
        if (!getPatientLastname().equals(""))
            name += getPatientLastname();
        return name;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public String getPatientTitle() {
        return AppUtils.nullToEmpty(patientTitle);
    }

    public String getPatientFirstname() {
        return AppUtils.nullToEmpty(patientFirstname);
    }

    public String getPatientPreface() {
        return AppUtils.nullToEmpty(patientPreface);
    }

    /**
     * Uses the same codes that applyStatusCode reads back. The lock test runs first, so a locked
     * plan reports 2 whatever its modified flag is.
     */
    public int getStateCode() {
        if (isLocked()) {
            return 2;
        }
        if (isLocallyModified()) {
            return 1;
        }
        return 0;
    }

    public String getPatientLastname() {
        return AppUtils.nullToEmpty(patientLastname);
    }

    public String getPatientBirthdate() {
        return AppUtils.nullToEmpty(patientBirthdate);
    }

    public PlanState getState() {
        if (isArchived())
            return PlanState.ARCHIVED;
        return PlanState.CREATED;
    }

    public String getPatientSuffix() {
        return AppUtils.nullToEmpty(patientSuffix);
    }

    public String getPatientAllergies() {
        return AppUtils.nullToEmpty(patientAllergies);
    }

    public String getPatientFreetext() {
        return AppUtils.nullToEmpty(patientFreetext);
    }

    public int getPatientPregnant() {
        return patientPregnant;
    }

    public String getPatientWeight() {
        return AppUtils.nullToEmpty(patientWeight);
    }

    public String getPatientHeight() {
        return AppUtils.nullToEmpty(patientHeight);
    }

    public String getPatientCreatinine() {
        return AppUtils.nullToEmpty(patientCreatinine);
    }

    public int getPatientBreastfeeding() {
        return patientBreastfeeding;
    }

    public long getPlanId() {
        return planId;
    }

    public long getOriginPlanId() {
        return originPlanId;
    }

    public boolean isLocallyModified() {
        return locallyModified;
    }

    public void setLocallyModified(boolean locallyModified) {
        this.locallyModified = locallyModified;
    }

    /**
     * Drops the attribute entirely for blank values. Otherwise newlines become "; " before XML
     * escaping, so "a\nb" is written as name="a; b".
     */
    private String xmlAttribute(String name, String value) {
        if (AppUtils.isNotBlank(value)) {
            return " " + name + "=\"" + AppUtils.escapeXml(value.replace("\n", "; ")) + "\"";
        }
        return "";
    }

    /**
     * Creator element for the compact format. t carries the current local time from
     * currentTimestamp, not the plan's dateUpdated.
     */
    private String buildAddressXml(MedicationPlan plan) {
        String xml = "<A";
        xml += AppUtils.attribute("lanr", plan.getCreatorDoctorNumber());
        xml += AppUtils.attribute("idf", plan.getCreatorPharmacyId());
        xml += AppUtils.attribute("kik", plan.getCreatorHospitalId());
        xml += AppUtils.attribute("n", plan.getCreatorName());
        xml += AppUtils.attribute("s", plan.getCreatorStreet());
        xml += AppUtils.attribute("z", plan.getCreatorPLZ());
        xml += AppUtils.attribute("c", plan.getCreatorTown());
        xml += AppUtils.attribute("p", plan.getCreatorPhone());
        xml += AppUtils.attribute("e", plan.getCreatorMail());
        xml += AppUtils.attribute("t", currentTimestamp());
        xml += "/>";
        return xml;
    }

    /**
     * The UUID is regenerated only when index is at most 1. Pages of one buildXmlList call are
     * numbered from 1, so all of them carry the UUID made for page 1, and a later call gets a
     * fresh one. Page number a and page count z are written only when there is more than one page.
     * Version and language are fixed literals.
     */
    private String buildPlanHeaderXml(MedicationPlan plan, int index, int total) {
        String xml =  "<MP";
        xml += AppUtils.attribute("v", "026");
        if (index <= 1)
            plan.regenerateUuid();
        xml += AppUtils.attribute("U", plan.getUuid());
        if (total > 1) {
            xml += AppUtils.intAttribute("a", index);
            xml += AppUtils.intAttribute("z", total);
        }

        xml += AppUtils.attribute("l", "de-DE");
        xml += ">";
        return xml;
    }

    /**
     * Renders one entry by its type code M, R or X; any other type yields an empty string.
     */
    private String buildSectionEntryXml(MedicationEntry entry) {
        String xml = "";
        switch (entry.getType()) {
            case "M":
                xml += "<M";
                xml += AppUtils.attribute("p", entry.getPzn());
                // An unlocked entry always writes its drug name; otherwise the name goes through
                // attributeUnlessSet together with the PZN.
                xml += entry.isUnlocked() ? AppUtils.attribute("a", entry.getDrugName()) : AppUtils.attributeUnlessSet("a", entry.getDrugName(), entry.getPzn());
                // Archived entries write only the free-form form text fd. Others write the form
                // code f and pass fd together with that code to attributeUnlessSet.
                xml += entry.isArchived() ? AppUtils.attribute("fd", entry.getForm()) : AppUtils.attribute("f", entry.getFormCode()) + AppUtils.attributeUnlessSet("fd", entry.getForm(), entry.getFormCode());
                xml += AppUtils.attributeIfNotZero("m", entry.getMorningDose());
                xml += AppUtils.attributeIfNotZero("d", entry.getNoonDose());
                xml += AppUtils.attributeIfNotZero("v", entry.getEveningDose());
                xml += AppUtils.attributeIfNotZero("h", entry.getNightDose());
                xml += AppUtils.attribute("t", entry.getDosageText());
                xml += AppUtils.attribute("du", entry.getUnitCode());
                xml += AppUtils.attributeUnlessSet("dud", entry.getUnit(), entry.getUnitCode());
                xml += AppUtils.attribute("i", entry.getHint());
                xml += AppUtils.attribute("r", entry.getReason());
                xml += AppUtils.attribute("x", entry.getMoreInfo());
                // An entry that has a PZN and is neither removed nor synced closes at once. All
                // other entries get child W elements listing their active agents and strengths.
                if (!entry.getPzn().equals("") && !entry.isRemoved() && !entry.isSynced()) {
                    xml += "/>";
                } else {
                    xml += ">";
                    // Agents and strengths are parallel newline-separated lists paired by index,
                    // and the shorter list simply contributes no attribute. For agents "A\nB" and
                    // strength "5 mg" the loop emits W with w=A and s=5 mg, then W with only w=B.
                    // A position where both parts are blank emits no W.
                    String[] ingredients = entry.getActiveAgent().split("\n");
                    String[] strengths = entry.getStrength().split("\n");

                    int maxIndex = Math.max(ingredients.length, strengths.length);
                    for (int i = 0; i < maxIndex; i++){
                        if ((i < ingredients.length && AppUtils.isNotBlank(ingredients[i])) ||
                                (i < strengths.length && AppUtils.isNotBlank(strengths[i]))) {
                            xml += "<W";
                            if (i < ingredients.length) {
                                xml += AppUtils.attribute("w", ingredients[i]);
                            }
                            if (i < strengths.length) {
                                xml += AppUtils.attribute("s", strengths[i]);
                            }
                            xml += "/>";
                        }
                    }
                    xml += "</M>";
                }
                break;
            case "R":
                xml += "<R";
                xml += AppUtils.attribute("t", entry.getFreeText());
                xml += AppUtils.attribute("x", entry.getMoreInfo());
                xml += "/>";
                break;
            case "X":
                // Unlike the other types, t is always written here, even when empty, and is
                // escaped directly.
                xml += "<X t=\"" + AppUtils.escapeXml(AppUtils.nullToEmpty(entry.getFreeText())) + "\"/>";
                break;
        }
        return xml;
    }

    /**
     * Pregnancy and breastfeeding codes go through optIntAttribute, while the text values use
     * attribute.
     */
    private String buildObservationXml(MedicationPlan plan) {
        String xml = "<O";
        xml += AppUtils.attribute("ai", plan.getPatientAllergies());
        xml += AppUtils.optIntAttribute("p", plan.getPatientBreastfeeding());
        xml += AppUtils.optIntAttribute("b", plan.getPatientPregnant());
        xml += AppUtils.attribute("w", plan.getPatientWeight());
        xml += AppUtils.attribute("h", plan.getPatientHeight());
        xml += AppUtils.attribute("c", plan.getPatientCreatinine());
        xml += AppUtils.attribute("x", plan.getPatientFreetext());
        xml += "/>";
        return xml;
    }


    /**
     * b is the yyyyMMdd form from getBirthdateDigits and s is the Gender symbol, not the raw field
     * values.
     */
    private String buildPatientXml(MedicationPlan plan) {
        String xml = "<P";
        xml += AppUtils.attribute("g", plan.getPatientFirstname());
        xml += AppUtils.attribute("f", plan.getPatientLastname());
        xml += AppUtils.attribute("egk", plan.getExternalId());
        xml += AppUtils.attribute("b", plan.getBirthdateDigits());
        xml += AppUtils.attribute("s", plan.getPatientSexCode());
        xml += AppUtils.attribute("t", plan.getPatientTitle());
        xml += AppUtils.attribute("v", plan.getPatientPreface());
        xml += AppUtils.attribute("z", plan.getPatientSuffix());
        xml += "/>";
        return xml;
    }

    /**
     * Builds one M element of the flat format from a single entry. Stamp notes are split out of
     * the extra info into abw, and the remaining text stays in bem.
     */
    private String buildMedicationXml(MedicationEntry e) {
        ArrayList<String> dosageParts = new ArrayList<>();
        String asNeededMark  = "";
        String permanentMark = "X";
        // Category 411 is looked up through PharmaCatalog. For that section the marks swap, so bm
        // is X and dm is empty; every other section gets dm set to X.
        if(e.getSectionTitle().equals(PharmaCatalog.getCategoryName("411"))){
            asNeededMark = "X";
            permanentMark = "";
        }

        //Create Hint and Av and Temp Texts
        if (AppUtils.isNotBlank(e.getDosageText())){
            dosageParts.add(e.getDosageText());
        }
        if (AppUtils.isNotBlank(e.getFreeText())){
            dosageParts.add(e.getFreeText());
        }
        if (AppUtils.isNotBlank(e.getHint())){
            dosageParts.add(e.getHint());
        }
        // The section title joins the h text only when it is non-blank and is neither the
        // as-needed nor the permanent category name. For those two the category shows only through
        // bm and dm.
        if (AppUtils.isNotBlank(e.getSectionTitle()) &&
                !e.getSectionTitle().equals((new MedicationCategory.AsNeededCategory()).getName()) &&
                !e.getSectionTitle().equals(((new MedicationCategory.PermanentCategory()).getName()))) {
            dosageParts.add(e.getSectionTitle());
        }
        // Matches three kinds of stamp inside the extra info: a patient dosage-change note ending
        // in a period, a paused-on note, and a pause-lifted note. Each has a dd.MM.yy or
        // dd.MM.yyyy date, an optional HH:mm time, and optional leading whitespace or semicolon.
        String regex = "\\s{0,1}Dosierung wurde vom Patienten geändert am "+
                "\\d{2}\\.\\d{2}\\.\\d{2}(?:\\d{2}){0,1}" + "(?: \\d{2}:\\d{2}){0,1}\\.|;{0,1}" +
                "\\s{0,1}pausiert am:\\s" +
                "\\d{2}\\.\\d{2}\\.\\d{2}(?:\\d{2}){0,1}" + "(?: \\d{2}:\\d{2}){0,1}|" +
                ";{0,1}\\s{0,1}Pausierung aufgehoben am:\\s" +
                "\\d{2}\\.\\d{2}\\.\\d{2}(?:\\d{2}){0,1}" + "(?: \\d{2}:\\d{2}){0,1}";

        // Retrieve matches for aggregating in abw and removing from back
        List<String> abwList = new ArrayList<>();
        String bem = e.getMoreInfo();
        // moreInfo must be non-null here. The matcher scans the unchanged moreInfo while bem is
        // edited as a separate string, so removing a match from bem does not disturb the scan.
        // replace removes every occurrence of the matched text.
        Matcher matcher = Pattern.compile(regex).matcher(bem);

        while (matcher.find()) {
            String foundMatch = matcher.group();
            abwList.add(foundMatch.trim());
            bem = bem.replace(matcher.group(), "");
        }

        //Write XML
        String xml = "<M";
        xml += xmlAttribute("pzn", e.getPzn());
        xml += xmlAttribute("am", e.getDrugName());
        xml += xmlAttribute("w", e.getActiveAgent());
        xml += xmlAttribute("s", e.getStrength());
        xml += xmlAttribute("df", e.getForm());
        xml += xmlAttribute("bm", asNeededMark);
        xml += xmlAttribute("dm", permanentMark);
        xml += xmlAttribute("mo", e.getMorningDose());
        xml += xmlAttribute("mi", e.getNoonDose());
        xml += xmlAttribute("ab", e.getEveningDose());
        xml += xmlAttribute("na", e.getNightDose());
        xml += xmlAttribute("e", e.getUnit());
        // h joins dosage text, free text, hint and section title with " / ". For example, "1-0-1"
        // and hint "with food" give "1-0-1 / with food".
        xml += xmlAttribute("h", TextUtils.join(" / ", dosageParts));
        xml += xmlAttribute("g", e.getReason());
        // The trimmed stamps are joined by single spaces. With no stamps, the blank value makes
        // xmlAttribute omit abw.
        xml += xmlAttribute("abw", (TextUtils.join(" ", abwList)));
        xml += xmlAttribute("bem", bem);
        xml += "/>";
        return xml;
    }

    private String buildNoteXml(MedicationEntry e) {
        String xml = "<B";
        xml += xmlAttribute("t", e.getFreeText());
        xml += "/>";
        return xml;
    }

    /**
     * Null gives "", and text without a newline is returned whole. getLatestUpdater uses this to
     * pick the first line of importDetails.
     */
    private String firstLine(String text) {
        if (text == null) {
            return "";
        }
        int newline = text.indexOf("\n");
        return text.substring(0, newline < 0 ? text.length() : newline);
    }

    public long getLastRecipientId() {
        return lastRecipientId;
    }

    /**
     * Observation notes become "B" elements that carry only free text; all others
     * become full "M" elements.
     */
    private String buildEntryXml(MedicationEntry e) {
        if (e.isObservationNote()) {
            return buildNoteXml(e);
        } else {
            return buildMedicationXml(e);
        }
    }

    public String getCreatorPharmacyId() {
        return AppUtils.nullToEmpty(creatorPharmacyId);
    }

    /**
     * Patient element of the flat format. Extra notes are gathered into etc, joined by "; ": free
     * text first, then the print-layout texts for pregnancy and breastfeeding when those codes are
     * exactly 1.
     */
    private String buildPatientSummaryXml() {
        List<String> notes = new ArrayList<>();
        if (AppUtils.isNotBlank(getPatientFreetext())) {
            notes.add(getPatientFreetext());
        }
        if (getPatientPregnant() == 1) {
            notes.add(PrintLayout.pregnantText);
        }
        if (getPatientBreastfeeding() == 1) {
            notes.add(PrintLayout.breastfeedingText);
        }

        String xml = "<P";
        xml += xmlAttribute("v", getPatientFirstname());
        xml += xmlAttribute("n", getPatientLastname());
        xml += xmlAttribute("g", getPatientBirthdate());
        // Takes the first ten characters of dateUpdated, so dateUpdated must be set and at least
        // ten characters long before this runs.
        xml += xmlAttribute("e", getDateUpdated().substring(0, 10));
        // The flat format writes the Gender label here, whereas the compact format writes the
        // symbol.
        xml += xmlAttribute("x", getPatientSexLabel());
        xml += xmlAttribute("ge", getPatientWeight());
        xml += xmlAttribute("gr", getPatientHeight());
        xml += xmlAttribute("kr", getPatientCreatinine());
        xml += xmlAttribute("al", getPatientAllergies());
        xml += xmlAttribute("etc", TextUtils.join("; ", notes));
        xml += "/>";

        return xml;
    }

    /**
     * A known catalogue category name is written as its code in c. An empty title gives a bare S,
     * and any other title is escaped into t. The early return skips the closing quote and bracket
     * that the other two branches share.
     */
    private String buildSectionStartXml(MedicationEntry entry) {
        String xml = "";
        if (PharmaCatalog.isCategoryName(entry.getSectionTitle())) {
            xml += "<S c=\"";
            xml += AppUtils.nullToEmpty(PharmaCatalog.getCategoryCode(entry.getSectionTitle()));
        } else if (entry.getSectionTitle().equals("")) {
            xml += "<S>";
            return xml;
        } else {
            xml += "<S t=\"";
            xml += AppUtils.escapeXml(entry.getSectionTitle());
        }
        xml += "\">";
        return xml;
    }

    /**
     * Wraps each run of consecutive visible entries with the same section title in one S element.
     * A new S opens whenever the title differs from the previous visible entry, so a title that
     * reappears after another section opens a second S. Invisible entries are skipped without
     * updating lastGroupName. With no visible entries the result is empty, with no S at all.
     */
    private String buildSectionsXml(List<MedicationEntry> entries) {
        String xml = "";
        String lastGroupName = "never is this section name given so the first is different and will be printed otherwise the user has seen this code and used this text to stop it working";
        boolean firstEntry = true;

        for (MedicationEntry entry : entries) {
            if (!entry.isVisible()) {
                continue;
            }

            if (firstEntry) {
                xml += buildSectionStartXml(entry);
                firstEntry = false;
            } else {
                if (!lastGroupName.equals(entry.getSectionTitle())) {
                    xml += "</S>";
                    xml += buildSectionStartXml(entry);
                }
            }
            xml += buildSectionEntryXml(entry);
            lastGroupName = entry.getSectionTitle();
        }
        if (!firstEntry) {
            xml += "</S>";
        }

        return xml;
    }

    /**
     * Starts from a fresh plan, so any field loadFromJson does not set keeps its default, such as
     * planId -1 or an empty first name.
     */
    public static MedicationPlan fromJson(ExtendedJsonObject json) {
        MedicationPlan newPlan = new MedicationPlan();
        newPlan.loadFromJson(json);
        return newPlan;
    }

    /**
     * Flat namespaced document: patient summary, creator, then one B or M line per entry from
     * getMedsForPlan, skipping special sections. Unlike buildXmlList it has no section grouping,
     * no UUID and no page numbering, and it reads entries from the database through the given
     * context.
     */
    private String buildXml(Context context) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<!DOCTYPE MP>\n");
        xml.append("<MP xmlns=\"http://schema.example/papp/XML_Schema#ATHINA\">\n");
        xml.append("  ").append(buildPatientSummaryXml()).append("\n");
        xml.append("  ").append(buildCreatorXml()).append("\n");
        for (MedicationEntry m : MedicationDbHelper.getInstance(context).getMedsForPlan(getPlanId())) {
            if (!m.isSpecialSection()) {
                xml.append("  ").append(buildEntryXml(m)).append("\n");
            }
        }
        xml.append("</MP>");
        return xml.toString();
    }

    /**
     * list must hold lists of MedicationEntry, one per page. Each page becomes one MP string with
     * header, patient, address, observation and that page's sections. Every newline left in the
     * markup is replaced by "~", so each returned string is a single line. Pages are numbered from
     * 1 in list order; an empty list returns an empty result and leaves the UUID unchanged.
     */
    public List buildXmlList(List list) {
        List<String> result = new ArrayList<>();
        int index = 1;
        int total = list.size();
        for (List<MedicationEntry> page : (List<List<MedicationEntry>>) list) {
            String xml = buildPlanHeaderXml(this, index, total) + buildPatientXml(this) + buildAddressXml(this) + buildObservationXml(this) + buildSectionsXml(page) + "</MP>";
            xml = xml.replace("\n", "~");
            result.add(xml);
            index++;
        }
        return result;
    }
    /**
     * Creator element for the flat format. d is MedicationDbHelper.currentDateTime() at build
     * time, not the plan's dateUpdated.
     */
    private String buildCreatorXml() {
        return "<A" + xmlAttribute("n", getCreatorName()) + xmlAttribute("plz", getCreatorPLZ()) + xmlAttribute("o", getCreatorTown()) + xmlAttribute("s", getCreatorStreet()) + xmlAttribute("tel", getCreatorPhone()) + xmlAttribute("m", getCreatorMail()) + xmlAttribute("d", MedicationDbHelper.currentDateTime()) + "/>";
    }

    /**
     * Formats local time as yyyy-MM-ddTHH:mm:ss. Calendar months start at 0, hence the +1.
     */
    private String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        String timestamp = "";
        timestamp += String.format("%04d-", cal.get(Calendar.YEAR));
        timestamp += String.format("%02d-", cal.get(Calendar.MONTH) + 1);
        timestamp += String.format("%02dT", cal.get(Calendar.DAY_OF_MONTH));
        timestamp += String.format("%02d:", cal.get(Calendar.HOUR_OF_DAY));
        timestamp += String.format("%02d:", cal.get(Calendar.MINUTE));
        timestamp += String.format("%02d", cal.get(Calendar.SECOND));
        return timestamp;
    }

    public String getCreatorDoctorNumber() {
        return AppUtils.nullToEmpty(creatorDoctorNumber);
    }

    /**
     * A non-blank password returns the AesCipher output of the flat XML; otherwise the same XML is
     * returned as plain UTF-8 bytes. CryptoException from encryption reaches the caller.
     */
    public byte[] exportBytes(Context context, String password) throws CryptoException {
        String xml = toXml(context);
        if (AppUtils.isNotBlank(password)) {
            return new AesCipher(password).encrypt(xml);
        } else {
            return xml.getBytes(StandardCharsets.UTF_8);
        }
    }

    public int getListPosition() {
        return listPosition;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isArchived() {
        return archived;
    }

    public long getProfileId() {
        return profileId;
    }

    public long getLastSalutationId() {
        return lastSalutationId;
    }

    public long getLastSenderId() {
        return lastSenderId;
    }

    /**
     * A blank or null title falls back to a fixed German default, which toJson and toJsonSummary
     * then emit.
     */
    public String getTitle() {
        if (AppUtils.isNotBlank(title))
            return title;
        return "Mein Medikationsplan";
    }

    public String getCreatorName() {
        return AppUtils.nullToEmpty(creatorName);
    }

    public int getPatientSex() {
        return patientSex;
    }

    public String getCreatorStreet() {
        return AppUtils.nullToEmpty(creatorStreet);
    }

    public String getPatientSexLabel() {
        return Gender.fromCode(getPatientSex()).getLabel();
    }

    public String getCreatorPLZ() {
        return AppUtils.nullToEmpty(creatorPLZ);
    }

    public String getCreatorTown() {
        return AppUtils.nullToEmpty(creatorTown);
    }

    public String getCreatorPhone() {
        return AppUtils.nullToEmpty(creatorPhone);
    }

    public String getCreatorMail() {
        return AppUtils.nullToEmpty(creatorMail);
    }

    public String getExternalId() {
        return AppUtils.nullToEmpty(externalId);
    }

    public String getCreatorHospitalId() {
        return AppUtils.nullToEmpty(creatorHospitalId);
    }

    /**
     * Expects day, month and a four-digit year at fixed positions (dd.MM.yyyy) and rearranges them
     * to yyyyMMdd; values shorter than ten characters give "". It reads the field directly, so
     * patientBirthdate must not be null.
     */
    public String getBirthdateDigits() {
        if (patientBirthdate.length() < 10) {
            return "";
        } else {
            return patientBirthdate.substring(6, 10) + patientBirthdate.substring(3, 5) + patientBirthdate.substring(0, 2);
        }
    }

    public String getPatientSexDescription() {
        return Gender.fromCode(getPatientSex()).getDescription();
    }


    public void setPatientCreatinine(String val) {
        patientCreatinine = val;
    }


    public void setPatientFreetext(String val) {
        patientFreetext = val;
    }


    /**
     * This symbol is what buildPatientXml writes as s and toJson writes as patientSex.
     */
    public String getPatientSexCode() {
        return Gender.fromCode(getPatientSex()).getSymbol();
    }

    // Takes current entries, serializes them and returns them as a new string.
    public String toXmlWithEntries(Context context) {
        // Every printable entry with a non-empty section title gets its own section-header entry
        // placed before it, not only the first entry of a group. The result goes through
        // buildXmlList as one page, so the header has no page numbers and the plan UUID is
        // regenerated.
        List<MedicationEntry> oldEntries = MedicationDbHelper.getInstance(context).getPrintableMeds(planId);
        List<MedicationEntry> entries = new ArrayList<>();
        for (MedicationEntry entry : oldEntries) {
            if (!"".equals(entry.getSectionTitle()))
                entries.add(MedicationEntry.createSectionHeader(entry.getSectionTitle(), planId));
            entries.add(entry);
        }
        return (String)(buildXmlList(Collections.singletonList(entries)).get(0));
    }


    // Builds the plan as an XML document
    public String toXml(Context context) {
        // This is the same text that exportBytes encodes or encrypts.
        return buildXml(context);
    }

    public String getImportDetails() {
        return AppUtils.nullToEmpty(importDetails);
    }

    /**
     * Creatinine is optional, but when present it must parse after a decimal comma is turned into
     * a point, and it must lie within 0 to 10 inclusive. "1,2" passes; "12" fails, and so does
     * "abc" after its exception is logged. A blank creator name makes the plan invalid, and both
     * checks always run.
     */
    public boolean isValid() {
        boolean valid = true;
        if (AppUtils.isNotBlank(getPatientCreatinine())) {
            try {
                double creatinine = Double.parseDouble(getPatientCreatinine().replace(",", "."));
                if (creatinine < 0 || creatinine > 10) {
                    valid = false;
                }
            } catch (Exception e) {
                AppLog.printException(e);
                valid = false;
            }
        }
        if (!AppUtils.isNotBlank(getCreatorName())) {
            valid = false;
        }
        return valid;
    }

    /**
     * Sex is written as the Gender symbol, and pregnancy and breastfeeding as their integer codes.
     * A JSONException is logged and the partly filled object is still returned.
     */
    public ExtendedJsonObject toJson() {
        ExtendedJsonObject ret = new ExtendedJsonObject();
        try {
            ret.put("id", getPlanId());
            ret.put("title", getTitle());
            ret.put("dateUpdated", getDateUpdated());
            ret.put("latestUpdater", getLatestUpdater());
            ret.put("creatorName", getCreatorName());
            ret.put("creatorStreet", getCreatorStreet());
            ret.put("creatorPLZ", getCreatorPLZ());
            ret.put("creatorTown", getCreatorTown());
            ret.put("creatorPhone", getCreatorPhone());
            ret.put("creatorMail", getCreatorMail());
            ret.put("patientTitle", getPatientTitle());
            ret.put("patientFirstname", getPatientFirstname());
            ret.put("patientSuffix", getPatientSuffix());
            ret.put("patientPreface", getPatientPreface());
            ret.put("patientLastname", getPatientLastname());
            ret.put("patientBirthdate", getPatientBirthdate());
            ret.put("patientSex", Gender.fromCode(getPatientSex()).getSymbol());
            ret.put("patientHeight", getPatientHeight());
            ret.put("patientWeight", getPatientWeight());
            ret.put("patientAllergies", getPatientAllergies());
            ret.put("patientPregnant", getPatientPregnant());
            ret.put("patientBreastfeeding", getPatientBreastfeeding());
            ret.put("patientCreatinine", getPatientCreatinine());
            ret.put("patientFreetext", getPatientFreetext());
            ret.put("importDetails", getImportDetails());
            ret.put("isModified", isModified());
            // The nested state object carries the same four flags that toJsonSummary writes.
            JSONObject jsonState = new ExtendedJsonObject();
            jsonState.put("archived", isArchived());
            jsonState.put("athinaImport", isAthinaImport());
            jsonState.put("locked", isLockedFlag());
            jsonState.put("isCopy", isEditable());
            ret.put("state", jsonState);
        } catch (JSONException e) {
            AppLog.printException(e);
        }
        return ret;
    }

    /**
     * Applies keys from json through the setters. patientSex is turned from its symbol back into a
     * code via Gender.fromString, and pregnancy and breastfeeding are read as booleans and stored
     * as 1 or 0.
     */
    public void loadFromJson(ExtendedJsonObject json) {
        AppUtils.passLongIfPresent((val) -> {
            setPlanId((Long) val);
        }, "id", json);
        AppUtils.passStringIfPresent((val) -> {
            setTitle((String) val);
        }, "title", json);
        // archived is read only from the nested state object, never from the top level.
        if (json.has("state")) {
            ExtendedJsonObject jsonState = json.getJSONObject("state");
            AppUtils.passStringIfPresent((val) -> {
                setArchived((Boolean) val);
            }, "archived", jsonState);
        }
        AppUtils.passStringIfPresent((val) -> {
            setDateUpdated((String) val);
        }, "dateUpdated", json);
        AppUtils.passStringIfPresent((val) -> {
            setCreatorName((String) val);
        }, "creatorName", json);
        AppUtils.passStringIfPresent((val) -> {
            setCreatorStreet((String) val);
        }, "creatorStreet", json);
        AppUtils.passStringIfPresent((val) -> {
            setCreatorPLZ((String) val);
        }, "creatorPLZ", json);
        AppUtils.passStringIfPresent((val) -> {
            setCreatorTown((String) val);
        }, "creatorTown", json);
        AppUtils.passStringIfPresent((val) -> {
            setCreatorPhone((String) val);
        }, "creatorPhone", json);
        AppUtils.passStringIfPresent((val) -> {
            setCreatorMail((String) val);
        }, "creatorMail", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientTitle((String) val);
        }, "patientTitle", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientFirstname((String) val);
        }, "patientFirstname", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientSuffix((String) val);
        }, "patientSuffix", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientPreface((String) val);
        }, "patientPreface", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientLastname((String) val);
        }, "patientLastname", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientBirthdate((String) val);
        }, "patientBirthdate", json);
        // These explicit has checks keep the current sex, pregnancy and breastfeeding values when
        // their keys are missing.
        if (json.has("patientSex")) {
            setPatientSex(Gender.fromString(json.getString("patientSex")).getCode());
        }
        AppUtils.passStringIfPresent((val) -> {
            setPatientHeight((String) val);
        }, "patientHeight", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientWeight((String) val);
        }, "patientWeight", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientAllergies((String) val);
        }, "patientAllergies", json);
        if (json.has("patientPregnant")) {
            setPatientPregnant(json.getBoolean("patientPregnant") ? 1 : 0);
        }
        if (json.has("patientBreastfeeding")) {
            setPatientBreastfeeding(json.getBoolean("patientBreastfeeding") ? 1 : 0);
        }
        AppUtils.passStringIfPresent((val) -> {
            setPatientCreatinine((String) val);
        }, "patientCreatinine", json);
        AppUtils.passStringIfPresent((val) -> {
            setPatientFreetext((String) val);
        }, "patientFreetext", json);
        AppUtils.passStringIfPresent((val) -> {
            setImportDetails((String) val);
        }, "importDetails", json);
    }

    /**
     * Strings are compared through their getters, so null and "" count as equal. Title, times,
     * state flags, language, import details, pharmacy id, doctor number, hospital id and external id
     * are not compared.
     */
    public boolean isContentEqual(MedicationPlan other) {
        return getPlanId() == other.getPlanId() &&
                getCreatorName().equals(other.getCreatorName()) &&
                getCreatorStreet().equals(other.getCreatorStreet()) &&
                getCreatorPLZ().equals(other.getCreatorPLZ()) &&
                getCreatorTown().equals(other.getCreatorTown()) &&
                getCreatorPhone().equals(other.getCreatorPhone()) &&
                getCreatorMail().equals(other.getCreatorMail()) &&
                getPatientTitle().equals(other.getPatientTitle()) &&
                getPatientFirstname().equals(other.getPatientFirstname()) &&
                getPatientSuffix().equals(other.getPatientSuffix()) &&
                getPatientPreface().equals(other.getPatientPreface()) &&
                getPatientLastname().equals(other.getPatientLastname()) &&
                getPatientBirthdate().equals(other.getPatientBirthdate()) &&
                getPatientSex() == other.getPatientSex() &&
                getPatientHeight().equals(other.getPatientHeight()) &&
                getPatientWeight().equals(other.getPatientWeight()) &&
                getPatientAllergies().equals(other.getPatientAllergies()) &&
                getPatientPregnant() == other.getPatientPregnant() &&
                getPatientBreastfeeding() == other.getPatientBreastfeeding() &&
                getPatientCreatinine().equals(other.getPatientCreatinine()) &&
                getPatientFreetext().equals(other.getPatientFreetext());
    }

    /**
     * This returns the first variant of buildDisplayName that is at most 74 characters long, so
     * callers get 0 whenever the full name fits; 3 (first and last name only) is the shortest.
     */
    public int findWrapLevel() {
        // The loop always stops by variant 3, because skipping a variant requires i below 3, so at
        // most four names are built.
        for (int i = 0; ; i++) {
            String currentTest = buildDisplayName(i);
            if (currentTest.length() > 74 && i < 3)
                continue;
            return i;
        }
    }

    public String getFullName() {
        return buildDisplayName(0);
    }

    /**
     * Each name adds 1 minus its Levenshtein distance divided by the longer of the two lengths. A
     * name counts as similar when that distance is at most 20% of the length, rounded up. An equal
     * birth date adds 1 and also counts. At least two similar parts return the sum divided by 3;
     * otherwise the result is 0. Example: "Anna" against "Anne" gives 0.75 and is similar (1 <=
     * ceil(0.8)); identical last names add 1; different birth dates add nothing, so the result is
     * 1.75 / 3, about 0.58.
     */
    public float computeMatchScore(Patient other) {
        float max = Math.max(getPatientFirstname().length(), other.getFirstName().length());
        int distance = AppUtils.levenshteinDistance(getPatientFirstname(), other.getFirstName());
        float score = 1.0f - distance / max;
        int similarityCount = distance <= Math.ceil(0.2 * max) ? 1 : 0;

        max = Math.max(getPatientLastname().length(), other.getLastName().length());
        distance = AppUtils.levenshteinDistance(getPatientLastname(), other.getLastName());
        score += 1.0f - distance / max;
        if (distance <= Math.ceil(0.2 * max))
            ++similarityCount;

        if (getPatientBirthdate().equals(other.getBirthDate())) {
            ++similarityCount;
            score += 1.0f;
        }

        float matchFactor = 3.0f;
        if (similarityCount >= 2)
            return score / matchFactor; // Net score
        return 0.0f; // Patient probably not the same as other. Maybe create a constant
    };

    /**
     * Flags equal to 1 become true. Title, preface, suffix and free text are not carried over.
     */
    public Patient toPatient() {
        Patient patient = Patient.createEmpty();
        patient.setFirstName(getPatientFirstname());
        patient.setLastName(getPatientLastname());
        patient.setBirthDate(getPatientBirthdate());
        patient.setGenderCode(getPatientSex());
        patient.setSize(getPatientHeight());
        patient.setWeight(getPatientWeight());
        patient.setAllergies(getPatientAllergies());
        patient.setPregnant(getPatientPregnant() == 1);
        patient.setBreastfeeding(getPatientBreastfeeding() == 1);
        patient.setCreatinine(getPatientCreatinine());
        return patient;
    }

    /**
     * Mirror of toPatient: booleans become 1 or 0, and the plan's title, preface, suffix and free
     * text are left as they are.
     */
    public void applyPatient(Patient patient) {
        setPatientFirstname(patient.getFirstName());
        setPatientLastname(patient.getLastName());
        setPatientBirthdate(patient.getBirthDate());
        setPatientSex(patient.getGenderCode());
        setPatientHeight(patient.getSize());
        setPatientWeight(patient.getWeight());
        setPatientAllergies(patient.getAllergies());
        setPatientPregnant(patient.isPregnant() ? 1 : 0);
        setPatientBreastfeeding(patient.isBreastfeeding() ? 1 : 0);
        setPatientCreatinine(patient.getCreatinine());
    }

    public void setPatientPregnant(int patientPregnant) {
        this.patientPregnant = patientPregnant;
    }

    /**
     * Non-numeric or null input leaves the current value unchanged, because the parse exception is
     * swallowed.
     */
    public void setPregnantFromString(String code) {
        try {
            setPatientPregnant(Integer.parseInt(code));
        } catch (Exception ignored) {}
    }

    public void setLastRecipientId(long lastRecipientId) {
        this.lastRecipientId = lastRecipientId;
    }

    public void setPatientTitle(String patientTitle) {
        this.patientTitle = patientTitle;
    }

    public void setPatientFirstname(String patientFirstname) {
        this.patientFirstname = patientFirstname;
    }

    public void setPatientSuffix(String patientSuffix) {
        this.patientSuffix = patientSuffix;
    }

    public String getFormatVersion() {
        return AppUtils.nullToEmpty(formatVersion);
    }

    public String getLanguage() {
        return AppUtils.nullToEmpty(language);
    }

    public void setPlanId(long id) {
        this.planId = id;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public void setOriginPlanId(long originPlanId) {
        this.originPlanId = originPlanId;
    }

    public void setPatientPreface(String patientPreface) {
        this.patientPreface = patientPreface;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setPatientLastname(String patientLastname) {
        this.patientLastname = patientLastname;
    }

    public void setPatientBirthdate(String patientBirthdate) {
        this.patientBirthdate = patientBirthdate;
    }

    public void setCreatorDoctorNumber(String creatorDoctorNumber) {
        this.creatorDoctorNumber = creatorDoctorNumber;
    }

    public void setImportDetails(String importDetails) {
        this.importDetails = importDetails;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatorStreet(String creatorStreet) {
        this.creatorStreet = creatorStreet;
    }

    public void setCreatorPLZ(String creatorPLZ) {
        this.creatorPLZ = creatorPLZ;
    }

    public void setPatientSex(int patientSex) {
        this.patientSex = patientSex;
    }

    public void setCreatorTown(String creatorTown) {
        this.creatorTown = creatorTown;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public void setCreatorMail(String creatorMail) {
        this.creatorMail = creatorMail;
    }

    public void setCreatorPharmacyId(String creatorPharmacyId) {
        this.creatorPharmacyId = creatorPharmacyId;
    }

    public void setCreatorHospitalId(String creatorHospitalId) {
        this.creatorHospitalId = creatorHospitalId;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setPatientAllergies(String patientAllergies) {
        this.patientAllergies = patientAllergies;
    }

    public void setPatientWeight(String patientWeight) {
        this.patientWeight = patientWeight;
    }

    public void setPatientHeight(String patientHeight) {
        this.patientHeight = patientHeight;
    }

    public void setPatientBreastfeeding(int patientBreastfeeding) {
        this.patientBreastfeeding = patientBreastfeeding;
    }

    public void setLastSalutationId(long lastSalutationId) {
        this.lastSalutationId = lastSalutationId;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setLastSenderId(long lastSenderId) {
        this.lastSenderId = lastSenderId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAthinaImport(boolean athinaImport) {
        this.athinaImport = athinaImport;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    /**
     * Stamps dateUpdated with the helper's current time and sets the local modification flag. That
     * flag makes isModified true and getLatestUpdater report the creator name.
     */
    public void markUpdated() {
        this.dateUpdated = MedicationDbHelper.currentDateTime();
        setLocallyModified(true);
    }

    /**
     * With includeBackup, the current creator is saved into importDetails before the fields are
     * overwritten. The order matters, because afterwards the getters return the pharmacy's values.
     * The backup holds one line each for name, address, Tel and E-Mail, skipping blank ones, and
     * each line ends in a newline. Without includeBackup, importDetails stays as it was.
     */
    public void applyPharmacy(TrackInfo pharmacy, boolean includeBackup) {
        setLocallyModified(true);
        if (includeBackup) {
            StringBuilder previousCreator = new StringBuilder();
            if (AppUtils.isNotBlank(this.getCreatorName())) {
                previousCreator.append(this.getCreatorName()).append("\n");
            }
            if (AppUtils.isNotBlank(this.getCreatorAddress())) {
                previousCreator.append(this.getCreatorAddress()).append("\n");
            }
            if (AppUtils.isNotBlank(this.getCreatorPhone())) {
                previousCreator.append("Tel: ").append(this.getCreatorPhone()).append("\n");
            }
            if (AppUtils.isNotBlank(this.getCreatorMail())) {
                previousCreator.append("E-Mail: ").append(this.getCreatorMail()).append("\n");
            }
            this.setImportDetails(previousCreator.toString());
        }

        // Creator fields take the pharmacy getters exactly as mapped here.
        this.setCreatorName(pharmacy.getName());
        this.setCreatorStreet(pharmacy.getStreet());
        this.setCreatorPLZ(pharmacy.getPostalCode());
        this.setCreatorTown(pharmacy.getCity());
        this.setCreatorPhone(pharmacy.getPhone());
        this.setCreatorMail(pharmacy.getEmail());
    }

    /**
     * Random UUID reduced to 32 uppercase hex characters with the dashes removed.
     */
    public void regenerateUuid() {
        uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.GERMANY);
    }

    /**
     * Joins street S, postal code P and town T as "S, P T". The comma appears only when the street
     * and at least one of the other two are present, and the space only when both postal code and
     * town are. With only a town the result is that town; with everything blank it is "".
     */
    public String getCreatorAddress() {
        String address = "";
        address = address.concat(this.getCreatorStreet());
        if ((!this.getCreatorPLZ().equals("") || !this.getCreatorTown().equals("")) &&
                !address.equals("")) {
            address = address.concat(", ");
        }
        address = address.concat(this.getCreatorPLZ());
        if (!this.getCreatorPLZ().equals("") && !this.getCreatorTown().equals("")) {
            address = address.concat(" ");
        }
        address = address.concat(this.getCreatorTown());
        return address;
    }

    /**
     * For modified plans this is the current creator. Otherwise it is the first line of
     * importDetails, which applyPharmacy fills with the previous creator name when that name was
     * non-blank.
     */
    public String getLatestUpdater() {
        if (isModified()) {
            return getCreatorName();
        }
        return firstLine(getImportDetails());
    }

    /**
     * A plan without import details counts as modified regardless of the flag; once details exist,
     * the locally-modified flag decides.
     */
    public boolean isModified() {
        if (!AppUtils.isNotBlank(this.getImportDetails())) return true;
        return isLocallyModified();
    }

    public enum PlanState {
        ARCHIVED, CREATED, COPIED, LOCKED
    }

    /**
     * Lighter list form of toJson: id, title, state flags and update info, plus the variant-0
     * display name in place of the individual patient fields.
     */
    public ExtendedJsonObject toJsonSummary() {
        ExtendedJsonObject ret = new ExtendedJsonObject();
        try {
            ret.put("id", getPlanId());
            ret.put("title", getTitle());
            JSONObject jsonState = new ExtendedJsonObject();
            jsonState.put("archived", isArchived());
            jsonState.put("athinaImport", isAthinaImport());
            jsonState.put("locked", isLockedFlag());
            jsonState.put("isCopy", isEditable());
            ret.put("state", jsonState);
            ret.put("dateUpdated", getDateUpdated());
            ret.put("latestUpdater", getLatestUpdater());
            ret.put("patient", getFullName());
            ret.put("isModified", isModified());
        } catch (JSONException e) {
            AppLog.printException(e);
        }
        return ret;
    }

    public boolean isEditable() {
        return (!isLocked());
    }

    public boolean isLocked() {
        return true;
    }

    public void setLocked(boolean locked) {
        // Has no effect
    }

    public boolean isAthinaImport() {
        return athinaImport;
    }

    public boolean isLockedFlag() {
        isLocked();
        return false;
    }

    /**
     * Reads the codes that getStateCode produces: 0 clears the modified flag, while 1 and 2 set
     * it. Other numbers are ignored, and non-blank text that is not a number makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void applyStatusCode(String statusCode) {
        if (AppUtils.isNotBlank(statusCode)) {
            switch (Integer.parseInt(statusCode)) {
                case 0:
                    setLocked(false);
                    setLocallyModified(false);
                    break;
                case 1:
                    setLocked(false);
                    setLocallyModified(true);
                    break;
                case 2:
                    setLocked(true);
                    setLocallyModified(true);
                    break;
            }
        }
    }
}
