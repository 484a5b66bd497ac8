/*
 * Wraps one medication entry for editing and saves each change straight to the database through
 * MedicationDbHelper. An entry counts as stored when its id is non-negative. A new entry keeps its
 * negative id and lives only in memory until a setter brings non-blank text; it is then inserted
 * and takes the returned id. After every save the entry is reloaded, so the getters show what was
 * written. The observation flag and the section title decide which kinds of input the entry
 * allows.
 */
package app.editor;

import android.content.Context;

import com.cynorex.papp.MedicationDbHelper;

import java.util.Arrays;
import java.util.function.Consumer;

import app.model.MedicationCategory;
import app.model.MedicationEntry;
import app.model.MedicationPlan;
import app.util.AppUtils;
import app.data.ExtendedJsonObject;
import model.DosageAmounts;

/**
 * Edits one medication entry of a plan and writes every change through to the database. A new
 * entry is inserted by the first change that brings some text; until then it lives only here.
 */
public class MedicationEditor {
    private final MedicationDbHelper database;
    /**
     * Replaced by the stored copy on every reload; it may be an unsaved entry with a negative id.
     */
    private MedicationEntry entry;
    /**
     * Set only by markAsObservation and never cleared; it makes isObservation true whatever the
     * section title is.
     */
    private boolean observation;

    public MedicationEditor(Context context, long medId, long planId) {
        database = MedicationDbHelper.getInstance(context);
        // Only a non-negative medId is looked up. For example, -1 goes straight to building a new
        // entry.
        MedicationEntry stored = medId >= 0 ? database.getMedication(medId) : null;
        if (stored != null) {
            entry = stored;
            return;
        }
        // A non-negative medId that is not found also lands here. The new entry then keeps that id
        // and counts as stored, so later changes go to saveMedication, not to an insert.
        entry = new MedicationEntry();
        entry.setType("M");
        entry.setEntryId(medId);
        entry.setPlanId(planId);
        MedicationPlan plan = database.getPlan(planId);
        // The editable flag is fixed now from the plan's state. PlanInfo.isEditable instead reads
        // the plan again on every call.
        entry.setEditable(plan != null && !plan.isLockedFlag() && !plan.isArchived());
    }

    /**
     * Takes the given entry as it is, without reading the database or checking its plan.
     */
    public MedicationEditor(Context context, MedicationEntry entry) {
        database = MedicationDbHelper.getInstance(context);
        this.entry = entry;
    }

    /** The plan the entry belongs to. */
    public class PlanInfo {
        public boolean isSectionLocked() {
            // A new entry's section is always open unless it is an observation.
            return isObservation() || (isStored() && !entry.canEditSection());
        }

        public boolean isEditable() {
            MedicationPlan plan = database.getPlan(entry.getPlanId());
            return plan != null && !plan.isLockedFlag() && !plan.isArchived();
        }

        /** The plan id, which is what the section picker lists the sections of. */
        public long getPlanId() {
            return entry.getPlanId();
        }
    }

    public PlanInfo getPlan() {
        // Each call builds a new inner object that reads the editor's current entry. It therefore
        // stays current after a reload replaces that entry.
        return new PlanInfo();
    }

    private boolean isStored() {
        return entry.getEntryId() >= 0;
    }

    public boolean isValid() {
        // False when the plan is gone, or when a stored entry has been deleted; a new entry needs
        // only its plan.
        return database.getPlan(entry.getPlanId()) != null
                && (!isStored() || database.getMedication(entry.getEntryId()) != null);
    }

    public void reload() {
        if (isStored()) {
            MedicationEntry stored = database.getMedication(entry.getEntryId());
            // If the row is gone, the in-memory copy is kept rather than replaced with null.
            if (stored != null)
                entry = stored;
        }
    }

    /** Saves a stored entry; inserts a new one once it has some content. */
    private void store(boolean hasContent) {
        if (isStored()) {
            database.saveMedication(entry);
            // Reloading after the save makes the working copy match the stored row.
            reload();
        } else if (hasContent) {
            long id = database.insertMedication(entry, true);
            // A negative id from a failed insert leaves the entry unstored, so the next change
            // with content tries the insert again.
            if (id >= 0) {
                entry.setEntryId(id);
                reload();
            }
        }
    }

    private void apply(String current, String value, Consumer<String> setter) {
        // Null is turned into an empty string before comparing, so passing null to an empty field
        // changes nothing. An unchanged value never triggers a save.
        value = AppUtils.nullToEmpty(value);
        if (value.equals(current))
            return;
        setter.accept(value);
        // Only a non-blank value can cause the first insert. For example, setHint(" ") on a new
        // entry changes the working copy but inserts nothing.
        store(AppUtils.isNotBlank(value));
    }

    public String getSectionName() {
        return entry.getSectionTitle();
    }

    /** Only changes the working copy of an entry that is not stored yet. */
    public void setSection(MedicationCategory category) {
        String before = entry.getSectionTitle();
        entry.setSectionName(category.getName());
        // Section titles are compared rather than category names, so a category that yields the
        // same title causes no save.
        if (isStored() && !before.equals(entry.getSectionTitle()))
            store(false);
    }

    public boolean usesSectionSpinner() {
        String title = entry.getSectionTitle();
        // Compares the title against freshly built category instances on every call; an empty
        // title also counts.
        return title.equals("") || title.equals(new MedicationCategory.PermanentCategory().getName())
                || title.equals(new MedicationCategory.AsNeededCategory().getName());
    }

    public boolean isDrugSearchEnabled() {
        // Observation entries get no drug search even when their type is M.
        return "M".equals(entry.getType()) && !isObservation();
    }

    public boolean isObservation() {
        String title = entry.getSectionTitle();
        // True because of either the flag set by markAsObservation or a title that matches one of
        // the two observation sections.
        return observation || title.equals(new MedicationCategory.PatientObservationCategory().getName())
                || title.equals(new MedicationCategory.ObservationCategory().getName());
    }

    public boolean isCommentOnly() {
        // Types X and R count as comment-only only outside observations. An entry marked as an
        // observation is therefore never comment-only.
        return ("X".equals(entry.getType()) || "R".equals(entry.getType())) && !isObservation();
    }

    public void markAsObservation() {
        // Changes only the working copy; nothing is saved until a later change stores the entry.
        observation = true;
        entry.setType("X");
    }

    public boolean hasNameChanged(String drugName, String pzn) {
        // A new entry never reports a change; only a stored one is compared with the given name
        // and PZN.
        return isStored() && (!entry.getDrugName().equals(drugName) || !entry.getPzn().equals(pzn));
    }

    /** confirmed marks the name as changed by hand. */
    public void setDrugName(String drugName, boolean confirmed) {
        apply(entry.getDrugName(), drugName, value -> {
            // The unlocked flag is set inside the setter, so it only changes when the name itself
            // differs from the current one.
            if (confirmed)
                entry.setUnlocked(true);
            entry.setDrugName(value);
        });
    }

    public String getDrugName() {
        return entry.getDrugName();
    }

    public String getPzn() {
        return entry.getPzn();
    }

    public void setPzn(String pzn) {
        apply(entry.getPzn(), pzn, entry::setPzn);
    }

    public String getActiveAgent() {
        return entry.getActiveAgent();
    }

    public void setActiveAgent(String activeAgent) {
        apply(entry.getActiveAgent(), activeAgent, entry::setActiveAgent);
    }

    public String getStrength() {
        return entry.getStrength();
    }

    public void setStrength(String strength) {
        apply(entry.getStrength(), strength, entry::setStrength);
    }

    public String getForm() {
        return entry.getForm();
    }

    public void setForm(String form) {
        apply(entry.getForm(), form, entry::setForm);
    }

    public String getUnit() {
        return entry.getUnit();
    }

    public void setUnit(String unit) {
        apply(entry.getUnit(), unit, entry::setUnit);
    }

    public String getHint() {
        return entry.getHint();
    }

    public void setHint(String hint) {
        apply(entry.getHint(), hint, entry::setHint);
    }

    public String getReason() {
        return entry.getReason();
    }

    public void setReason(String reason) {
        apply(entry.getReason(), reason, entry::setReason);
    }

    public String getFreeText() {
        return entry.getFreeText();
    }

    public void setFreeText(String text) {
        apply(entry.getFreeText(), text, entry::setFreeText);
    }

    public String getMoreInfo() {
        return entry.getMoreInfo();
    }

    public void setMoreInfo(String moreInfo) {
        apply(entry.getMoreInfo(), moreInfo, entry::setMoreInfo);
    }

    public boolean hasSplitAmounts() {
        // True if any of the four time-of-day doses is non-blank, whatever the dosage text says.
        return AppUtils.anyNotBlank(entry.getMorningDose(), entry.getNoonDose(),
                entry.getEveningDose(), entry.getNightDose());
    }

    public String getFirstAmount() {
        return entry.getMorningDose();
    }

    public String getSecondAmount() {
        return entry.getNoonDose();
    }

    public String getThirdAmount() {
        return entry.getEveningDose();
    }

    public String getFourthAmount() {
        return entry.getNightDose();
    }

    public String getAmount() {
        return entry.getDosageText();
    }

    public void setAmounts(DosageAmounts amounts) {
        // The four doses and the dosage text are compared together with the normalised new values.
        // A change to any of them saves all five in one go.
        String[] before = {entry.getMorningDose(), entry.getNoonDose(), entry.getEveningDose(),
                entry.getNightDose(), entry.getDosageText()};
        String[] after = {AppUtils.nullToEmpty(amounts.getMorning()), AppUtils.nullToEmpty(amounts.getNoon()),
                AppUtils.nullToEmpty(amounts.getEvening()), AppUtils.nullToEmpty(amounts.getNight()),
                AppUtils.nullToEmpty(amounts.getText())};
        if (Arrays.equals(before, after))
            return;
        entry.setMorningDose(after[0]);
        entry.setNoonDose(after[1]);
        entry.setEveningDose(after[2]);
        entry.setNightDose(after[3]);
        entry.setDosageText(after[4]);
        // One non-blank value among the five is enough to insert a new entry, for example a noon
        // dose of "1" with everything else empty.
        store(AppUtils.anyNotBlank(after));
    }

    public ExtendedJsonObject toJson() {
        return entry.toJson();
    }

    /**
     * Applies the keys that MedicationEntry.fromJson reads to the loaded entry and saves it once.
     * Id, plan, position, paused state and header flag stay. An entry that cannot be edited is
     * left as it is.
     */
    public void updateFromJson(ExtendedJsonObject json) {
        // Returns before touching anything, so the working copy of an entry that cannot be edited
        // also stays unchanged.
        if (!entry.canEdit())
            return;
        AppUtils.passStringIfPresent(entry::setType, "type", json);
        AppUtils.passStringIfPresent(entry::setSectionName, "sectionTitle", json);
        AppUtils.passStringIfPresent(entry::setPzn, "pzn", json);
        AppUtils.passStringIfPresent(entry::setDrugName, "drugName", json);
        AppUtils.passStringIfPresent(entry::setForm, "form", json);
        if (json.has("dosage")) {
            ExtendedJsonObject dosage = json.getJSONObject("dosage");
            // A dosage with text clears all four time-of-day doses. A dosage with any time key
            // clears the text instead, so the two forms never mix. A dosage object with neither
            // kind of key leaves both alone.
            if (dosage.has("text")) {
                entry.setMorningDose(null);
                entry.setNoonDose(null);
                entry.setEveningDose(null);
                entry.setNightDose(null);
                AppUtils.passStringIfPresent(entry::setDosageText, "text", dosage);
            } else if (dosage.has("morning") || dosage.has("noon") || dosage.has("evening") || dosage.has("night")) {
                entry.setDosageText(null);
                AppUtils.passStringIfPresent(entry::setMorningDose, "morning", dosage);
                AppUtils.passStringIfPresent(entry::setNoonDose, "noon", dosage);
                AppUtils.passStringIfPresent(entry::setEveningDose, "evening", dosage);
                AppUtils.passStringIfPresent(entry::setNightDose, "night", dosage);
            }
        }
        AppUtils.passStringIfPresent(entry::setUnit, "unit", json);
        AppUtils.passStringIfPresent(entry::setReason, "reason", json);
        AppUtils.passStringIfPresent(entry::setHint, "hint", json);
        AppUtils.passStringIfPresent(entry::setMoreInfo, "moreInfo", json);
        AppUtils.passStringIfPresent(entry::setStrength, "strength", json);
        AppUtils.passStringIfPresent(entry::setActiveAgent, "activeAgent", json);
        // The top-level "text" key feeds the free text; the dosage text comes only from
        // dosage.text.
        AppUtils.passStringIfPresent(entry::setFreeText, "text", json);
        database.saveMedication(entry);
        reload();
    }

    public long getMedicationId() {
        // Negative while the entry has not been inserted yet.
        return entry.getEntryId();
    }
}
