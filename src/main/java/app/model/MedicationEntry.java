/*
 * Represents one row of a medication plan: a medication (type M), a free-text note (X or R), or a
 * section header (empty type). Entries are built by the factory methods, from JSON through
 * fromJson, or from a Parcel, and they leave again through toJson and writeToParcel. Getters pass
 * stored strings through AppUtils.nullToEmpty. They fall back to PharmaCatalog to name a section,
 * unit or form from its code. The unlocked, archived, synced and removed flags form a state that
 * setLocked switches as a group and isDefaultState checks.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.PharmaCatalog;

import java.util.Objects;

import com.cynorex.papp.R;

import app.data.ExtendedJsonObject;

import model.DosageUnit;
import model.FormEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicationEntry implements Parcelable {
    /**
     * An entry is editable only when setEditable(true) was called, since the field starts false,
     * and when its section is not one of the actuality notice sections.
     */
    public boolean canEdit() {
        return editable && !isSpecialSection();
    }

    /**
     * Section changes are offered only for editable entries in the permanent or as-needed section,
     * or with an empty section title. setSectionName stores the permanent section as an empty
     * title, so that case is caught by the empty check.
     */
    public boolean canEditSection() {
        return canEdit() && (getSectionTitle().equals(new MedicationCategory.PermanentCategory().getName()) ||
                getSectionTitle().equals(new MedicationCategory.AsNeededCategory().getName()) ||
                getSectionTitle().equals(""));
    }

    /**
     * Fixed answers that toJson publishes as canPause and canDelete; no field affects them.
     */
    private boolean canPause() {
        return false;
    }

    private boolean canDelete() {
        return true;
    }

    /**
     * Starts at -1. equals matches two distinct objects only when this id is zero or more.
     */
    private long entryId = -1;
    /**
     * Section headers set an empty type, which falls into the default branches of toJson and
     * toString.
     */
    private String type = "M"; // M = medication entry, X = free text entry, R = free text entry with more info

    private String pzn;
    private String drugName;
    private String formCode;
    private String form;
    private String morningDose;
    private String noonDose;
    private String eveningDose;
    private String nightDose;
    private String dosageText;
    private String unitCode;
    private String unit;
    private String freeText;
    /**
     * A section can be given as a catalog key or as a display title. getSectionTitle prefers a
     * non-blank title and otherwise asks PharmaCatalog for the key's name. setSectionKey clears
     * the title and setSectionTitle clears the key, so usually only one of the two is set.
     */
    private String sectionKey;
    private String sectionTitle;
    private String strength;
    private String activeAgent;
    private String hint;
    private String reason;
    private String moreInfo;

    private long planId;
    /**
     * State flags that setLocked sets together and isDefaultState reads. None of them enter
     * hashCode or toJson.
     */
    private boolean unlocked = false;
    private boolean archived = false;
    private boolean synced = false;
    private boolean removed = false;
    private boolean paused = false;
    private boolean visible = true;
    private boolean sectionHeader = false;
    /**
     * Has no initializer, so it is false until setEditable or a Parcel sets it. canEdit depends on
     * it.
     */
    private boolean editable;

    /**
     * The comment, position, confirmed and flagged values do not enter hashCode or toJson. Apart
     * from the Parcel, comment is read by isUnresolved and position by toString and getPosition.
     */
    private String comment = "";
    private int position = -1;
    private boolean confirmed = false;
    private boolean flagged = false;


    /**
     * Goes through setSectionName, so a category name becomes a section key. A null section throws
     * NullPointerException there.
     */
    public static MedicationEntry createFreeTextEntry(String text, String section, long planId) {
        MedicationEntry entry = new MedicationEntry();
        entry.setType("X");
        entry.setFreeText(text);
        entry.setSectionName(section);
        entry.setPlanId(planId);
        return entry;
    }

    /**
     * Stores the title as given, without the category lookup of setSectionName. The type is set to
     * empty so the entry is handled as a header, not as a medication.
     */
    public static MedicationEntry createSectionHeader(String section, long planId) {
        MedicationEntry entry = new MedicationEntry();
        entry.setSectionTitle(section);
        entry.setPlanId(planId);
        entry.setSectionHeader(true);
        entry.setType("");
        return entry;
    }

    /**
     * Builds an entry from a plan JSON element, reading back most of the keys toJson writes. The
     * flags toJson adds (paused, canEdit and the like) are not read. unitCode and formCode are
     * never set here.
     */
    public static MedicationEntry fromJson(ExtendedJsonObject element) {
        MedicationEntry entry = new MedicationEntry();
        AppUtils.passStringIfPresent(entry::setType, "type", element);
        // sectionTitle passes through setSectionName, which turns a known category name into a
        // key.
        AppUtils.passStringIfPresent(entry::setSectionName, "sectionTitle", element);
        // Paused always starts false, whatever the JSON holds.
        entry.setPaused(false);
        AppUtils.passLongIfPresent(entry::setEntryId, "id", element);
        AppUtils.passStringIfPresent(entry::setPzn, "pzn", element);
        AppUtils.passStringIfPresent(entry::setDrugName, "drugName", element);

        AppUtils.passStringIfPresent(entry::setForm, "form", element);
        // A dosage text wins over the four time slots. If "text" is present, the slots are nulled;
        // otherwise any slot key clears the text and each given slot is copied. For example,
        // {"morning":"1","night":"1"} sets those two slots and leaves noon, evening and the text
        // null. An object with neither kind changes nothing.
        if (element.has("dosage")) {
            ExtendedJsonObject dosageObject = element.getJSONObject("dosage");
            if (dosageObject.has("text")) {
                entry.setMorningDose(null);
                entry.setNoonDose(null);
                entry.setEveningDose(null);
                entry.setNightDose(null);
                AppUtils.passStringIfPresent(entry::setDosageText, "text", dosageObject);
            } else if (dosageObject.has("morning") || dosageObject.has("noon") || dosageObject.has("evening") || dosageObject.has("night")) {
                entry.setDosageText(null);
                AppUtils.passStringIfPresent(entry::setMorningDose, "morning", dosageObject);
                AppUtils.passStringIfPresent(entry::setNoonDose, "noon", dosageObject);
                AppUtils.passStringIfPresent(entry::setEveningDose, "evening", dosageObject);
                AppUtils.passStringIfPresent(entry::setNightDose, "night", dosageObject);
            }
        }
        AppUtils.passStringIfPresent(entry::setUnit, "unit", element);
        AppUtils.passStringIfPresent(entry::setReason, "reason", element);
        AppUtils.passStringIfPresent(entry::setHint, "hint", element);
        AppUtils.passStringIfPresent(entry::setMoreInfo, "moreInfo", element);
        AppUtils.passStringIfPresent(entry::setStrength, "strength", element);
        AppUtils.passStringIfPresent(entry::setActiveAgent, "activeAgent", element);
        // The top-level text key fills the free text of X and R entries. It is separate from the
        // dosage text read above.
        AppUtils.passStringIfPresent(entry::setFreeText, "text", element);
        return entry;
    }

    public MedicationEntry() {
    }

    public int getPosition() {
        return position;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getPzn() {
        return AppUtils.nullToEmpty(pzn);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Example: after setSectionName with a known category name, the title is null and the key
     * holds that category's code, so the catalog name for the code is returned.
     */
    public String getSectionTitle() {
        return AppUtils.nullToEmpty(AppUtils.isNotBlank(sectionTitle) ? sectionTitle : PharmaCatalog.getCategoryName(getSectionKey()));
    }

    public void setActiveAgent(String activeAgent) {
        this.activeAgent = activeAgent;
    }

    public String getSectionKey() {
        return AppUtils.nullToEmpty(sectionKey);
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public String getStrength() {
        return AppUtils.nullToEmpty(strength);
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    /**
     * Decimal form of the plan id, for example "0" if it was never set.
     */
    public String getPlanIdText() {
        return AppUtils.nullToEmpty(String.valueOf(planId));
    }

    /**
     * Writes the common keys first and the type-specific keys after. canEdit, canEditSection and
     * the other flags are computed at call time. A JSONException is logged and the object built so
     * far is returned.
     */
    public ExtendedJsonObject toJson() {
        ExtendedJsonObject object = new ExtendedJsonObject();
        try {
            object.put("id", getEntryId());
            object.put("type", getType());
            object.put("sectionTitle", getSectionTitle());
            object.put("paused", isPaused());
            object.put("canEdit", canEdit());
            object.put("canEditSection", canEditSection());
            object.put("canPause", canPause());
            object.put("canDelete", canDelete());

            switch (getType()) {
                case "X":
                    object.put("text", getFreeText());
                    break;
                case "R":
                    object.put("text", getFreeText());
                    object.put("moreInfo", getMoreInfo());
                    break;
                case "M":
                    object.put("pzn", getPzn());
                    object.put("drugName", getDrugName());
                    object.put("form", getForm());

                    JSONObject dosage = new ExtendedJsonObject();
                    // A fixed schedule (type F) wins over a dosage text (type T) once any slot is
                    // non-blank. All four slots are then written, each through firstNonBlankOr
                    // with an empty fallback. With no slots and no text, dosage is written as an
                    // empty object.
                    if (AppUtils.anyNotBlank(getMorningDose(), getNoonDose(), getEveningDose(), getNightDose())) {
                        dosage.put("type", "F");
                        dosage.put("morning", AppUtils.firstNonBlankOr(getMorningDose(), ""));
                        dosage.put("noon", AppUtils.firstNonBlankOr(getNoonDose(), ""));
                        dosage.put("evening", AppUtils.firstNonBlankOr(getEveningDose(), ""));
                        dosage.put("night", AppUtils.firstNonBlankOr(getNightDose(), ""));
                    } else if (AppUtils.isNotBlank(getDosageText())) {
                        dosage.put("type", "T");
                        dosage.put("text", getDosageText());
                    }
                    object.put("dosage", dosage);

                    // getUnit may return a catalog name taken from the unit code rather than a
                    // stored unit.
                    object.put("unit", getUnit());
                    object.put("reason", getReason());
                    object.put("hint", getHint());
                    object.put("moreInfo", getMoreInfo());
                    object.put("strength", getStrength());
                    object.put("activeAgent", getActiveAgent());
                    break;
                // Section headers (empty type) and any other type get only the common keys.
                default:
                    break;
            }
        } catch (JSONException e) {
            AppLog.printException(e);
        }
        return object;
    }

    public String getType() {
        return AppUtils.nullToEmpty(type);
    }

    public String getActiveAgent() {
        return AppUtils.nullToEmpty(activeAgent);
    }

    public String getMoreInfo() {
        return AppUtils.nullToEmpty(moreInfo);
    }

    /**
     * True only for type X entries in either observation section; R entries do not count.
     */
    public boolean isObservationNote() {
        return "X".equals(getType()) &&
                (getSectionTitle().equals(new MedicationCategory.ObservationCategory().getName()) ||
                        getSectionTitle().equals(new MedicationCategory.PatientObservationCategory().getName()));
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Both actuality notice category names count, and canEdit refuses entries in either.
     */
    public boolean isSpecialSection() {
        return new MedicationCategory.ActualityNoticeCategory().getName().equals(getSectionTitle()) ||
                new MedicationCategory.ActualityNoticeAsciiCategory().getName().equals(getSectionTitle());
    }

    /**
     * True when all four state flags are false, which is what setLocked(true) produces.
     */
    public boolean isDefaultState() {
        return !isUnlocked() && !isRemoved() && !isSynced() && !isArchived();
    }

    public boolean isActive() {
        return true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setEveningDose(String eveningDose) {
        this.eveningDose = eveningDose;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setDosageText(String dosageText) {
        this.dosageText = dosageText;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both ids match, the ids are zero or more, and the hash codes agree. Two
        // entries with id -1 are equal only if they are the same object, even when their content
        // is identical.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MedicationEntry entry = (MedicationEntry) o;
        return getEntryId() == entry.getEntryId() &&
                getEntryId() >= 0 &&
                hashCode() == entry.hashCode();
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    @Override
    public int hashCode() {
        // Hashes through the getters, so the getters' results, not the raw fields, decide the
        // hash. An unknown form code hashes like no form code, since getFormCode returns "" for
        // it. The state flags, position, comment, confirmed, flagged and editable are left out.
        return Objects.hash(
                getEntryId(),
                getPlanId(),
                getType(),
                getPzn(),
                getDrugName(),
                getFormCode(),
                getForm(),
                getMorningDose(),
                getNoonDose(),
                getEveningDose(),
                getNightDose(),
                getDosageText(),
                getUnitCode(),
                getUnit(),
                getHint(),
                getReason(),
                getMoreInfo(),
                getFreeText(),
                getSectionKey(),
                getSectionTitle(),
                getStrength(),
                getActiveAgent(),
                isPaused(),
                isVisible(),
                isSectionHeader()
        );
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getEveningDose() {
        return AppUtils.nullToEmpty(eveningDose);
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    /**
     * Picks the first usable label: the section title for headers, the free text for X and R
     * entries, then the drug name, then the active agent or PZN inserted into a resource string,
     * and finally a fixed no-name string. For example, an M entry with no drug name and agent "A"
     * returns medication_only_base formatted with "A".
     */
    public String getDisplayTitle(Context context) {
        if (isSectionHeader()) {
            return getSectionTitle();
        }
        if (getType().equals("X") || getType().equals("R")) {
            return getFreeText();
        } else if (AppUtils.isNotBlank(getDrugName())) {
            return getDrugName();
        } else if (AppUtils.isNotBlank(getActiveAgent())) {
            return context.getResources().getString(R.string.medication_only_base, getActiveAgent());
        } else if (AppUtils.isNotBlank(getPzn())) {
            return context.getResources().getString(R.string.medication_only_pzn, getPzn());
        } else {
            return context.getResources().getString(R.string.medication_no_name);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getDosageText() {
        return AppUtils.nullToEmpty(dosageText);
    }

    /**
     * Passing true clears unlocked, removed, synced and archived, which gives the default state.
     * Passing false sets all four.
     */
    public void setLocked(boolean state) {
        setUnlocked(!state);
        setRemoved(!state);
        setSynced(!state);
        setArchived(!state);
    }

    /**
     * When no unit is stored, falls back to the catalog name for the unit code, and to an empty
     * string when the catalog has no match.
     */
    public String getUnit() {
        if (unit == null || unit.equals("")) {
            DosageUnit du = PharmaCatalog.findUnit(getUnitCode());
            if (du == null) return "";
            return AppUtils.nullToEmpty(du.getName());
        }
        return AppUtils.nullToEmpty(unit);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getUnitCode() {
        return AppUtils.nullToEmpty(unitCode);
    }

    public void setSectionHeader(boolean sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    /**
     * Tries the stored form first, then the catalog name for the form code, then the form code
     * itself.
     */
    public String getForm() {
        if (AppUtils.isNotBlank(form)) {
            return AppUtils.nullToEmpty(form);
        } else {
            FormEntry f = PharmaCatalog.findForm(getFormCode());
            if (f != null) return f.getName();
            return getFormCode();
        }
    }

    public void setNoonDose(String noonDose) {
        this.noonDose = noonDose;
    }

    // only form codes known to the catalog are returned
    public String getFormCode() {
        FormEntry f = PharmaCatalog.findForm(formCode);
        if (f == null) return "";
        return AppUtils.nullToEmpty(formCode);
    }

    public void setMorningDose(String morningDose) {
        this.morningDose = morningDose;
    }

    public String getFreeText() {
        return AppUtils.nullToEmpty(freeText);
    }

    public void setNightDose(String nightDose) {
        this.nightDose = nightDose;
    }

    public String getReason() {
        return AppUtils.nullToEmpty(reason);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDrugName() {
        return AppUtils.nullToEmpty(drugName);
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getHint() {
        return AppUtils.nullToEmpty(hint);
    }

    public long getEntryId() {
        return entryId;
    }

    public void setPzn(String pzn) {
        this.pzn = pzn;
    }

    public String getNoonDose() {
        return AppUtils.nullToEmpty(noonDose);
    }

    /**
     * Clears the section key, so the title alone decides getSectionTitle.
     */
    public void setSectionTitle(String sectionTitle) {
        this.setSectionTitleAndKey(sectionTitle, null);
    }

    public String getMorningDose() {
        return AppUtils.nullToEmpty(morningDose);
    }

    /**
     * The only setter that keeps both values. getSectionTitle then uses the title when it is not
     * blank.
     */
    public void setSectionTitleAndKey(String sectionTitle, String sectionKey) {
        this.sectionTitle = sectionTitle;
        this.sectionKey = sectionKey;
    }

    public String getNightDose() {
        return AppUtils.nullToEmpty(nightDose);
    }

    /**
     * Clears the title, so getSectionTitle reads the catalog name for this key.
     */
    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
        this.sectionTitle = null;
    }

    public String getComment() {
        return AppUtils.nullToEmpty(comment);
    }

    /**
     * "?" in the comment marks an entry whose product was not found.
     */
    public boolean isUnresolved() {
        return "?".equals(getComment());
    }

    /**
     * The permanent category, matched by toString, is stored as an empty title. Any other name
     * that matches a category's getName becomes that category's code as the key. Anything else is
     * kept as the title: for example, "Notes" with no matching category ends as title "Notes" with
     * a null key. The name must not be null.
     */
    public void setSectionName(String sectionName) {
        if (sectionName.equals(new MedicationCategory.PermanentCategory().toString())) {
            sectionName = "";
        } else {
            for (MedicationCategory category : MedicationCategory.values()) {
                if (category.getName().equals(sectionName)) {
                    setSectionKey(category.getCode());
                    return;
                }
            }
        }
        setSectionTitle(sectionName);
    }

    public long getPlanId() {
        return planId;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    /**
     * Lets Android rebuild entries from a Parcel through the protected constructor below.
     */
    public static final Creator<MedicationEntry> CREATOR = new Creator<MedicationEntry>() {
        @Override
        public MedicationEntry createFromParcel(Parcel in) {
            return new MedicationEntry(in);
        }

        @Override
        public MedicationEntry[] newArray(int size) {
            return new MedicationEntry[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, each boolean as one byte
     * where non-zero means true. Changing one side without the other misreads every later field.
     */
    protected MedicationEntry(Parcel in) {
        entryId = in.readLong();
        planId = in.readLong();
        position = in.readInt();
        type = in.readString();
        pzn = in.readString();
        drugName = in.readString();
        formCode = in.readString();
        form = in.readString();
        morningDose = in.readString();
        noonDose = in.readString();
        eveningDose = in.readString();
        nightDose = in.readString();
        dosageText = in.readString();
        unitCode = in.readString();
        unit = in.readString();
        hint = in.readString();
        reason = in.readString();
        moreInfo = in.readString();
        freeText = in.readString();
        sectionKey = in.readString();
        sectionTitle = in.readString();
        strength = in.readString();
        activeAgent = in.readString();
        unlocked = in.readByte() != 0x00;
        archived = in.readByte() != 0x00;
        synced = in.readByte() != 0x00;
        removed = in.readByte() != 0x00;
        paused = in.readByte() != 0x00;
        visible = in.readByte() != 0x00;
        sectionHeader = in.readByte() != 0x00;
        comment = in.readString();
        confirmed = in.readByte() != 0x00;
        editable = in.readByte() != 0x00;
        flagged = in.readByte() != 0x00;
    }

    @Override
    public String toString() {
        // Medication entries show name, agent, strength and section. X and R entries show their
        // free text, and headers are framed by dashes. Any other type gets its position as a
        // prefix.
        switch (getType()) {
            case "M":
                return getDrugName() + " - " + getActiveAgent() + ": " + getStrength() + ", " + getSectionTitle();
            case "X":
            case "R":
                return getFreeText();
            default:
                if (isSectionHeader()) {
                    return "------- " + getSectionTitle() + " -------";
                } else {
                    return (getPosition() + ". ").concat(getDrugName() + " - " + getActiveAgent() + ": " + getStrength() + ", " + getSectionTitle());
                }
        }
    }

    /**
     * The write order is the contract with the Parcel constructor, so a new field must be added at
     * the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(entryId);
        dest.writeLong(planId);
        dest.writeInt(position);
        dest.writeString(type);
        dest.writeString(pzn);
        dest.writeString(drugName);
        dest.writeString(formCode);
        dest.writeString(form);
        dest.writeString(morningDose);
        dest.writeString(noonDose);
        dest.writeString(eveningDose);
        dest.writeString(nightDose);
        dest.writeString(dosageText);
        dest.writeString(unitCode);
        dest.writeString(unit);
        dest.writeString(hint);
        dest.writeString(reason);
        dest.writeString(moreInfo);
        dest.writeString(freeText);
        dest.writeString(sectionKey);
        dest.writeString(sectionTitle);
        dest.writeString(strength);
        dest.writeString(activeAgent);
        dest.writeByte((byte) (unlocked ? 0x01 : 0x00));
        dest.writeByte((byte) (archived ? 0x01 : 0x00));
        dest.writeByte((byte) (synced ? 0x01 : 0x00));
        dest.writeByte((byte) (removed ? 0x01 : 0x00));
        dest.writeByte((byte) (paused ? 0x01 : 0x00));
        dest.writeByte((byte) (visible ? 0x01 : 0x00));
        dest.writeByte((byte) (sectionHeader ? 0x01 : 0x00));
        dest.writeString(comment);
        dest.writeByte((byte) (confirmed ? 0x01 : 0x00));
        dest.writeByte((byte) (editable ? 0x01 : 0x00));
        dest.writeByte((byte) (flagged ? 0x01 : 0x00));
    }
}
